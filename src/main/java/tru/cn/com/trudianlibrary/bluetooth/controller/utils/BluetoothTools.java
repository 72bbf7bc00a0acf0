/*
 * Runs Bluetooth LE door-opening attempts from one shared instance. The host calls onResume to
 * bind BluetoothLeService and register the broadcast receiver, supplies door nodes with
 * setAcNodeMap, then calls openCurrentBleDoor. An attempt scans for advertisers whose names start
 * with "TRD_", stops at the first whose stripped name is a known node, looks up that node's hex
 * open command and asks the service to connect. A main-looper watchdog (runnableRef) and the GATT
 * broadcast receiver both end attempts: the receiver sets mBleEventHandler and cancels the
 * watchdog, and the watchdog reports only while that flag is false. Results reach the caller
 * through IBLEOpenDoorMsgBack on the stored activity's UI thread.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tru.cn.com.trudianlibrary.LibraryConfig;
import tru.cn.com.trudianlibrary.R;
import tru.cn.com.trudianlibrary.helper.common.listener.DialogCallback;
import tru.cn.com.trudianlibrary.helper.common.util.HexUtil;
import tru.cn.com.trudianlibrary.helper.common.util.JsonUtil;
import tru.cn.com.trudianlibrary.helper.common.util.LogUtil;
import tru.cn.com.trudianlibrary.helper.common.util.PermissionHelper;
import tru.cn.com.trudianlibrary.helper.common.util.ToastUtil;
import tru.cn.com.trudianlibrary.bluetooth.model.bean.other.OutDoorOpenRecordTable;

public class BluetoothTools {

    /**
     * Request code checked in onRequestPermissionResult; it has the same value as
     * REQUEST_ENABLE_BT, so the two results are told apart only by which method the host passes
     * them to.
     */
    private static final int EXTRA_INT_LOCATION_CODE = 1;//权限申请请求码
    public static final int EXTRA_INT_TRU_DEVICE_U_CAN_OPEN = 1;
    public static final int EXTRA_INT_TRU_DEVICE_CAN_NOT_OPEN = 2;
    /**
     * Attempt phases stored by updateServiceTime; the watchdog picks its second failure code from
     * them, and STATUS_WAIT_DOOR adds none.
     */
    public static final int STATUS_SEARCH_DOOR = 1;
    public static final int STATUS_CONNECT_DOOR = 2;
    public static final int STATUS_WAIT_DOOR = 3;
    /**
     * When setDeviceCode stores this value, isTrudianDevice and isTrudianYsDevice accept any
     * device that has a name and an address.
     */
    public static final int EXTRA_TRUDIAN_DEVICES_CODE_LIFE = 1;
    /**
     * Values of mDeviceType. handleLeScan also uses -1 and 2, and passes EXTRA_INT_DEVICE_NEW as
     * the connect count to connectDoor.
     */
    public static final int EXTRA_INT_DEVICE_NEW = 0;//新得的指令协议
    public static final int EXTRA_INT_DEVICE_OLD = 1;
    public static final int UNLOCK_TYPE_BLE = 300;
    /**
     * Hex open command of the matched node, read by createUnLockByte. Being static, it outlives
     * clear() and setCurrentInstanceNull, so a new instance keeps the previous command until the
     * next match replaces it.
     */
    private static  String mCurrentOpenDoorCommand;
    public static final String PUBLIC_STRING_TRUDIAN_BLE_RESPONSE_CODE = "9000";
    /**
     * Short aliases compared against toUUIDAlias output.
     */
    public static final String UUID_SERVICE = "fff0";
    /**
     * Compared with toUUIDAlias output by isCommandCharacteristic; getUUID expands any such alias
     * into a full UUID.
     */
    public static final String UUID_CMD = "fff6";
    public static final String UUID_DOORID = "fff5";
    /**
     * Name prefix that isTrudianYsDevice requires and that isTrudianDevice strips before matching
     * a node.
     */
    public static final String PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER = "TRD_";
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Compared with EXTRA_TRUDIAN_DEVICES_CODE_LIFE; the default 0 keeps the prefix and node
     * checks active.
     */
    private int mDeviceCode;

    /**
     * Copy of the acNodeList reference taken on each isTrudianDevice call; isValidDoorAppId
     * searches it.
     */
    private List<String> outAcListItemInfoTableList;
    /**
     * Set by updateServiceTime and not reset per attempt; read when the watchdog fires.
     */
    private int mCurrentStatus;
    /**
     * Failures counted since the last connect: reset by connectDoor, onPause and a successful
     * discovery, raised by the watchdog and by each FFF5 failure; isNeedDisconnectBle acts only
     * when it is above 1.
     */
    private int disConnectCount;
    private boolean isDebugMode;
    private Map<String, String> acNodeMap;

    private List<String> acNodeList;
    /**
     * True once the receiver has handled a broadcast; cleared before each new attempt by
     * openCurrentBleDoor, onActivityResult or a granted permission.
     */
    private boolean mBleEventHandler;
    private IBLEOpenDoorMsgBack mIBLEOpenDoorMsgBack;
    public static final long SCAN_PERIOD = 5 * 1000;
    public static final long SCAN_PERIOD_END = 3 * 1000;
    /**
     * When set, isTrudianDevice checks names against this id instead of the node list;
     * disConnectDoor empties it, so it lasts only until an attempt ends.
     */
    private String mSpecialDoorAppId;
    private BluetoothLeService mBluetoothLeService;

    protected SharedPreferences mPf;
    private String mCurrentOpenDoorAddress = "";
    private long startTime;
    private long endTime;
    private Context mContext;
    private Activity mActivity;
    /**
     * Diagnostic text: handleLeScan replaces it with a new builder before each connect and
     * connectDoor appends progress; getSb exposes it.
     */
    private StringBuilder sb;
    private static BluetoothTools sBluetoothTools;
    private ScanSettings scanSettings;
    private BluetoothLeScanner scanner;
    private ScanCallback mScanCallBack;
    private String currentConnectAddress;
    private String mCurrentConnectDeviceName;
    private boolean mCurrentUseBleDoorsEnable;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan path for systems below API 21, started and stopped by startLeScan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int i, final byte[] bytes) {

            // One entry per address, so a later advertisement from the same device overwrites the
            // earlier one; the record is stored as hex.
            if (isDebugMode) {
                bleDataMap.put(bluetoothDevice.getAddress(), "name:" + bluetoothDevice.getName() + ",rssi:" + i + ",scanRecord:"
                        + HexUtil.toHexString(bytes));
            }
            handleLeScan(bluetoothDevice);
        }
    };

    /**
     * Passes the address and count to the bound service. Without a service it reports a permission
     * failure but posts no end(); the queued watchdog still runs later.
     */
    private void connectDoor(String address, int connectTimes) {
        if (mBluetoothLeService != null) {
            sb.append("开始连接--");
            // Each connect starts the count over, so isNeedDisconnectBle needs two failures after
            // this connect before it acts.
            disConnectCount = 0;
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(onResume<271>):" + "Connect request result=" + mBluetoothLeService.connect(address, connectTimes));
        } else {
            sb.append("蓝牙服务没开");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIBLEOpenDoorMsgBack.failure("无蓝牙权限", IBLEOpenDoorMsgBack.ERROR_CODE_NO_BLE_PERMISSION, mSearchDeviceSet);
                }
            });
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(connectDoor<350>):服务没开");
        }
    }

    /**
     * Set when any prefixed device is seen; in the search phase the watchdog uses it to tell "no
     * door devices" from "could not connect".
     */
    private boolean mHasScanTrudianDevice = false;

    /**
     * Posted on the main looper by scanLeDevice (7500 ms) and by updateServiceTime; it reports
     * only if the receiver has not handled a broadcast since the flag was last cleared.
     */
    private Runnable runnableRef = new Runnable() {

        @Override
        public void run() {
            // mContext is first set by onResume; before that the watchdog returns without
            // reporting.
            if (mContext == null) return;
            if (!mBleEventHandler) {
                // Scanning stops and the service disconnects before any report is posted.
                startLeScan(false);
                disConnectDoor();
                // end() is posted after the failure calls, as the receiver does. With a bound
                // service, callers can get two failure calls: the generic timeout, then the one
                // chosen by status.
                disConnectCount++;
                if (mBluetoothLeService != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIBLEOpenDoorMsgBack.failure("开门超时", IBLEOpenDoorMsgBack.ERROR_CODE_TIME_OUT, mSearchDeviceSet);
                        }
                    });
                }
                // mCurrentStatus holds whatever updateServiceTime last stored; before any such
                // call it is 0 and takes the default branch. Example: with STATUS_SEARCH_DOOR
                // stored and no prefixed device seen, the status-based report is
                // ERROR_CODE_NO_DEVICES.
                switch (mCurrentStatus) {
                    case STATUS_SEARCH_DOOR:
                        if (mHasScanTrudianDevice) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mIBLEOpenDoorMsgBack.failure("连接不上门口机", IBLEOpenDoorMsgBack.ERROR_CODE_DISCONNECTED_DEVICES, mSearchDeviceSet);
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mIBLEOpenDoorMsgBack.failure("没有门禁设备", IBLEOpenDoorMsgBack.ERROR_CODE_NO_DEVICES, mSearchDeviceSet);
                                }
                            });
                        }
                        break;
                    case STATUS_CONNECT_DOOR:
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIBLEOpenDoorMsgBack.failure("连接不上门口机", IBLEOpenDoorMsgBack.ERROR_CODE_DISCONNECTED_DEVICES, mSearchDeviceSet);
                            }
                        });
                        break;
                    case STATUS_WAIT_DOOR:
                        break;
                    default:
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIBLEOpenDoorMsgBack.failure("处理门口机开门失败的事件", IBLEOpenDoorMsgBack.ERROR_CODE_DEVICE_ERROR, mSearchDeviceSet);
                            }
                        });
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIBLEOpenDoorMsgBack.end();
                    }
                });
            }
        }
    };

    /**
     * Creates the instance on first use; the constructor gets the adapter through LibraryConfig's
     * application, so LibraryConfig must already hold one.
     */
    public static BluetoothTools getInstance() {
        if (null == sBluetoothTools) {
            synchronized (BluetoothTools.class) {
                if (null == sBluetoothTools) {
                    sBluetoothTools = new BluetoothTools();
                }
            }
        }
        return sBluetoothTools;
    }

    /**
     * Drops only the static reference; the old instance's receiver registration and service
     * binding stay as they are, so onPause should run first.
     */
    public void clear() {
        sBluetoothTools = null;
    }

    /**
     * 搜索到的设备名
     */
    private Set<String> mSearchDeviceSet = new HashSet<>();

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private BluetoothTools() {
        initScanner();
    }

    /**
     * Resets per-attempt state (found names, found flag, device type), reports start() and scans
     * if BLE is supported. mActivity and the listener must already be set, since both are used
     * without a null check.
     */
    private void doOpenDoor(Context context) {
        mSearchDeviceSet.clear();
        // Goes through getInstance, which is this same object unless the singleton was cleared.
        getInstance().setHasScanTrudianDevice(false);
        initScanner();
        mDeviceType = -1;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIBLEOpenDoorMsgBack.start();
            }
        });
        if (mBluetoothLeService != null) {
            // Runs only with a bound service; scanning starts either way.
            mBluetoothLeService.getDevices();
        }
        startTime = System.currentTimeMillis();
        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(doOpenDoor<359>):开始扫描设备");


        // isBleEnable checks BLE support and that an adapter exists, not whether Bluetooth is
        // switched on; openCurrentBleDoor checks that.
        if (isBleEnable(context)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIBLEOpenDoorMsgBack.start();
                }
            });
            // Also queues the 7500 ms watchdog, which bounds the search until updateServiceTime
            // replaces it.
            scanLeDevice(true);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIBLEOpenDoorMsgBack.failure("无蓝牙权限", IBLEOpenDoorMsgBack.ERROR_CODE_NO_BLE_PERMISSION, mSearchDeviceSet);
                }
            });
            ToastUtil.showToast(context, context.getString(R.string.ble_no_use));
        }

    }

    /**
     * Resets only debug output and the device name; doOpenDoor resets the attempt state.
     */
    public void clearData() {
        sb = new StringBuilder();
        bleDataMap.clear();
        mCurrentConnectDeviceName = "";
    }

    /**
     * True only when at least two failures have been counted and the service reports a connection
     * to a door unit; in that case it also clears the service's flag. Example: count 2 and
     * connected gives true; count 1, or not connected, gives false.
     */
    private boolean isNeedDisconnectBle(boolean connectedTruDevices, int disConnectCount) {
        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "BluetoothTools(isNeedDisconnectBle<325>):" + connectedTruDevices + disConnectCount);
        if (disConnectCount > 1) {
            if (connectedTruDevices) {
                mBluetoothLeService.setConnectedTruDevices(false);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Records the phase and restarts the watchdog with the given delay in milliseconds, replacing
     * any pending run, including the 7500 ms search timeout.
     */
    public void updateServiceTime(int currentStatus, long beginConnectTime) {
        mCurrentStatus = currentStatus;
        removeCallBackRunRef();
        mHandler.postDelayed(runnableRef, beginConnectTime);
    }

    /**
     * Actions the receiver ends an attempt on; any action here other than the success and FFF5
     * actions is reported as a device error.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_LOSE);//连接枚举服务失败
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_SUCCESS);//连接枚举服务成功
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF6);//fff6枚举服务失败
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5);//fff5枚举服务失败
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF0);//fff0枚举服务失败
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_LOSE_NO_TIME);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.EXTRA_DATA);
        return intentFilter;
    }

    /**
     * -1 at attempt start, EXTRA_INT_DEVICE_OLD after a node match, 2 when only unmatched prefixed
     * devices were seen; once OLD it is not lowered to 2.
     */
    private int mDeviceType;
    /**
     * Called for each scan result on either scan path. Every prefixed device is recorded for the
     * failure reports; one that also matches a node stops the scan and starts the connection.
     */
    private void handleLeScan(BluetoothDevice bluetoothDevice) {
        if (isTrudianYsDevice(bluetoothDevice)) {
            setHasScanTrudianDevice(true);
            // A set, so repeated advertisements from one device add its name once.
            mSearchDeviceSet.add(bluetoothDevice.getName());
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(run<323>)" + "新的:找到设备" + bluetoothDevice.getName());
            if (isTrudianDevice(bluetoothDevice)) {
                mDeviceType = EXTRA_INT_DEVICE_OLD;
                mCurrentOpenDoorAddress = bluetoothDevice.getAddress();
                if (isDebugMode) {
                    setCurrentConnectDeviceName(bluetoothDevice.getName());
                }
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(run<323>)" + "新的:找到目标，停止扫描" + bluetoothDevice.getName());
                mCurrentUseBleDoorsEnable = true;
                startLeScan(false);//打开门禁。停止掉扫描
                // The fresh builder means connectDoor's progress text covers only this connect.
                sb = new StringBuilder();
                currentConnectAddress = bluetoothDevice.getAddress();
                // The command key is the name with every "TRD_" removed, e.g. "TRD_ABC" becomes
                // "ABC", the node isTrudianDevice matched.
                mCurrentOpenDoorCommand = getCurrentConnectDeviceOpenDoorCommand(bluetoothDevice.getName().replace(PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER,""));
                // The watchdog from scanLeDevice stays pending until updateServiceTime reschedules
                // it or a broadcast cancels it.
                connectDoor(currentConnectAddress, EXTRA_INT_DEVICE_NEW);
            } else {
                if (mDeviceType != EXTRA_INT_DEVICE_OLD) {
                    mDeviceType = 2;
                }
            }
        }
    }

    /**
     * Needs a bound service; before onServiceConnected or after onPause the field is null.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        return mBluetoothLeService.getConnectedDevices();
    }

    /**
     * acNodeMap is set only by setAcNodeMap, which must have run before a device matches; a name
     * with no entry gives null, which createUnLockByte reports.
     */
    private String getCurrentConnectDeviceOpenDoorCommand(String deviceName) {
        return acNodeMap.get(deviceName);
    }

    /**
     * Undoes onResume. Unregistering and unbinding share one try, so if unregistering throws,
     * unbinding is skipped.
     */
    public void onPause(Context context) {
        if (context == null) return;
        scanLeDevice(false);
        try {
            if (mGattUpdateReceiver != null) {
                //关闭接收器
                context.unregisterReceiver(mGattUpdateReceiver);
            }
            //解除bindService
            if (mServiceConnection != null)
                context.unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nulled here because unbindService does not trigger onServiceDisconnected; later connects
        // then report the missing service.
        mBluetoothLeService = null;
        disConnectCount = 0;
        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN_CURRENT", "MainActivity(onPause<738>):");
    }

    /**
     * Must run before an attempt: it stores the context used by the watchdog, closeGatt and
     * disCoverServices, and registers the receiver. The service reference arrives later in
     * onServiceConnected, so an attempt started at once may find it null.
     */
    public void onResume(Context context) {
        mContext = context;
        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "BluetoothTools(onResume<725>):");
        //Bluetooth config
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        try {
            context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN_CURRENT", "MainActivity(onResume<363>):重新绑定");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy(Context context) {
        try {
            context.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any registered broadcast ends the attempt: it marks it handled, disconnects, cancels the
     * watchdog, posts one result and then end().
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Either extra may be absent; both are passed to success() as they are.
            final String message = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_STRING_TOAST_MSG);
            final OutDoorOpenRecordTable msg = (OutDoorOpenRecordTable) intent.getSerializableExtra(BluetoothLeService.PUBLIC_STRING_BLE_OPEN_SUCCESS_RECORD);
            mBleEventHandler = true;
            disConnectDoor();
            removeCallBackRunRef();
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(onReceive<214>):" + action);
            if (action.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_SUCCESS)) {
                disConnectCount = 0;
                endTime = System.currentTimeMillis();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIBLEOpenDoorMsgBack.success(msg, message);
                    }
                });
            } else {
                // Only an FFF5 discovery failure adds to the count here; the other failure actions
                // leave it unchanged.
                if (action.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5)) {
                    boolean disconnectBle = false;
                    if (mBluetoothLeService != null) {
                        disconnectBle = isNeedDisconnectBle(mBluetoothLeService.isConnectedTruDevices(), disConnectCount);
                    }
                    // Example: after two counted failures with the service connected, the count is
                    // reset here and then raised to 1 below.
                    if (disconnectBle) {
                        disConnectCount = 0;
                        mBluetoothLeService.setConnectedTruDevices(false);
                    }
                    disConnectCount++;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIBLEOpenDoorMsgBack.failure("开门超时", IBLEOpenDoorMsgBack.ERROR_CODE_TIME_OUT, mSearchDeviceSet);
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIBLEOpenDoorMsgBack.failure("处理门口机开门失败的事件", IBLEOpenDoorMsgBack.ERROR_CODE_DEVICE_ERROR, mSearchDeviceSet);
                        }
                    });
                }
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIBLEOpenDoorMsgBack.end();
                }
            });
        }
    };

    /**
     * Bound by onResume. A failed initialize is only logged, and the service is kept and used
     * anyway.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(onServiceConnected<294>):蓝牙初始话服务");
            if (!mBluetoothLeService.initialize()) {
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "MainActivity(onServiceConnected<194>):Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Platform call when the service is lost unexpectedly; connectDoor then reports the
            // missing service.
            mBluetoothLeService = null;
        }
    };

    /**
     * Does nothing until onResume has run and the service is bound.
     */
    public void closeGatt() {
        if (mContext != null && mBluetoothLeService != null)
            mBluetoothLeService.close();
    }

    /**
     * Only REQUEST_ENABLE_BT is handled. On OK the flow restarts with the activity and listener
     * of the last attempt, stored by openCurrentBleDoor or setOpenDoorMsgBack.
     */
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            ToastUtil.showToast(context, context.getString(R.string.ble_lose));
            return;
        }
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Cleared so the watchdog of the restarted attempt can report.
            mBleEventHandler = false;
            BluetoothTools.getInstance().doOpenDoor(context);
        }

    }

    /**
     * Only the first permission of the request is passed on, so an empty array throws. On success
     * the flag is cleared, but no scan starts here.
     */
    public void onRequestPermissionResult(final Context context, int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode == EXTRA_INT_LOCATION_CODE) {
            PermissionHelper.onPermissionResult(context, permissions[0], grantResults, PermissionHelper.getRequiredPermissions(), new PermissionHelper.SuccessCallback() {
                public void denied() {

                }

                public void disabled() {

                }

                @Override
                public void success() {
                    mBleEventHandler = false;
                }
            }, new DialogCallback() {
                @Override
                public void onClickNegativeBtn(Dialog dialog) {

                }

                public void onClickPositiveBtn(Dialog dialog) {

                }
            });
        }
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled() {
        boolean bResult = false;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            bResult = adapter.isEnabled();
        }
        return bResult;
    }

    /**
     * False when Bluetooth is already off or there is no adapter; otherwise returns the result of
     * the adapter's disable request.
     */
    public boolean turnOffBluetooth() {
        boolean bResult = false;
        if (!isBluetoothEnabled()) {
            return bResult;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            bResult = adapter.disable();
        }
        return bResult;
    }

    /**
     * False when Bluetooth is already on or there is no adapter; otherwise returns the result of
     * the adapter's enable request.
     */
    public boolean turnOnBluetooth() {
        boolean bResult = false;
        if (isBluetoothEnabled()) {
            return bResult;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            bResult = adapter.enable();
        }
        return bResult;
    }

    /**
     * Same effect as clear().
     */
    public void setCurrentInstanceNull() {
        sBluetoothTools = null;
    }

    /**
     * Takes characters 4 to 7 of the UUID text, e.g. 0000fff6-0000-1000-8000-00805f9b34fb gives
     * "fff6".
     */
    public static String toUUIDAlias(UUID uuid) {
        return uuid.toString().substring(4, 8).toLowerCase();
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    /**
     * Removing when nothing is queued has no effect.
     */
    public void removeCallBackRunRef() {
        mHandler.removeCallbacks(runnableRef);
    }

    /**
     * Filled only in debug mode, keyed by device address; clearData empties it and getBleDataMap
     * exposes it.
     */
    private Map<String, String> bleDataMap = new HashMap<>();//蓝牙数据

    /**
     * Main looper, so the watchdog and its reports run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The 7500 ms watchdog is queued before scanning begins, in place of a pending one.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            removeCallBackRunRef();
            mHandler.postDelayed(runnableRef, 7500L);
            startLeScan(true);
            // Tells the service a scan is starting; disConnectDoor sets this back to false.
            if (mBluetoothLeService != null)
                mBluetoothLeService.setInitScanData(true);
        } else {
            startLeScan(false);
        }
    }

    /**
     * Stores the activity and listener of an attempt that onActivityResult resumes.
     */
    void setOpenDoorMsgBack(Activity activity, IBLEOpenDoorMsgBack iBLEOpenDoorMsgBack) {
        mIBLEOpenDoorMsgBack = iBLEOpenDoorMsgBack;
        mActivity = activity;
    }

    /**
     * Starts an attempt. An empty node list or Bluetooth switched off fails at once on the calling
     * thread, without start() or end(); otherwise the handled flag is cleared and doOpenDoor runs.
     */
    public void openCurrentBleDoor(Activity context, IBLEOpenDoorMsgBack iBLEOpenDoorMsgBack) {
        mIBLEOpenDoorMsgBack = iBLEOpenDoorMsgBack;
        mActivity = context;

        LogUtil.debug("devin", "可以开的门禁" + JsonUtil.toJson(acNodeList));
        if (acNodeList == null || acNodeList.size() == 0) {
            iBLEOpenDoorMsgBack.failure("没有可以看门的设备", IBLEOpenDoorMsgBack.ERROR_CODE_NO_DEVICES, mSearchDeviceSet);//没有可以开的门禁
        } else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {//蓝牙的问题
            iBLEOpenDoorMsgBack.failure("无蓝牙权限", IBLEOpenDoorMsgBack.ERROR_CODE_NO_BLE_PERMISSION, mSearchDeviceSet);
        } else {
            mBleEventHandler = false;
            doOpenDoor(context);
        }

    }

    /**
     * Shows its own toast before returning false; doOpenDoor then shows a second toast and reports
     * the failure.
     */
    private boolean isBleEnable(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mBluetoothAdapter == null) {
            ToastUtil.showToast(context, context.getString(R.string.current_device_no_use));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the scan API the system level supports. On API 21 and above each start builds a new
     * callback and keeps it in mScanCallBack, because stopScan must receive the same instance that
     * started the scan.
     */
    public void startLeScan(final boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT < 21) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "BluetoothTools(startLeScan<492>):");
                mScanCallBack = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "BluetoothTools(onScanFailed<255>)" + ":" + errorCode);
                    }

                    @Override
                    public void onScanResult(final int callbackType, final ScanResult result) {
                        super.onScanResult(callbackType, result);
                        BluetoothDevice bluetoothDevice = null;
                        // Always true on this path, since this callback is built only on API 21
                        // and above.
                        if (Build.VERSION.SDK_INT >= 21)
                            bluetoothDevice = result.getDevice();
                        if (isDebugMode)
                            bleDataMap.put(bluetoothDevice.getAddress(), "name:" + bluetoothDevice.getName() + ",rssi:" + result.getRssi() + ",scanRecord:" + HexUtil.toHexString(result.getScanRecord().getBytes()));
                        handleLeScan(bluetoothDevice);
                    }
                };
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_DEVIN", "BluetoothTools(startLeScan<514>)" + ":" + scanner);
                // Builds the scanner if it is missing; if it is still null, for example with no
                // adapter, the start throws inside the try and is only logged.
                if (scanner == null) initScanner();
                try {
                    scanner.startScan(null, scanSettings, mScanCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            // A stop before any start on API 21 and above passes a null callback or a null
            // scanner; the exception is caught and logged.
            if (Build.VERSION.SDK_INT < 21) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                try {
                    scanner.stopScan(mScanCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets the adapter from LibraryConfig's application and, on API 21 and above, caches the
     * scanner and settings; once scanner is set, later calls change nothing.
     */
    private void initScanner() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = ((BluetoothManager) LibraryConfig.getInstance().getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        if (scanner == null) {
            final BluetoothAdapter adapter = ((BluetoothManager) LibraryConfig.getInstance().getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            mBluetoothAdapter = adapter;
            if (Build.VERSION.SDK_INT >= 21) {
                if (adapter != null) {
                    scanner = adapter.getBluetoothLeScanner();
                    scanSettings = getScanSetting();
                }
            }
        }
    }

    /**
     * API 23 and above adds aggressive matching and one-advertisement reporting; API 21 and 22 get
     * low-latency mode only; below 21 it returns null, which that path never uses.
     */
    private ScanSettings getScanSetting() {
        ScanSettings scanSettings = null;
        if (Build.VERSION.SDK_INT >= 23) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)//设置高功耗模式
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)//设置蓝牙LE扫描滤波器硬件匹配的匹配模式
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)//设置蓝牙LE扫描回调类型
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)//匹配扫描到的广播的个数
                    .build();
        } else if (Build.VERSION.SDK_INT >= 21) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        }
        return scanSettings;
    }

    /**
     * Runs on every outcome, so the special app id is cleared after each attempt; without a bound
     * service only that clearing happens.
     */
    public void disConnectDoor() {
        mSpecialDoorAppId = "";
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setInitScanData(false);
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * Casts the context from onResume to Activity, so onResume must have been given an Activity;
     * discovery then runs on its UI thread.
     */
    public void disCoverServices(final BluetoothGatt gatt) {
        if (mContext != null && mBluetoothLeService != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeService.disCoverServicesBle(gatt);
                }
            });

        }
    }

    /**
     * With device code LIFE, any device with a name and address matches. Otherwise the name must
     * start with "TRD_", and a node must equal the stripped name, e.g. node "ABC" matches
     * "TRD_ABC", the key handleLeScan looks its command up by. When a special app id is set, only
     * that id is checked. An empty or null node list gives false.
     */
    public boolean isTrudianDevice(BluetoothDevice device) {
        // isValidDoorAppId reads this copy, so it needs this method to have run at least once.
        outAcListItemInfoTableList = acNodeList;
        // A device without a name or address never matches, whatever the device code.
        if (!TextUtils.isEmpty(device.getName()) && !TextUtils.isEmpty(device.getAddress())) {
            if (BluetoothTools.EXTRA_TRUDIAN_DEVICES_CODE_LIFE == mDeviceCode) {
                return true;
            } else {
                if (device.getName().startsWith(PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER)) {
                    String replace = device.getName().replace(PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER, "");
                    if (outAcListItemInfoTableList != null && outAcListItemInfoTableList.size() != 0) {
                        // With a special id the node list must still be non-empty, though it is
                        // not searched. contains() is a substring test, e.g. id "ABC12" accepts
                        // "TRD_ABC" and "TRD_12".
                        if (TextUtils.isEmpty(mSpecialDoorAppId)) {
                            for (String acNode : outAcListItemInfoTableList) {
                                if (acNode.equals(replace)) {
                                    return true;
                                }
                            }
                        } else {
                            Log.d("ContentValues", "isTrudianDevice: 单独开特有门禁");
                            if (mSpecialDoorAppId.contains(replace)) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Looser check than isTrudianDevice: prefix only, or any named device with the LIFE code;
     * handleLeScan uses it to record seen devices before trying the node match.
     */
    private boolean isTrudianYsDevice(BluetoothDevice device) {
        if (!TextUtils.isEmpty(device.getName()) && !TextUtils.isEmpty(device.getAddress())) {
            if (BluetoothTools.EXTRA_TRUDIAN_DEVICES_CODE_LIFE == mDeviceCode) {
                return true;
            } else {
                if (device.getName().startsWith(PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Case-insensitive, unlike the exact match in isTrudianDevice; an empty or null id gives
     * false.
     */
    public boolean isValidDoorAppId(String appId) {
        if (TextUtils.isEmpty(appId)) return false;
        for (String node : outAcListItemInfoTableList) {
            if (appId.equalsIgnoreCase(node)) return true;
        }
        return false;
    }

    public void setDeviceCode(int deviceCode) {
        mDeviceCode = deviceCode;
    }

    /**
     * Example: a characteristic with UUID 0000fff6-0000-1000-8000-00805f9b34fb is the command
     * characteristic.
     */
    public static boolean isCommandCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        return UUID_CMD.equals(toUUIDAlias(gattCharacteristic.getUuid()));
    }


    /**
     * Expects a four-hex-digit alias, e.g. "fff6" gives 0000fff6-0000-1000-8000-00805f9b34fb, so
     * getUUID(toUUIDAlias(u)) returns u for UUIDs of that form.
     */
    public static UUID getUUID(String uuidSubString) {
        //格式 0000ff01-0000-1000-8000-00805f9b34fb
        String uuidStr = "0000" + uuidSubString + "-0000-1000-8000-00805f9b34fb";
        return UUID.fromString(uuidStr);
    }

    /**
     * Reports exception() on the UI thread and then throws, so callers must catch the
     * NullPointerException when no command was found for the matched node.
     */
    public byte[] createUnLockByte() {
        if (TextUtils.isEmpty(mCurrentOpenDoorCommand)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIBLEOpenDoorMsgBack.exception("local open door command is null");
                }
            });
            throw new NullPointerException("local open door command is null");
        }
        return toByteArray(mCurrentOpenDoorCommand);
    }

    /**
     * Two hex digits per byte, high digit first; e.g. "0A1f" becomes {0x0a, 0x1f}. With an odd
     * length the last digit is dropped, e.g. "abc" gives {0xab}.
     */
    public static byte[] toByteArray(String hexString) {
        if (TextUtils.isEmpty(hexString))
            throw new IllegalArgumentException("this hexString must not be empty");
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

    /**
     * Each byte becomes two lowercase digits with a leading zero where needed, e.g. {0x05, 0xAB}
     * gives "05ab"; it reverses toByteArray for even-length hex.
     */
    public static String toHexString(byte[] byteArray) {
        if (byteArray == null || byteArray.length < 1)
            throw new IllegalArgumentException("this byteArray must not be null or empty");

        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            if ((byteArray[i] & 0xff) < 0x10)//0~F前面补零
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return hexString.toString().toLowerCase();
    }


    /**
     * Returns the live map itself, so a caller's changes show up here.
     */
    public Map<String, String> getBleDataMap() {
        return bleDataMap;
    }

    public StringBuilder getSb() {
        return sb;
    }

    public Map<String, String> getAcNodeMap() {
        return new HashMap<>();
    }

    public void setSb(StringBuilder mStringBuilder) {
        sb = mStringBuilder;
    }

    public void setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
    }

    /**
     * Keys are the node names matched against stripped device names and values are their hex open
     * commands. The list is rebuilt from the keys and replaces one set by setAcNodeList; a null
     * map throws.
     */
    public void setAcNodeMap(Map<String, String> oldTrudianAcNodeMap) {
        acNodeList = new ArrayList<>();
        acNodeMap = oldTrudianAcNodeMap;
        Set<String> keySet = oldTrudianAcNodeMap.keySet();
        for (String key : keySet) {
            System.out.println("key = " + key);
            acNodeList.add(key);
        }
    }

    /**
     * Changes which nodes match but not acNodeMap, so a node listed here without a map entry leads
     * to a null command.
     */
    public void setAcNodeList(List<String> acNodeList) {
        this.acNodeList = acNodeList;
    }

    public void setCurrentConnectDeviceName(String currentConnectDeviceName) {
        mCurrentConnectDeviceName = currentConnectDeviceName;
    }

    public void setHasScanTrudianDevice(boolean hasScanTrudianDevice) {
        mHasScanTrudianDevice = hasScanTrudianDevice;
    }



    public String getCurrentConnectDeviceName() {
        return mCurrentConnectDeviceName;
    }
    /**
     * Applies from the next scan match on; disConnectDoor clears it when an attempt ends.
     */
    public void setSpecialDoorAppId(String specialDoorAppId) {
        mSpecialDoorAppId = specialDoorAppId;
    }
}
