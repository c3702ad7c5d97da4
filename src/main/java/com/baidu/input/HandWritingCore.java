package com.baidu.input;

import com.baidu.input.pub.CoreString;

/**
 * Every method is native and this class loads no library itself, so one must already be loaded
 * before the first call, or the call throws UnsatisfiedLinkError.
 */
public class HandWritingCore {
	/**
	 * Positions in the params array passed to HWInit.
	 */
	public static final int IDX_MAIN_LIBFILE = 0;
	public static final int IDX_EXP_LIBFILE = 1;

	/**
	 * Bit flags that can be combined with bitwise OR.
	 */
	public static final int HW_DASH_LETTER = 0x3;
	public static final int HW_DASH_NUMBER = 0x4;
	public static final int HW_DASH_PUNCTUATION = 0x78;
	/**
	 * Union of the three flags above: 0x3 | 0x4 | 0x78 = 0x7F.
	 */
	public static final int HW_DASH_ALL = 0x7F;
		
	/**
	 * H维手写识别参数 　　手写汉字识别包括“单" “连"二种输入模式
	 */
	public static final byte HW_RECO_MODE_AUTO = 0x00; /* 自动识别 */
	/**
	 * Stored at index 0 of the HWGetConfig/HWSetConfig array.
	 */
	public static final byte HW_RECO_MODE_DIE = 0x01; /* 单字识别 */
	public static final byte HW_RECO_MODE_LIAN = 0x02; /* 连笔识别 */
	
	/**
	 * H维手写识别参数 　　可选择的识别范围标识
	 */
	public static final int HW_RECO_RANGE_NUM = 4; /* 数字 0-9 */
	/**
	 * Each range value is a distinct power of two, so ranges combine with OR into config index 24,
	 * e.g. NUM | ENG_LOWER | ENG_UPPER = 4 | 1 | 2 = 7.
	 */
	public static final int HW_RECO_RANGE_PUN1 = 8; /* 常用逗号 */
	public static final int HW_RECO_RANGE_PUN2 = 16; /* 常用句号 */
	public static final int HW_RECO_RANGE_ENG_LOWER = 1; /* 英文小写 */
	public static final int HW_RECO_RANGE_ENG_UPPER = 2; /* 英文大写 */
	public static final int HW_RECO_RANGE_SYM1 = 32; /* 常用符号 */
	public static final int HW_RECO_RANGE_SYM2 = 64; /* 拓展符号 */
	public static final int HW_RECO_RANGE_SIGN = 128; /* 符号所在的范围 */
	public static final int HW_RECO_RANGE_REGULAR = 256; /* 常用汉字范围 */
	public static final int HW_RECO_RANGE_RARE = 512; /* 生僻字范围 */
	
	/**
	 * H维手写识别参数 　　快速识别参数,整数，10最快, 5正常，1颤抖
	 */

	public static final byte HW_RECO_SPEED_MIN = 0; /* 最快识别速度 */
	/**
	 * Bounds of the speed value kept at config index 1.
	 */
	public static final byte HW_RECO_SPEED_MAX = 10; /* 最准确的识别速度 */
	
	
	/**
	 * H维手写识别参数 　　. 返回候选个数　1～16候选
	 */
	public static final byte HW_RECO_MAXCAND_MIN = 1;
	/**
	 * Bounds of config index 2, the number of candidates returned.
	 */
	public static final byte HW_RECO_MAXCAND_MAX = 16;
	
	/**
	 * H维手写识别查询命令 
	 */
	public static final int EHWT_QUERY_CMD_TYPE_STROKE_CNT = 0x2001; 
	/**
	 * Command codes for the queryCmd argument of HWQueryCmd; they run consecutively from 0x2001 to
	 * 0x2004.
	 */
	public static final int HW_QUERY_CMD_TYPE_CLEAN = 0x2002;
	public static final int HW_QUERY_CMD_TYPE_BACKSPACE = 0x2003;
	public static final int HW_QUERY_CMD_TYPE_REFRESH = 0x2004;

	/** * 初始化设置 **/
	/**
	 * 
	 * 手写识别初始化函数
	 * 
	 * @param params 手写识别文件参数, 目前是2项，第0项是主识别库文件，第1项暂时未用
	 */
	public native boolean HWInit(String[] params);

	/**
	 * 关闭手写识别函数. 不用时一定要调用
	 */
	public native void HWClose();

	/**
	 * 手写识别查询函数
	 * 
	 * @param queryCmd 查询命令
	 * @param candId 候选结果id
	 */
	public native int HWQueryCmd(int queryCmd, int candId);

	/**
	 * 读取输入框中正在输入的字符串，主要在候选改变、修改输入笔笔顺或增加输入笔笔顺时调用
	 */
	public native int HWGetStr(CoreString displayString, int totalUserLen, int maxCand);

	/** * 调试接口，可以不封装到NI中 **/
	/**
	 * 读取手写识别库版本号，主要用以统计
	 */
	public native int HWGetCoreVersion(); // 得到识别核心当前版本号

	/**
	 * 读取手写识别库版本号，主要用以提供用户信息
	 */
	public native int[] HWGetLibsVersion(); // 得到当前所打开库的各版本号信息

	/**
	 * 根据候选id，获得候选结果的匹配信息，主要用于code candidate
	 */
	public native int[] HWMatchInfo(int candId);

	/**
	 * 根据点id，获得增加笔顺编码，主要用于增加在用户输入时增加点时调用
	 */
	public native byte[] HWEncodePointByCandId(int candId);

	/**
	 * 获得修改候选时候选点的增加笔顺编码，主要用于修改笔顺时调用
	 */
	public native byte[] HWEncodePointErr();

	/**
	 * 获得对应候选id的不同格式的字符串，主要用于候选修改或者增加笔顺时显示候选字符串
	 */
	public native String HWGetShow(int candId, byte[] btGbkBig5);
	
    /**
     * 手写识别提交函数，这个函数将正在编辑的识别结果提交给系统，并且将手写识别内部的缓冲区清空
     */
	public native int HWRecognizeCommit();

    /**
     * 手写识别加字函数，每次需要用户RAB设备识别时传入用户的笔顺坐标信息，从0开始
     */
	public native int HWRecognizeAppand(short[] points);    
	
	/**
     * 手写识别函数 传入笔顺，控件调用
     */
	public native int HWRecognizeZi(short[] points);
	
    /**
     * 追加提交函数，每次候选触发系统返回一个新的状态，主要用于提交候选字串的一部分。例如：用户输入为词语“港澳”，此时选择“港”时，就会首先提交“港”，“已提交”和“未提交”分别为“港”和“澳”
     */
	public native int[] HWQueryCommit(int num);

	/** * 设置接口，不一定需要用户在所有情景都要设置，根据产品需求来决定是否封装 **/
	/**
	 * 获取参数信息，在当使用手写提供的缺省配置进行功能接口调用时，可以要求的返回结构
	 * 
	 * 注意数组Index可以取以下值：
     *   0: 手写识别的正常识别模式,目前的取值和上接口中相同, 0 自动识别，1 单字识别, 2 连笔识别 
     *   1: 手写输入识别的速度参数,整数，10最快, 5正常，1颤抖  
     *   2: 手写输入识别返回候选个数,从1开始 
     *   3-15: 保留 
     * Index4-15 目前都是字符，后期扩展使用 
     *   16-23: 预留 
     *   24：表示HW_RECO_RANGE_XXX的取值 
     *   25：表示是否为初级模式 1 表示开启初级模式，0表示未开启初级模式
     *   其中用户可以通过修改index 1 index 2,index 24的值来调整手写输入识别的配置。
	 */
	public native int[] HWGetConfig();
	
	/**
	 * 参数值设置函数，在使用手写识别功能时，用户可以通过调用此函数来设置手写识别的配置参数值
	 * 注意数组Index可以取以下值：
     *   0: 手写识别的正常识别模式,目前的取值和上接口中相同, 0 自动识别，1 单字识别, 2 连笔识别 
     *   1: 手写输入识别的速度参数,整数，10最快, 5正常，1颤抖  
     *   2: 手写输入识别返回候选个数,从1开始 
     *   3-15: 保留 
     * Index4-15 目前都是字符，后期扩展使用 
     *   16-23: 预留 
     *   24：表示HW_RECO_RANGE_XXX的取值 
     *   25：表示是否为初级模式 1 表示开启初级模式，0表示未开启初级模式
     *   初级模式指：汉字输入不进行词的识别处理，只有字的识别匹配。
     *   其中用户可以通过修改index 1 index 2,index 24的值来调整手写输入识别的配置。
	 */
	public native int HWSetConfig(int[] configInfo);

    /**
     * 获得候选数目
     */ 
    public native int HWCount();
}
