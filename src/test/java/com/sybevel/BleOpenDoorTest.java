/*
 * Drives bleOpenDoor with two listed MACs on a simulated phone. It checks the unlock packet, the
 * success and error answers given to JavaScript, the progress dialog and the location refusal.
 * Answers collect in order as "success ..." or "error ...", so one assertion covers both what was
 * answered and how often.
 */
package com.sybevel;

import static com.sybevel.AppStart.nativeJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ContextWrapper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** bleOpenDoor as JavaScript calls it: BleControl scans, connects and writes the unlock packet. */
@RunWith(RobolectricTestRunner.class)
public class BleOpenDoorTest {
    private final List<String> answers = new ArrayList<>();
    private final Callback success = args -> answers.add("success " + args[0]);
    private final Callback error = args -> answers.add("error " + args[0]);
    private AppStart.Host host;

    @Before
    public void start() {
        Device.bluetooth(true);
        host = AppStart.start();
    }

    private void unlock() {
        // The second MAC is lowercase while the doors in these tests advertise uppercase, so a
        // success also shows that matching ignores case.
        host.myModule().bleOpenDoor(JavaOnlyArray.of(nativeJs("mac", "AA:BB:CC:00:00:09"), nativeJs("mac", "aa:bb:cc:00:00:02")), success, error);
    }

    @Test
    public void unlocksTheListedDoorInRange() {
        BluetoothDevice door = Device.door("AA:BB:CC:00:00:02", "door 2");
        unlock();
        BluetoothGatt gatt = Device.answer(door);
        // The written bytes are the five-byte unlock packet 01 00 96 64 64, that is build 150,
        // unit 100 and room 100.
        assertArrayEquals(new byte[]{1, 0, (byte) 150, 100, 100}, shadowOf(gatt).getLatestWrittenBytes());
        Device.idleUntil(() -> !answers.isEmpty());
        assertEquals(List.of("success 开锁成功"), answers);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private Dialog progressDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Takes the most recently shown ProgressDialog, skipping any other dialogs shown in
        // between.
        return shown.stream().filter(dialog -> dialog instanceof ProgressDialog).reduce((first, last) -> last).get();
    }

    @Test
    public void aRecreatedActivityShowsItsOwnProgressDialog() {
        BluetoothDevice door = Device.door("AA:BB:CC:00:00:02", "door 2");
        unlock();
        Device.answer(door);
        Device.idleUntil(() -> !answers.isEmpty());
        // A second activity becomes the React context's current one; the next attempt must build
        // its progress dialog on it, not on the first activity.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.reactContext.onHostResume(recreated);
        unlock();
        Device.idleUntil(() -> progressDialog().isShowing());
        assertSame(recreated, ((ContextWrapper) progressDialog().getContext()).getBaseContext());
    }

    @Test
    public void answersErrorWhenNoListedDoorIsFoundInTheScanPeriod() {
        unlock();
        Device.idleUntil(() -> !shadowOf(Device.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The scan period is tested at its edge: nothing is answered at 4900 ms, the error arrives
        // by 5000 ms, and the scan callback is then unregistered.
        Device.idleFor(4900);
        assertEquals(List.of(), answers);
        Device.idleFor(100);
        assertEquals(List.of("error 没有扫描到门禁"), answers);
        assertEquals(0, shadowOf(Device.adapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void deniedLocationAnswersError() {
        Device.denyLocationWhenAsked(this::unlock);
        assertEquals(List.of("error 请允许APP获取定位权限，否则无法使用蓝牙开门"), answers);
    }
}
