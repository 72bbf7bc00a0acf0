/*
 * Unlocks a door unit over Bluetooth LE. unlock starts a scan and a timer, and the first scan
 * result whose address matches a listed MAC stops the scan and opens a GATT connection.
 * Connection, service discovery and the packet write then chain through the GATT callbacks. A
 * successful write and the timer both end in finish, which gives a single answer on the main
 * thread. start must come before unlock, because unlock uses the scanner that start stores.
 */
package com.sybevel.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;

/**
 * BleApi on the Android Bluetooth LE API: scan, connect to the first listed door found, write the
 * unlock packet to fff6 of service fff0, report 0; or report -1 when the scan period runs out.
 */
public class BleControl implements BleApi {

    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private BluetoothLeScanner scanner;
    private List<BleDevice> devices;
    private BleDevice target;
    private BluetoothGatt gatt;
    /**
     * Set once the callback has had its answer; any later success or timeout is then dropped.
     */
    private boolean finished;

    public BleControl(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void start(Activity activity) {
        this.activity = activity;
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    public void unlock(List<BleDevice> devices) {
        this.devices = devices;
        scanner.startScan(scanCallback);
        // If nothing is written by then, timeout reports -1. This is also the answer when a door
        // connects but lacks the service or characteristic, or the write fails, because those
        // paths return without finishing.
        mainHandler.postDelayed(timeout, BluetoothTools.SCAN_PERIOD);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Results that arrive after the first match, before stopScan takes effect, are ignored
            // so only one connection is made.
            if (target != null) return;
            for (BleDevice bleDevice : devices) {
                // MACs are compared ignoring case, so a listed aa:bb:cc:00:00:02 matches an
                // advertised AA:BB:CC:00:00:02.
                if (device.getAddress().equalsIgnoreCase(bleDevice.mac)) {
                    target = bleDevice;
                    scanner.stopScan(this);
                    gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    return;
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BluetoothTools.getUUID(BluetoothTools.UUID_SERVICE));
            if (service == null) return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothTools.getUUID(BluetoothTools.UUID_CMD));
            if (characteristic == null) return;
            characteristic.setValue(packet(target));
            gatt.writeCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            // GATT callbacks arrive off the main thread; posting keeps finish, its flag and the
            // timer removal on the same thread as the timeout.
            mainHandler.post(() -> finish(0));
        }
    };

    private final Runnable timeout = () -> {
        scanner.stopScan(scanCallback);
        finish(-1);
    };

    /** The unlock packet laid out in BleApi's comment. */
    static byte[] packet(BleDevice device) {
        // The building takes two bytes, high byte first, and unit and room one byte each, so
        // values above the range wrap: build 150 gives 00 96, build 300 gives 01 2C.
        return new byte[]{0x01, (byte) (device.build >> 8), (byte) device.build, (byte) device.unit, (byte) device.room};
    }

    /** Reports once, on the main thread, and closes the connection. */
    private void finish(int code) {
        if (finished) return;
        finished = true;
        // Removing the timer prevents a late -1 after a 0 has been reported.
        mainHandler.removeCallbacks(timeout);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        callback.onResult(code);
    }
}
