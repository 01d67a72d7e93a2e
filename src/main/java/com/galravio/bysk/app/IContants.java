package com.galravio.bysk.app;

import android.os.Environment;

/**
 * 常量与设置：平台地址和更新地址可由系统属性 bysk.host、bysk.updateUrl 替换。
 */
public class IContants {
    /**
     * 下载文件保存目录
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bysk";
    /**
     * 平台服务器地址
     */
    public static final String HOST = System.getProperty("bysk.host", "203.0.113.10");
    /**
     * 版本更新地址
     */
    public static final String UPDATE_URL = System.getProperty("bysk.updateUrl", "http://203.0.113.20:8303/");
}
