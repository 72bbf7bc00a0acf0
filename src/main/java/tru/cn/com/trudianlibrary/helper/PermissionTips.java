/*
 * Supplies the text used to build the permission-settings dialog: a fixed channel name and a tip
 * chosen by permission.
 */
package tru.cn.com.trudianlibrary.helper;

import android.Manifest;

public class PermissionTips {
    /**
     * 通道
     */
    public static String getLiveChannel() {
        return "trudian_live";
    }

    /**
     * 获取权限的弹窗信息提示
     * @param pStr 权限名
     * @return str 提示
     */
    public static String getPermissionTip(String pStr) {
        String str = "";
        // Phone and contacts share one tip, and fine and coarse location share another; any
        // unlisted permission keeps the initial value. A null argument throws NullPointerException
        // because equals is called on it.
        if (pStr.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            str = "";
        } else if (pStr.equals(Manifest.permission.CALL_PHONE) || pStr.equals(Manifest.permission.READ_CONTACTS)) {
            str = "";
        } else if (pStr.equals(Manifest.permission.ACCESS_FINE_LOCATION) || pStr.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            str = "";
        } else if (pStr.equals(Manifest.permission.CAMERA)) {
            str = "";
        }
        return str;
    }
}
