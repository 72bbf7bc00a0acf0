/*
 * Bridges React Native calls to native door and intercom features: two Bluetooth door-unlock
 * routes, two SIP intercom setups, answering a call, and app and activity initialisation.
 * bleOpenDoor turns the JavaScript array into BleControl devices and reports the BleControl result
 * code through the success or error callback. fdBleOpenDoor builds a name-to-code map for
 * TrudianEG and then runs openFdBleDoor. That method's listener shares the isFdOpenDoor and
 * isThreadRunning flags with later calls, so only one attempt runs at a time and each attempt
 * answers JavaScript at most once. regFdTalk and acceptFdTalk return early with a toast until
 * TdSipManager reports ready.
 */
package com.sybevel;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.dnake.v700.talk;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.lzy.okgo.OkGo;
import com.sybevel.ble.BleApi;
import com.sybevel.ble.BleControl;
import com.sybevel.fandatalk.TdSipManager;
import com.sybevel.fandatalk.VideoActivity;
import com.sybevel.util.LogUtils;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.linphone.core.Call;

import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.IBLEOpenDoorMsgBack;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.TrudianEG;
import tru.cn.com.trudianlibrary.bluetooth.model.bean.other.OutDoorOpenRecordTable;

public class MyModule extends ReactContextBaseJavaModule {
    /**
     * Maps door name to door code; it is rebuilt on each fdBleOpenDoor call and passed to
     * TrudianEG.
     */
    private Map<String, String> doorIdMap;
    /**
     * Set while a TrudianEG unlock is in progress. While it is true, openFdBleDoor returns at
     * once. The listener callbacks below clear it.
     */
    private boolean isFdOpenDoor;
    /**
     * Set at the start of each attempt. The first of success, a non-Bluetooth failure or end to
     * find it set clears it, so JavaScript gets at most one answer per attempt.
     */
    private boolean isThreadRunning;
    /**
     * Reused across bleOpenDoor calls and dismissed only when BleControl reports code 0 or -1.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Both are created by the first regDnake call and kept for later calls.
     */
    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;

    public MyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MyModule";
    }


    /**
     * If Bluetooth is off, only the enable request is shown and neither callback is invoked, so
     * JavaScript must call again once the user has turned it on.
     */
    @ReactMethod
    public void bleOpenDoor(ReadableArray array, Callback success, Callback error) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getCurrentActivity().startActivity(enableBtIntent);
            return;
        }

        AndPermission.with(getCurrentActivity())
                .runtime()
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onGranted(permissions -> {

                    // The dialog is reused while its activity is the current one; a recreated
                    // activity gets a new dialog.
                    if (mProgressDialog == null || mProgressDialog.getOwnerActivity() != getCurrentActivity()) {
                        mProgressDialog = new ProgressDialog(getCurrentActivity());
                        mProgressDialog.setOwnerActivity(getCurrentActivity());
                        mProgressDialog.setMessage("正在开门...");
                    }
                    mProgressDialog.show();

                    List<BleApi.BleDevice> deviceList = new ArrayList<>();
                    // BleControl reports a code: 0 answers success and -1 answers error. Any other
                    // code leaves the dialog showing and invokes neither callback.
                    BleApi bleControl = new BleControl(code -> {
                        switch (code) {
                            case 0:
                                mProgressDialog.dismiss();
                                success.invoke("开锁成功");
                                break;
                            case -1:
                                mProgressDialog.dismiss();
                                error.invoke("没有扫描到门禁");
                                break;
                        }
                    });

                    bleControl.start(getCurrentActivity());
                    // A null or empty array gives an empty list, which is still passed to unlock.
                    if (array != null && array.size() != 0) {
                        for (int i = 0; i < array.size(); i++) {
                            BleApi.BleDevice bleDevice = new BleApi.BleDevice();
                            ReadableNativeMap map = (ReadableNativeMap) array.getMap(i);
                            HashMap<String, Object> hashMap = map.toHashMap();

                            Log.d("wwwwwwww", (String) hashMap.get("mac"));
                            // Each entry supplies only its mac. Build, unit and room get the same
                            // fixed values (150, 100, 100) for every device.
                            bleDevice.mac = (String) hashMap.get("mac");
                            bleDevice.build = 150;
                            bleDevice.unit = 100;
                            bleDevice.room = 100;
                            deviceList.add(bleDevice);
                        }
                    }

                    bleControl.unlock(deviceList);
                })
                .onDenied(permissions -> {
                    // Only the error callback runs on denial, and no dialog has been shown yet.
                    error.invoke("请允许APP获取定位权限，否则无法使用蓝牙开门");
                })
                .start();

    }

    /**
     * Each array entry is read for its "name" and "code" strings. An exception in the granted
     * branch is only logged, and neither callback is invoked.
     */
    @ReactMethod
    public void fdBleOpenDoor(ReadableArray array, Callback success, Callback error) {
        try {
            AndPermission.with(getCurrentActivity())
                    .runtime()
                    .permission(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    .onGranted(permissions -> {
                        try {

                            // A fresh map is made per call. With duplicate names the later entry
                            // wins: [{name:"A",code:"1"},{name:"A",code:"2"}] maps A to "2". A
                            // null or empty array hands TrudianEG an empty map.
                            doorIdMap = new HashMap<>();
                            if (array != null && array.size() != 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    ReadableNativeMap map = (ReadableNativeMap) array.getMap(i);
                                    HashMap<String, Object> hashMap = map.toHashMap();
                                    doorIdMap.put((String) hashMap.get("name"), (String) hashMap.get("code"));
                                }
                            }
                            TrudianEG.getInstance().setDoorIdMap(doorIdMap);
                            //调用开门的方法
                            openFdBleDoor(success, error);
                        } catch (Exception e) {
                            LogUtils.e(e);
                        }
                    })
                    .onDenied(permissions -> {
                        // When permission is denied, the user sees a toast and JavaScript gets the
                        // error.
                        Toast.makeText(getCurrentActivity(), "蓝牙开门需要获取权限", Toast.LENGTH_SHORT).show();
                        error.invoke("蓝牙开门需要获取权限");
                    })
                    .start();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * 调用蓝牙开门功能
     */
    private void openFdBleDoor(Callback success, Callback error) {
        //防止 在连接时多次点击
        if (isFdOpenDoor) {
            // A repeated call while an attempt is running is dropped without invoking either
            // callback, so JavaScript hears nothing for that call.
            return;
        }
        // Both flags are set before openDoorWithBle, so its listener sees the attempt as open.
        isFdOpenDoor = true;
        isThreadRunning = true;
        TrudianEG.getInstance().openDoorWithBle(getCurrentActivity(), new IBLEOpenDoorMsgBack() {

            /**
             * 打开门禁成功
             * @param record  开门记录
             * @param msg 返回的成功信息
             */
            @Override
            public void success(OutDoorOpenRecordTable record, String msg) {
                LogUtils.e("success: " + msg);
                // Success answers only if no earlier success, failure or end has already closed
                // the attempt.
                if (isThreadRunning) {
                    isThreadRunning = false;
                    Toast.makeText(getCurrentActivity(), "开门成功", Toast.LENGTH_SHORT).show();
                    isFdOpenDoor = false;
                    success.invoke("开门成功");
                }
            }

            /**
             * 开门过程失败
             * @param msg 返回的失败信息
             * @param errorCode 返回的错误码，为 7 或 2 时请求重新打开蓝牙
             * @param noSupportDoorids 门禁id集合
             */
            @Override
            public void failure(String msg, int errorCode, Set<String> noSupportDoorids) {
                LogUtils.e("failure: " + msg + "," +errorCode);
                // For codes 7 and 2, isThreadRunning stays set for the attempt that
                // onActivityResult resumes; isFdOpenDoor is cleared, so a declined request does not
                // block later calls. Other failures answer JavaScript once, as success does.
                if (errorCode == ERROR_CODE_BLE_UNABLE || errorCode == ERROR_CODE_NO_BLE_PERMISSION) {
                    isFdOpenDoor = false;
                    // Bluetooth is turned off first. The enable request is then started for a
                    // result with REQUEST_ENABLE_BT, and no callback is invoked here.
                    BluetoothTools.getInstance().turnOffBluetooth();
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getCurrentActivity().startActivityForResult(enableBtIntent, BluetoothTools.REQUEST_ENABLE_BT);
                } else {
                    if (isThreadRunning) {
                        isThreadRunning = false;
                        isFdOpenDoor = false;
                        error.invoke(msg);
                    }
                }
            }

            @Override
            public void start() {
                LogUtils.e("start: ");
            }

            /**
             * 打开门禁过程发生异常信息
             * @param msg 异常信息
             */
            @Override
            public void exception(String msg) {
                LogUtils.e("exception: " + msg);
                Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                // Only isFdOpenDoor is cleared here, and the message is shown as a toast without
                // invoking a callback. Because isThreadRunning stays set, a later success or
                // failure for the same attempt can still answer JavaScript.
                isFdOpenDoor = false;
            }

            @Override
            public void end() {
                LogUtils.e("end: ");
                // End closes the attempt without invoking any callback, so a success or failure
                // that arrives after end is ignored.
                if (isThreadRunning) {
                    isThreadRunning = false;
                    isFdOpenDoor = false;
                }
            }
        });
    }


    @ReactMethod
    public void regFdTalk(ReadableMap map) {
        String ip = map.getString("ip");
        String account = map.getString("account");
        String password = map.getString("password");
        int port = map.getInt("port");

        // The URLs and token are saved before the readiness check, so they are stored even when
        // registration is skipped.
        SPUtils.getInstance().put("openUrl", map.getString("openUrl"));
        SPUtils.getInstance().put("logUrl", map.getString("logUrl"));
        SPUtils.getInstance().put("token", map.getString("token"));
        if (!TdSipManager.isReady()) {
            Toast.makeText(getCurrentActivity(), "Service没准备好", Toast.LENGTH_SHORT).show();
            return;
        }
        TdSipManager mTdManager = TdSipManager.getInstance();
        try {
            // The port goes in as text, for example 5060 becomes "5060".
            mTdManager.registerSip(ip, account, password, port + "");
        } catch (Exception e) {
            // Registration errors are only printed, and JavaScript gets no result from this
            // method.
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void closeFdTalk() {
        TdSipManager mTdManager = TdSipManager.getInstance();
        try {
            // Re-registers with a fixed ip, account and password on port 8060 in place of the
            // account from regFdTalk. There is no readiness check here, and errors are only
            // printed.
            mTdManager.registerSip("203.0.113.1", "SIP_ACCOUNT_PLACEHOLDER", "SIP_PASSWORD_PLACEHOLDER", "8060");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void acceptFdTalk() {
        if (!TdSipManager.isReady()) {
            Toast.makeText(getCurrentActivity(), "Service没准备好", Toast.LENGTH_SHORT).show();
            return;
        }
        TdSipManager mTdManager = TdSipManager.getInstance();
        // The call is accepted first. The video screen opens only when the current call's remote
        // parameters have video enabled, so an audio-only call stays on the current screen.
        mTdManager.acceptSip();
        Call call = mTdManager.getLC().getCurrentCall();
        if (call != null && call.getRemoteParams().videoEnabled()) {
            Intent intent = new Intent(getCurrentActivity(), VideoActivity.class);
            getCurrentActivity().startActivity(intent);
        }
    }

    @ReactMethod
    public void regDnake(ReadableMap map) {
        String userSip = map.getString("userSip");
        String userSipPassword = map.getString("userSipPassword");
        String deviceSip = map.getString("deviceSip");

        //实例化
        if (pref == null) {
            // Preferences come from the activity that is current at the first call, and the same
            // editor is reused on later calls.
            pref = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());
            editor = pref.edit();
        }

        editor.putString("sip.user", userSip);
        editor.putString("sip.password", userSipPassword);
        editor.putString("sip.devices", deviceSip);
        // The proxy address is fixed. Only the user, password and device values come from
        // JavaScript.
        editor.putString("sip.proxy.ip", "sip:sipproxy.ucpaas.com:25060");
        // commit writes synchronously, so the values are stored before talk.setConfig runs.
        editor.commit();
        Log.e("示例应用","狄耐克sip：数据保存成功");
        talk.setConfig(getCurrentActivity());
    }


    @ReactMethod
    public void initAndroidApplication() {
        // Both libraries are initialised with the application object from Utils rather than the
        // current activity.
        TrudianEG.getInstance().init(Utils.getApp());
        OkGo.getInstance().init(Utils.getApp());
    }


    @ReactMethod
    public void initAndroidActivity() {
        // Does nothing unless the current activity is a MainActivity.
        if (getCurrentActivity() instanceof MainActivity)
            ((MainActivity) getCurrentActivity()).initOnCreate();
    }
}
