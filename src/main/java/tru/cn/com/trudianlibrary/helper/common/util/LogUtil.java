/*
 * Thin wrapper over android.util.Log that writes debug and error messages only while
 * LibraryConfig's debug flag is on, so nothing is logged before init enables it. Error messages
 * get a fixed prefix.
 */
package tru.cn.com.trudianlibrary.helper.common.util;

import android.util.Log;

import tru.cn.com.trudianlibrary.LibraryConfig;

/**
 * @Description :  日志工具类
 */
public class LogUtil {

    /**
     * @param tag
     * @param msg
     */
    public static void debug(String tag, String msg) {
        if (LibraryConfig.getInstance().isDebug()) {
            Log.d(tag, msg);
        }
    }

    /**
     * @param tag
     * @param msg
     */
    public static void error(String tag, String msg) {
        if (LibraryConfig.getInstance().isDebug()) {
            Log.e(tag, "trudian library debug log export：" + msg);
        }
    }

}
