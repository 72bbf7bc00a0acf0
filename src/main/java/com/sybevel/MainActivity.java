/*
 * Hosts the React Native component "dzztj" and passes this activity's results and lifecycle to the
 * Trudian Bluetooth library. Bluetooth and SIP start only when JavaScript calls initOnCreate, so
 * each forwarding callback first checks that the library has an application and skips the call
 * otherwise.
 */
package com.sybevel;

import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.sybevel.fandatalk.TdSipManager;

import tru.cn.com.trudianlibrary.LibraryConfig;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript bundle registers its root component under, or React
        // Native has nothing to mount.
        return "dzztj";
    }

    /**
     * The init deferred until JavaScript calls initAndroidActivity: binds the Trudian Bluetooth
     * service and starts the SIP service.
     */
    public void initOnCreate() {
        BluetoothTools.getInstance().onResume(this);
        startService(new Intent(this, TdSipManager.class));
    }

    /** BluetoothTools needs the library initialised (initAndroidApplication) before its first use. */
    private boolean isTrudianReady() {
        return LibraryConfig.getInstance().getApplication() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isTrudianReady()) {
            BluetoothTools.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isTrudianReady()) {
            BluetoothTools.getInstance().onRequestPermissionResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Calls the library's onPause, the counterpart of the onResume in initOnCreate, before the
        // activity is torn down.
        if (isTrudianReady()) {
            BluetoothTools.getInstance().onPause(this);
        }
        super.onDestroy();
    }
}
