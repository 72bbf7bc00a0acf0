/*
 * Bound Android service that opens a door unit over Bluetooth LE: a client binds, calls
 * initialize, setInitScanData and connect, and the GATT callback then drives each later step.
 * After connection it discovers services; a device whose mDeviceType equals EXTRA_INT_DEVICE_NEW
 * gets the unlock command written straight to the command characteristic, while any other type
 * first has its 8-byte door id read and checked by BluetoothTools. A successful write turns on
 * notifications, and the notified reply decides between a success broadcast carrying an
 * OutDoorOpenRecordTable and a failure broadcast. Every outcome leaves as an Intent broadcast
 * preceded by a disConnectDoor call, and isSentNotification, isRewritten, isStart and isNeedReScan
 * are per-attempt flags shared between connect and the callback.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import tru.cn.com.trudianlibrary.helper.common.util.HexUtil;
import tru.cn.com.trudianlibrary.helper.common.util.LogUtil;
import tru.cn.com.trudianlibrary.bluetooth.model.bean.other.OutDoorOpenRecordTable;

public class BluetoothLeService extends Service {
    private static final String TAG = "sam";
//========================================================
    //Public
    //---------------ACTION
    public static final String ACTION_GATT_SERVICES_DISCOVERED_SUCCESS = "ble.ACTION_GATT_SERVICES_DISCOVERED_SUCCESS";
    /**
     * Broadcast when the door-id characteristic is missing, when enableTXNotification cannot find
     * the service or command characteristic, and, with a message, when the notified reply is not
     * the expected response code.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED_LOSE = "ble.ACTION_GATT_SERVICES_DISCOVERED_LOSE";
    /**
     * Sent when discovery succeeded but the fff0 service is absent at the moment the command is to
     * be written.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF0 = "ble.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF0";

    /**
     * Sent when service discovery fails, when the door id read is not exactly 8 bytes, and, with a
     * message, when isValidDoorAppId rejects the id.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5 = "ble.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF6 = "ble.ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF6";
    public static final String ACTION_DATA_AVAILABLE = "com.choicemmed.bledemo.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.choicemmed.bledemo.EXTRA_DATA";
    /**
     * Extra key for the OutDoorOpenRecordTable in a success broadcast.
     */
    public static final String PUBLIC_STRING_BLE_OPEN_SUCCESS_RECORD = "PUBLIC_STRING_BLE_OPEN_SUCCESS_RECORD";
    /**
     * Extra key for the message text, filled by the success overload and by the error overload of
     * broadcastUpdate.
     */
    public static final String EXTRA_DATA_STRING_TOAST_MSG = "EXTRA_DATA_STRING_TOAST_MSG";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_LOSE_NO_TIME = "ble.ACTION_GATT_SERVICES_DISCOVERED_LOSE_NO_TIME";
//=======================================================
    //Private
    private boolean isNeedReScan = false;
    /**
     * Gates the connected branch of onConnectionStateChange: only a connection made while it is
     * true goes on to service discovery, and it is cleared there so a repeated connected event is
     * ignored.
     */
    private boolean isStart = false;
    /**
     * Once-per-attempt latch for the two guarded broadcastUpdate overloads; connect() resets it to
     * false.
     */
    private boolean isSentNotification = false;
    /**
     * Set by the one rewrite a failed command write gets; re-armed by every connect().
     */
    private boolean isRewritten = false;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by connect(); EXTRA_INT_DEVICE_NEW selects the direct-write path, any other value the
     * read-then-write path.
     */
    private int mDeviceType;
    /**
     * Only getDevices sets this to true, and only setConnectedTruDevices can clear it.
     */
    private boolean isConnectedTruDevices;
    /**
     * Uppercased hex form of the 8-byte door id read from an older device; reused as the record
     * key when the door opens.
     */
    private String doorAppIdStr;
//=======================================================

    private void broadcastUpdate(final String action) {
        // isSentNotification 保证只发送一次通知
        if(!isSentNotification) {
            isSentNotification = true;

            // The door link is torn down before the broadcast is sent, and a second call in the
            // same attempt does nothing because the latch is already set.
            BluetoothTools.getInstance().disConnectDoor();
            sendBroadcast(new Intent(action));
        }


    }
    /**
     * Success overload with the same once-only latch, adding the record and the message as extras.
     */
    private void broadcastUpdate(final String action,
                                 final OutDoorOpenRecordTable  recordTable , String toastMsg) {
        if(!isSentNotification) {
            final Intent intent = new Intent(action);
            isSentNotification = true;

            BluetoothTools.getInstance().disConnectDoor();
            intent.putExtra(PUBLIC_STRING_BLE_OPEN_SUCCESS_RECORD, recordTable);
            intent.putExtra(EXTRA_DATA_STRING_TOAST_MSG, toastMsg);
            sendBroadcast(intent);
        }

    }
    /**
     * Unlike the two overloads above, this one neither checks nor sets isSentNotification, so it
     * disconnects and broadcasts on every call, and a later guarded broadcast in the same attempt
     * can still go out.
     */
    private void broadcastUpdate(final String action,final String error) {
            BluetoothTools.getInstance().disConnectDoor();
            final Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DATA_STRING_TOAST_MSG, error);
            sendBroadcast(intent);


    }
    /**
     * The read result arrives in onCharacteristicRead. A missing fff0 service or fff5
     * characteristic is reported as ACTION_GATT_SERVICES_DISCOVERED_LOSE.
     */
    private void readCharacteristicBleTrudianOld(final BluetoothGatt gatt) {
        // In debug mode each step appends a marker to the shared buffer from
        // BluetoothTools.getSb(), building a trail of the attempt.
        if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("开始读数据--");
        BluetoothGattService service = gatt.getService(
                BluetoothTools.getUUID(BluetoothTools.UUID_SERVICE));
        // A missing service and a missing characteristic collapse into the same null check and the
        // same LOSE broadcast.
        BluetoothGattCharacteristic characteristic = service == null ? null : service
                .getCharacteristic(
                        BluetoothTools.getUUID(BluetoothTools.UUID_DOORID));
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(readCharacteristicBleTrudianOld<289>):旧设备");

        }else {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE);
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(writeCharacteristicBleTrudianOld<287>):is null");
        }
    }
    /**
     * Targets characteristic fff6 inside service fff0. A missing fff0 is reported as
     * ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF0.
     */
    private void writeCharacteristicBleTrudian(final BluetoothGatt gatt
            ) {
        if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("开始写数据--");
        final BluetoothGattService service = gatt.getService(
                BluetoothTools.getUUID(
                        BluetoothTools.UUID_SERVICE));
        if (service == null) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF0);
            return;
        }
        // The characteristic is not null-checked here; the two-argument overload decides through
        // isCommandCharacteristic whether anything is written.
        final BluetoothGattCharacteristic characteristic =
                service
                        .getCharacteristic(
                                BluetoothTools.getUUID(
                                        BluetoothTools.UUID_CMD));
        writeCharacteristicBleTrudian(gatt,characteristic);
        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(writeCharacteristicBleTrudian<298>):");
    }

    /**
     * Also called by onCharacteristicWrite for the single retry. When isCommandCharacteristic
     * rejects the characteristic nothing is written and no broadcast is sent, so no write callback
     * follows.
     */
    private void writeCharacteristicBleTrudian(final BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic
                ) {


        //写入开门指令
        if(BluetoothTools. isCommandCharacteristic(characteristic)) {
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(writeCharacteristicBleTrudian<250>):新门口机" +characteristic.getUuid().toString());
            // The unlock payload comes from createUnLockByte and must be set on the characteristic
            // before the write is queued, since writeCharacteristic sends the characteristic's
            // current value.
            characteristic.setValue(BluetoothTools.getInstance().createUnLockByte());
            gatt.writeCharacteristic(characteristic);

        }

    }
//===============================================================
    //callBack
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        //----------------------onConnectionStateChange------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not consulted; only newState and isStart pick the branch, so
            // a connected event without isStart, or any other state such as connecting, falls
            // through and is ignored.
            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onConnectionStateChange<130>):" + newState);
            //连接成功
            if (newState == BluetoothProfile.STATE_CONNECTED && isStart) {

                // getDevices inspects the device behind mBluetoothGatt and may set
                // isConnectedTruDevices.
                getDevices();
                //重置以便下次使用
                isStart = false;

                // updateServiceTime gets STATUS_WAIT_DOOR with 7500 for the discovery-to-write
                // stage; a successful write calls it again with 3000.
                BluetoothTools.getInstance().updateServiceTime(BluetoothTools.STATUS_WAIT_DOOR,7500);
                if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("连接成功--");
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onConnectionStateChange<123>):连接成功");
                // Attempts to discover services after successful connection.
                BluetoothTools.getInstance().disCoverServices(gatt);
            }
            //断开连接
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String log = "";
                // isNeedReScan is consumed here, so one setInitScanData(true) yields at most one
                // rescan; otherwise the GATT is closed through BluetoothTools.
                if (isNeedReScan) {
                    BluetoothTools.getInstance().startLeScan(true);
                    isNeedReScan = false;
                    log = "BluetoothLeService(onConnectionStateChange<130>):" + "断开连接,重新扫描设备";
                    if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("断开连接并重新连接--");
                }else {

                    BluetoothTools.getInstance().closeGatt();
                    log = "BluetoothLeService(onConnectionStateChange<136>):" + "断开连接";
                    if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("断开连接--");
                }

                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM",log);



            }


        }

        //--------------------------------------------------------------onServicesDiscovered------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the device type picks the path: new devices are written at once, others
            // are read first so their door id can be checked.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onServicesDiscovered<159>):" + "写数据" );
                // 设备类型 0 为新门口机
                if (mDeviceType == BluetoothTools.EXTRA_INT_DEVICE_NEW) {
                    writeCharacteristicBleTrudian(gatt);
                }else {
                    readCharacteristicBleTrudianOld(gatt);
                }

            } else {
                if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("无法发现设备--");
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onServicesDiscovered<142>):[蓝牙开门失败]寻找门口机服务失败：" + status);

                // Discovery failure is reported with the FFF5 action, the same one used for a bad
                // or rejected door id.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5);
            }

        }
        //-------------------------------------------------------------onCharacteristicRead------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {

                // For new devices nothing happens here, since their path never issues a read.
                String uuid;
                //旧门口机
                if (mDeviceType != BluetoothTools.EXTRA_INT_DEVICE_NEW) {
                    //1.uuid是否为靠谱的特征值
                    uuid = BluetoothTools.toUUIDAlias(characteristic.getUuid());
                    // toUUIDAlias reduces the full UUID to the short form held in UUID_DOORID; any
                    // other characteristic only adds to the debug trail.
                    if (BluetoothTools.UUID_DOORID.equals(uuid)){
                        //拿到数据
                        byte[] data=characteristic.getValue();


                        //2.检验数据是否为可以处理的数据
                        if (data == null || data.length != 8) {
                            // Anything but exactly 8 bytes, including a null value, ends the
                            // attempt with FFF5.
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5);
                            if (BluetoothTools.getInstance().isDebugMode())
                                BluetoothTools.getInstance().getSb().append("读到不对的设备--");
                            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicRead<235>):[蓝牙开门失败]读不到有效的门口机ID特征值");
                            return;
                        }
                        //3.生成appId

                        doorAppIdStr = HexUtil.toHexString(data).toUpperCase();
                        // doorAppIdStr is stored before the permission check so that, if the id
                        // passes, onCharacteristicChanged can use it as the record key.
                        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicRead<188>):" + doorAppIdStr);
                        //4.检验设备是否拥有权限
                        if (!BluetoothTools.getInstance().isValidDoorAppId(doorAppIdStr)){

                            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicRead<210>):" + "The user can't open the door, because not authorized, so close gatt!");
                            // A rejected id uses the overload that is not latched, carrying a
                            // message for the receiver.
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE_FFF5, "黑名单用户");

                            LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicRead<250>):[蓝牙开门失败]黑名单用户" + doorAppIdStr + ":" +gatt.getDevice().getAddress());
                            if (BluetoothTools.getInstance().isDebugMode())
                                BluetoothTools.getInstance().getSb().append("读到不对的设备--");
                            return;
                        }
                        if (BluetoothTools.getInstance().isDebugMode()) BluetoothTools.getInstance().getSb().append("读到对的设备--");

                        // Only after the id passes does the older device get the unlock write, the
                        // same write the new-device path makes right after discovery.
                        writeCharacteristicBleTrudian(gatt);
                        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicRead<205>):开始写");

                    }else {
                        if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("读到不对的设备--");
                    }
                }

        }
        //------------------------------------------------------------onDescriptorWrite------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            descriptor.getCharacteristic().getUuid();

        }
        //------------------------------------------------------------onCharacteristicWrite------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic, int status) {
            // The shorter 3000 value replaces the 7500 given on connection and covers waiting for
            // the reply notification.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothTools.getInstance().updateServiceTime(BluetoothTools.STATUS_WAIT_DOOR,3000);
                if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("写数据成功--");
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicWrite<178>):写成功");
                //新设备
                if (mDeviceType == BluetoothTools.EXTRA_INT_DEVICE_NEW){
                    LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicWrite<236>):" + "新门口机");
                    // For new devices notification is enabled only locally on the characteristic
                    // just written, with no descriptor write; older devices go through
                    // enableTXNotification, which also writes a descriptor.
                    gatt.setCharacteristicNotification(characteristic, true);
                    //旧设备
                }else {
                    enableTXNotification();
                }
            }else if (!isRewritten) {
                //重写一次
                isRewritten = true;
                if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("写数据失败重新写--");
                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicWrite<179>):" + "失败了重新写");
                // Retries once at once with the same characteristic. A second failure writes no
                // more, and the watchdog armed on connection reports the timeout.
                writeCharacteristicBleTrudian(gatt,characteristic);
            }
        }
        //--------------------------------------------------------------onCharacteristicChanged------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The reply is compared as a hex string against
            // PUBLIC_STRING_TRUDIAN_BLE_RESPONSE_CODE; any other value counts as no response from
            // the door.
            String value = HexUtil.toHexString(characteristic.getValue());
            //开门成功
            if (BluetoothTools.PUBLIC_STRING_TRUDIAN_BLE_RESPONSE_CODE.equals(value)) {
                String appKey;
                if (mDeviceType == BluetoothTools.EXTRA_INT_DEVICE_NEW){
                    // New devices carry their key in the device name: the name header is stripped,
                    // so a name made of the header followed by X gives X; older devices reuse
                    // doorAppIdStr from the read.
                    appKey = gatt.getDevice().getName().replace(BluetoothTools.PUBLIC_STRING_TRUDIAN_BLE_NAME_HEADER,"");
                }else {
                    appKey = doorAppIdStr;
                }
                // Goes through the latched overload, so only the first success per connect is
                // broadcast.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_SUCCESS,new OutDoorOpenRecordTable(appKey), "开门成功");
                if(BluetoothTools.getInstance().isDebugMode())BluetoothTools.getInstance().getSb().append("开门成功");

                LogUtil.debug("PUBLIC_TEXT_DEVELOPER_SAM","BluetoothLeService(onCharacteristicChanged<292>):开门成功");
            }

            else {
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE, "当前门禁无响应");
                        BluetoothTools.getInstance().getSb().append("开门失败当前门禁无响应");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            System.out.println("rssi = " + rssi);
        }

        // Works on the mBluetoothGatt field from connect rather than on a callback argument.
        // Enables local notification on the command characteristic, then writes
        // ENABLE_NOTIFICATION_VALUE to its first descriptor so replies reach
        // onCharacteristicChanged; a missing service or characteristic ends the attempt with the
        // LOSE action.
        public void enableTXNotification() {
                final BluetoothGattService RxService = mBluetoothGatt.getService(BluetoothTools.getUUID(BluetoothTools.UUID_SERVICE));
                if (RxService == null) {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE);
                    return;
                }
                BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(BluetoothTools.getUUID(BluetoothTools.UUID_CMD));
                if (TxChar == null) {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_LOSE);
                    return;
                }
                mBluetoothGatt.setCharacteristicNotification(TxChar, true);
                BluetoothGattDescriptor descriptor = TxChar.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
        }
    };
//==================================================================

    //public
    public boolean isConnectedTruDevices() {
        return isConnectedTruDevices;
    }

    /**
     * Lets an in-process client that binds to the service reach the service instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once no client remains bound; the GATT is closed and the reference dropped, so a
        // later connect has to build a new connection.
        close();
        mBluetoothGatt = null;
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Caches the manager once but fetches the adapter on every call; false means no manager or
     * adapter could be obtained.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Resets the per-attempt latches before validation, so even a rejected call re-arms them. With
     * no adapter it fetches one and still returns false, so the caller has to call again. true
     * only means the connection was started; the result arrives in onConnectionStateChange.
     */
    public boolean connect(final String address, int deviceType) {
        mDeviceType = deviceType;
        isSentNotification = false;
        isRewritten = false;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            mBluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG,"没有设备");
            return false;
        }
        // autoConnect is false in both branches; from Android M the LE transport is requested
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }

        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }
    /**
     * Starts discovery on the given GATT; the result reaches onServicesDiscovered.
     */
    public void disCoverServicesBle(BluetoothGatt gatt){
        gatt.discoverServices();
    }
    public void disconnect() {
        // Cleared first so the resulting disconnect event closes the GATT instead of starting a
        // rescan; without a GATT the call only refreshes the adapter reference.
        isNeedReScan = false;
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.error("PUBLIC_TEXT_DEVELOPER_SAM", "BluetoothLeService(disconnect<489>):" + "BluetoothAdapter not initialized");
            mBluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            return;
        }

        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT client but keeps the field; onUnbind nulls it afterwards.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
    }
    /**
     * Calls BluetoothGatt's hidden refresh method through reflection to drop cached services;
     * returns false when there is no GATT or the lookup or call throws.
     */
    public boolean refreshDeviceCache(){
        LogUtil.debug(TAG, "清除缓存");
        if(mBluetoothGatt != null) {
            try {
                // 通过反射调用隐藏的 refresh 方法
                Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                if(refresh != null) {
                    return (Boolean) refresh.invoke(mBluetoothGatt);
                }
            }
            catch(Exception e) {
                Log.i(TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }


    /**
     * Returns null until initialize has cached the manager; otherwise the devices connected under
     * the GATT_SERVER profile.
     */
    public List<BluetoothDevice> getConnectedDevices(){
        if(mBluetoothManager == null) {
            return null;
        }
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }
    /**
     * Only ever sets the flag to true, so it stays true across attempts until
     * setConnectedTruDevices clears it.
     */
    public void getDevices() {
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
            if (BluetoothTools.getInstance().isTrudianDevice(mBluetoothGatt.getDevice())) {
                isConnectedTruDevices = true;
            }
        }
    }

//==================================================================

    public void setInitScanData(boolean reScan){
        // isStart mirrors reScan, so setInitScanData(false) also makes the next connected event be
        // ignored.
        isNeedReScan = reScan;
        isStart = isNeedReScan;
    }

    public void setConnectedTruDevices(boolean isConnectedTruDevices) {
        this.isConnectedTruDevices = isConnectedTruDevices;
    }
}
