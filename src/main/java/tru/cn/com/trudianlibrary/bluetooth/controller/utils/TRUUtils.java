/*
 * Reads values about the host app from the Android package manager: two string entries from the
 * manifest's application meta-data and the app's display label. Each method catches every
 * Throwable, logs it and returns null, so callers must treat null as "not available".
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class TRUUtils {

    public static final String KEY_STRING_IS_RIGHTFUL = "KEY_STRING_IS_RIGHTFUL";

    /**
     * Looks up the TRUDIAN_APPID meta-data entry and trims it, so "  abc " comes back as "abc". A
     * null context, a missing key, or no meta-data at all (data is null, getString throws and the
     * catch runs) all give null.
     */
    public static String getAppIdByXML(Context mContext) {
        if (mContext == null) {
            return null;
        }
        try {
            ApplicationInfo info;
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle data = info.metaData;
                String tag = data.getString("TRUDIAN_APPID");
                if (null != tag) {
                    return tag.trim();
                }
                Log.e("MobclickAgent", "getAppId failed. the applicationinfo is null!");
            }
        } catch (Throwable e) {
            Log.e(TRUUtils.class.getSimpleName(), "get app name e is " + e);
        }
        return null;
    }

    /**
     * apkName stays null if getPackageInfo or loadLabel throws, so the catch branch returns null
     * as well.
     */
    public static String getAppName(Context mContext) {

        if (mContext == null) {
            return null;
        }
        String apkName = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            apkName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            return apkName;
        } catch (Throwable e) {
            Log.e(TRUUtils.class.getSimpleName(), "get app name e is " + e);
            return apkName;
        }

    }

    /**
     * Same lookup as getAppIdByXML but for TRUDIAN_APPKEY, without the context check: a null
     * context throws inside the try and the catch turns it into a null result.
     */
    public static String getAppkeyByXML(Context mContext) {

        try {
            ApplicationInfo info;
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle data = info.metaData;
                String tag = data.getString("TRUDIAN_APPKEY");
                if (null != tag) {
                    return tag.trim();
                }
                Log.e("MobclickAgent", "getAppkey failed. the applicationinfo is null!");
            }
        } catch (Throwable e) {
            Log.e("MobclickAgent", "Could not read TRUDIAN_APPKEY meta-data from AndroidManifest.xml.", e);
        }
        return null;
    }


}
