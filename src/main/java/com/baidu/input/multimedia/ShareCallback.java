package com.baidu.input.multimedia;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Implemented by the share screen; a share task calls onFinishPicPath and onCompelet through it.
 */
public interface ShareCallback {
    /**
     * checkMultiClick
     * @return 是否允许点击
     */
    public boolean checkMultiClick();
    /**
     * 分享按钮被点击
     * @param type 分享类型
     * @param isMsg 是否走消息通道
     */
    public String onCompelet(int type,byte subType, boolean isMsg);

    /**
     * 配置转屏
     */
    public void onConfigChanged(Configuration newConfig);
    
    /**
     * No documentation is given for this method's meaning.
     */
    public boolean isLast();
    
    /**
     * 取消分享
     */
    public void onCancelShare();
    
    /**
     * 取消上传
     */
    public void onCancelUpload();
    
    /**
     * 分享页面销毁时
     */
    public void onDestory();
    
    /**
     * Callers decide from the return value whether the cancel was handled.
     */
    public boolean onCancel();
    
    /**
     * 图片处理完毕
     */
    public void onFinishPicPath();
    /**
     * 设置分享结果数据
     */
    public void setResultData(byte[] result, byte type);
    
    public Intent getMmIntent();
    /**
     * 设置分享类型
     * @param type
     */
    public void setStartType(byte type);
}
