/*
 * Simulates the phone for the Bluetooth tests. It switches Bluetooth and location, creates door
 * units that expose service fff0 with characteristic fff6 once connected, plays their advertising,
 * connection and replies, and acts out the user refusing location. The idle helpers drive
 * Robolectric's main looper, where the code under test posts its results. A test therefore calls
 * advertise or answer after starting an attempt, then idles until the answer arrives.
 */
package com.sybevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;

/** The phone under Robolectric: Bluetooth, door units advertising fff0/fff6, the user's answers. */
final class Device {
    /**
     * Both location permissions, which these tests grant or deny together.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        return app().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Bluetooth LE present and on or off, location granted. */
    static void bluetooth(boolean on) {
        // The BLE feature is always declared; only the adapter's on or off state changes with the
        // argument.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(on);
        shadowOf(app()).grantPermissions(LOCATION);
    }

    /** A door unit named {@code name}; on connection it offers service fff0 with fff6. */
    static BluetoothDevice door(String mac, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The interceptor runs for each connection made to this device, so every connection gets
        // its own fff0 service. The 2902 descriptor lets code that enables notifications on fff6
        // find it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BluetoothTools.getUUID("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic cmd = new BluetoothGattCharacteristic(BluetoothTools.getUUID("fff6"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            cmd.addDescriptor(new BluetoothGattDescriptor(BluetoothTools.getUUID("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(cmd);
            shadowOf(gatt).addDiscoverableService(service);
        });
        return device;
    }

    /** Waits for the scan and lets {@code door} advertise. */
    static void advertise(BluetoothDevice door) {
        idleUntil(() -> !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Iterates over a copy because a callback may stop the scan, removing itself from the
        // scanner's list while the loop runs.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(door, null, -50, 0));
        }
    }

    /** Lets {@code door} advertise, connects it, and returns its connection once written to. */
    static BluetoothGatt answer(BluetoothDevice door) {
        advertise(door);
        List<BluetoothGatt> gatts = shadowOf(door).getBluetoothGatts();
        // The last connection is the one just opened, since earlier attempts against the same door
        // leave theirs in the list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Reporting the connection triggers discovery and the write in the code under test; the
        // wait then returns once bytes have been written.
        shadowOf(gatt).notifyConnection(door.getAddress());
        idleUntil(() -> shadowOf(gatt).getLatestWrittenBytes() != null);
        return gatt;
    }

    /** The door's notification on fff6, e.g. "9000" when it opened. */
    static void reply(BluetoothGatt gatt, byte... value) {
        BluetoothGattCharacteristic cmd = gatt.getService(BluetoothTools.getUUID("fff0")).getCharacteristic(BluetoothTools.getUUID("fff6"));
        cmd.setValue(value);
        // Delivered straight to the registered GATT callback as the door's notification; the main
        // looper then runs whatever that callback posted.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, cmd);
        idle();
    }

    /**
     * The user denies location when AndPermission asks: Android's part is its BridgeService bound
     * and its BridgeActivity started, the user's part the denied result.
     */
    static void denyLocationWhenAsked(Runnable ask) {
        shadowOf(app()).denyPermissions(LOCATION);
        BridgeService service = Robolectric.buildService(BridgeService.class).create().get();
        // AndPermission reaches its BridgeService by binding, and Robolectric answers the bind
        // only for components registered here.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BridgeService.class), service.onBind(null));
        ask.run();
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && BridgeActivity.class.getName().equals(started[0].getComponent().getClassName()));
        Activity bridge = Robolectric.buildActivity(BridgeActivity.class, started[0]).setup().get();
        // Every permission the bridge asked for is refused, using the bridge's own request code.
        String[] asked = shadowOf(bridge).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        bridge.onRequestPermissionsResult(shadowOf(bridge).getLastRequestedPermission().requestCode, asked, denied);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until {@code done}, while work on other threads posts back to it. */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // About 1000 rounds of 10 ms, roughly ten seconds, before the test fails instead of
            // hanging.
            if (i == 1000) throw new AssertionError("timed out");
            idle();
            try {
                // Sleeping gives background threads, such as the library's Bluetooth pool, time to
                // post to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
