/*
 * Singleton front end for a Bluetooth door-open request. openDoorWithBle, on the activity's UI
 * thread, builds a job into the shared runnable field and hands it to the DemoHelper thread pool.
 * The job runs off the UI thread and checks BluetoothTools' connected devices. It then requests
 * permissions through PermissionHelper and, once they are granted, asks BluetoothTools to open the
 * door. Every result reaches the listener through runOnUiThread, and the remaining methods forward
 * configuration to LibraryConfig or BluetoothTools.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import tru.cn.com.trudianlibrary.LibraryConfig;
import tru.cn.com.trudianlibrary.helper.common.util.LogUtil;
import tru.cn.com.trudianlibrary.helper.common.util.PermissionHelper;

public class TrudianEG {

    /**
     * Created lazily by getInstance and dropped by clear; the next getInstance after clear builds
     * a fresh instance.
     */
    private static TrudianEG sTrudianEG = null;

    /**
     * Holds the job most recently built by handlerInitRunnableForBleOpen; openDoorWithBle must
     * build it before submitting, because the pool executes whatever this field holds at that
     * moment.
     */
    private Runnable runnable;

    public static TrudianEG getInstance() {
        if (sTrudianEG == null) {
            // The lock is taken on BluetoothTools.class, and the null check is repeated inside it
            // so two threads that both saw null create only one instance.
            synchronized (BluetoothTools.class) {
                if (sTrudianEG == null) {
                    sTrudianEG = new TrudianEG();
                }
            }
        }
        return sTrudianEG;
    }

    /**
     * Passes the list, context and callback straight to PermissionHelper.checkPermissions; which
     * callback method fires decides whether the door is opened.
     */
    final void checkAndRequestPermissions(List<String> permissionList, Context ctx, PermissionHelper.GrantedCallback callback) {
        PermissionHelper.checkPermissions(permissionList, ctx, callback);
    }

    /**
     * Only assigns the runnable field; nothing runs until openDoorWithBle submits it.
     */
    private void handlerInitRunnableForBleOpen(Activity activity,IBLEOpenDoorMsgBack ibleOpenDoorMsgBack){
        runnable = new Runnable() {
            @Override
            public void run() {
                // If any connected device's name contains "TRD_", the job hands its activity and
                // listener to BluetoothTools for the restart, reports failure code 7 and stops
                // before permissions are checked.
                boolean isMoreBleOpen = false;
                List<BluetoothDevice> list = BluetoothTools.getInstance().getConnectedDevices();
                // The loop does not stop at the first match, but one matching device is enough to
                // set the flag; devices with null or empty names are skipped.
                if (list != null && list.size() > 0) {
                    for (int m = 0; m < list.size(); m++) {
                        BluetoothDevice bluetoothDevice = list.get(m);
                        String name = bluetoothDevice.getName();
                        if(!TextUtils.isEmpty(name) && name.contains(BluetoothTools.PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER)) {
                            isMoreBleOpen = true;
                        }
                    }
                }
                if(isMoreBleOpen){
                    BluetoothTools.getInstance().setOpenDoorMsgBack(activity, ibleOpenDoorMsgBack);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ibleOpenDoorMsgBack.failure("需要重启蓝牙",IBLEOpenDoorMsgBack.ERROR_CODE_BLE_UNABLE,null);
                        }
                    });
                    return;
                }

                // Reached only when no matching device is connected; both outcomes switch to the
                // UI thread before touching BluetoothTools or the listener, because this job runs
                // on a pool thread.
                checkAndRequestPermissions(PermissionHelper.getRequiredPermissions(), activity, new PermissionHelper.GrantedCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothTools.getInstance().openCurrentBleDoor(activity, ibleOpenDoorMsgBack);
                            }
                        });

                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> grantedPermissions) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibleOpenDoorMsgBack.failure("没有定位权限",IBLEOpenDoorMsgBack.ERROR_CODE_NO_LOC_PERMISSION,null);
                            }
                        });
                    }
                });
            }
        };

    }


    /**
     * Clears only the static reference; a caller still holding the old instance can keep using it.
     */
    public void clear() {
        sTrudianEG = null;
    }

    public void init(Application app) {
        LibraryConfig.getInstance().init(app, true);
    }

    /**
     * If the pool is shut down or execute throws, the failure is only logged and the listener
     * receives no callback.
     */
    public void openDoorWithBle(final Activity activity, final IBLEOpenDoorMsgBack ibleOpenDoorMsgBack) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handlerInitRunnableForBleOpen(activity,ibleOpenDoorMsgBack);
                try {
                    if (!DemoHelper.getInstance().getPool().isShutdown()) {
                        DemoHelper.getInstance().getPool().execute(runnable);
                    } else {
                        LogUtil.debug("devin", "the thread pool is shutdown");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error("devin", "the thread pool error +" + e);
                }
            }
        });
    }

    public void setDoorIdMap(Map<String,String> doorMap){
        BluetoothTools.getInstance().setAcNodeMap(doorMap);
    }

    public void setSpecialDoorAppId(String specialDoorAppId){
        BluetoothTools.getInstance().setSpecialDoorAppId(specialDoorAppId);
    }
}
