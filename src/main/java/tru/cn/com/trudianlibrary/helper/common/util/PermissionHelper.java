/*
 * Runs runtime permission requests one permission at a time. checkPermissions stores the caller's
 * GrantedCallback in a static field, finds the permissions still denied on Android M and later,
 * and requests only the first; when none are denied it reports success at once. The host Activity
 * forwards each result to onPermissionResult. On a grant, that method calls checkPermissions again
 * to request the next permission; on a denial, it shows a settings dialog and reports the denial
 * through the stored callback.
 */
package tru.cn.com.trudianlibrary.helper.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tru.cn.com.trudianlibrary.R;
import tru.cn.com.trudianlibrary.helper.PermissionTips;
import tru.cn.com.trudianlibrary.helper.common.listener.DialogCallback;

/**
 * @Description : 权限的帮助类
 */
public class PermissionHelper {

    /**
     * @interface SuccessCallback
     * @Description 提供一个成功的回调接口
     */
    public interface SuccessCallback {
        void success();
    }

    /**
     * @interface GrantedCallback
     * @Description 提供一个成功的回调接口
     */
    public interface GrantedCallback {
        void onPermissionsGranted();

        /**
         * The default is empty, so implementers need only handle the granted case.
         */
        default void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {
        }
    }

    /**
     * Last callback given to checkPermissions; each call replaces it. That includes the internal
     * call from onPermissionResult's grant branch, whose wrapper keeps the empty default
     * onPermissionsDenied.
     */
    private static GrantedCallback permissionCallback;

    /**
     * @return
     * @Description 需要申请的权限列表
     */
    public static List<String> getRequiredPermissions() {
        // A new list is built on every call, with coarse location before fine; this order decides
        // which permission checkPermissions requests first.
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        return list;
    }

    /**
     * @param context
     * @param title
     * @param dialogCallback
     * @Description 警告窗
     */
    private static void showSettingsDialog(final Context context, String title, DialogCallback dialogCallback) {
        // show() comes before setContentView because AlertDialog installs its own layout when
        // first shown, which would replace custom content set earlier.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView titleTv = window.findViewById(R.id.title_tv);
        TextView titleNoticeTv = window.findViewById(R.id.title_notice_tv);
        titleNoticeTv.setText("");
        titleTv.setText(title);
        TextView canceTv = window.findViewById(R.id.cancel_tv);
        TextView okTv = window.findViewById(R.id.ok_tv);
        canceTv.setText("");
        okTv.setText("");
        // Cancels the dialog and then hands it to the caller's DialogCallback, which must not be
        // null.
        canceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                dialogCallback.onClickNegativeBtn(alertDialog);
            }
        });
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's page in system settings. Only an Activity context starts it
                // (request code 2) and then finishes; any other context just closes the dialog.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 2);
                    ((Activity) context).finish();
                }
                alertDialog.cancel();
            }
        });
    }

    /**
     * @param context             sContext
     * @param permissions         sPermissions
     * @param grantResults        sGrants
     * @param reqPermissions      lRequiredPermissions
     * @param successCallback     callback
     * @param reqDialogAfterGrant lib_alert_dialog
     * @Description 接受到权限结果之后，开始处理
     */
    public static void onPermissionResult(
            final Context context,
            String permissions,
            int[] grantResults,
            final List<String> reqPermissions,
            final SuccessCallback successCallback,
            DialogCallback reqDialogAfterGrant) {

        // Acts on each required permission equal to the reported one and reads only
        // grantResults[0], matching checkPermissions requesting one permission per call. An empty
        // grantResults throws ArrayIndexOutOfBoundsException.
        for (int j = 0; j < reqPermissions.size(); j++) {
            if (permissions.equals(reqPermissions.get(j))) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-checking the whole list moves the flow forward. With coarse and fine both
                    // denied, the first request asks for coarse; after that grant, this call asks
                    // for fine; after the fine grant nothing is denied and success() runs.
                    checkPermissions(context, reqPermissions, new GrantedCallback() {
                        @Override
                        public void onPermissionsGranted() {
                            successCallback.success();
                        }
                    });
                } else {
                    String pemissionDialogTips = "" + PermissionTips.getLiveChannel() +
                            "" + PermissionTips.getPermissionTip(reqPermissions.get(j)) +
                            "";

                    showSettingsDialog(context, pemissionDialogTips, reqDialogAfterGrant);
                    // Uses the callback stored by the last checkPermissions call, so one must have
                    // run first or this throws NullPointerException. Request code 1 matches the
                    // one used by requestSystemPermissions.
                    permissionCallback.onPermissionsDenied(1, Collections.singletonList(permissions));

                }
            }
        }

    }

    /**
     * @param sContext        sContext
     * @param lPermissions    lPermissions
     * @param successCallback callback
     */
    public static void checkPermissions(Context sContext, List<String> lPermissions, GrantedCallback successCallback) {
        checkPermissions(lPermissions, sContext, successCallback);
    }

    /**
     * @param permissions
     * @param sContext
     * @param successCallback
     * @Description 检测权限信息，执行回调
     */
    public static void checkPermissions(List<String> permissions, Context sContext, GrantedCallback successCallback) {
        permissionCallback = successCallback;
        // Runtime checks apply only from Android M; earlier versions grant permissions at install
        // time, so success is reported straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(sContext, permission) == PackageManager.PERMISSION_DENIED) {
                    permissionsList.add(permission);
                }
            }
            if (permissionsList.size() > 0) {
                List<String> requestList = new ArrayList<>();
                // Only the first denied permission is requested; the rest follow as
                // onPermissionResult re-runs this method after each grant.
                requestList.add(permissionsList.get(0));
                requestSystemPermissions(sContext, requestList.toArray(new String[requestList.size()]));
            }else {
                /*权限都已授予*/
                permissionCallback.onPermissionsGranted();
            }
        } else {
            /*如果android版本低于m*/
            permissionCallback.onPermissionsGranted();
        }
    }

    /**
     * @param context
     * @param permissions
     * @Description 开始 请求权限
     */
    public static void requestSystemPermissions(Context context, String[] permissions) {
        // Only an Activity can request permissions; with any other context nothing is requested
        // and no callback fires.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions(((Activity) context), permissions, 1);
        }
    }
}
