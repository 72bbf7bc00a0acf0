/*
 * Writes any value as text to the error log under tag LogUtils.
 */
package com.sybevel.util;

import android.util.Log;

public class LogUtils {

    public static void e(Object o) {
        Log.e("LogUtils", "" + o);
    }
}
