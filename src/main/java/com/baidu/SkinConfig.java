package com.baidu;

/**
 * 候选窗口配置文件
 */
public final class SkinConfig extends BaseConfig
{
    // 模式
    public byte mode;
    //次级配置
    public SkinData subConfig;
    //路径
    private String configName;

    /**
     * 候选窗口配置 
     * */
    public SkinConfig()
    {
        // Starts from the current hint config's mode and config name, so fields missing from
        // the file are kept from it.
        if (ThemeRenderer.current != null)
        {
            final SkinConfig con = ThemeRenderer.current.hintConfig;
            if (con != null)
            {
                mode = con.mode;
                configName = con.configName;
            }
        }
    }

    /**
     * 解析具体项
     * @param sign 
     * @param buffer 数字内容
     * @param length 长度
     */
    public final void parseField(final int sign, final byte[] buffer,
            final int length)
    {
        switch (sign)
        {
            //配置名
            case 62:
                // Field 62 names a sub-config and field 4 sets the mode. Other fields are ignored.
                configName = new String(buffer, 0, length);
                break;
            case 4:
                mode = (byte)parseNumber(buffer, length);
                break;
        }
    }

    public final void init()
    {
        // A sub-config is loaded only when one is named.
        if (configName != null)
        {
            subConfig = SkinData.load(configName);
            subConfig.init();
        }
    }
}
