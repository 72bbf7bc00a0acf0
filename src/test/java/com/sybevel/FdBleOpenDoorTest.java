/*
 * Drives fdBleOpenDoor, which opens doors through the Trudian library, against one simulated door
 * unit named TRD_AB12. Each test lists doors by name suffix and hex code. It then checks what is
 * written to the door and which answers JavaScript receives, in order. The cases cover no
 * Bluetooth support, Bluetooth switched off, a declined or accepted request to switch it on, a
 * unit still connected from an earlier call, and refused location.
 */
package com.sybevel;

import static com.sybevel.AppStart.nativeJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tru.cn.com.trudianlibrary.R;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.IBLEOpenDoorMsgBack;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.TrudianEG;
import tru.cn.com.trudianlibrary.bluetooth.model.bean.other.OutDoorOpenRecordTable;

/** fdBleOpenDoor as JavaScript calls it: TrudianEG → BluetoothTools → BluetoothLeService → the door. */
@RunWith(RobolectricTestRunner.class)
public class FdBleOpenDoorTest {
    private final List<String> answers = new ArrayList<>();
    private final Callback success = args -> answers.add("success " + args[0]);
    private final Callback error = args -> answers.add("error " + args[0]);
    private AppStart.Host host;
    private BluetoothDevice door;

    @Before
    public void start() {
        Device.bluetooth(true);
        host = AppStart.start();
        // The name ends in the listed AB12, so this is the listed door whose code is 0102a0.
        door = Device.door("AA:BB:CC:00:00:01", "TRD_AB12");
    }

    private void openDoors() {
        // CD34 is listed but never present, so the door in range is found by its name, not by its
        // position in the list.
        host.myModule().fdBleOpenDoor(JavaOnlyArray.of(nativeJs("name", "CD34", "code", "ffff"), nativeJs("name", "AB12", "code", "0102a0")), success, error);
    }

    private void opens() {
        // The listed code "0102a0" is expected on the wire as the bytes 01 02 a0.
        opens(new byte[]{1, 2, (byte) 0xa0});
    }

    /** The door is found, gets {@code code} written and replies "9000"; waits for the next answer. */
    private void opens(byte[] code) {
        // Counting the answers first lets opens be called more than once in a test and wait only
        // for the new answer.
        int answered = answers.size();
        BluetoothGatt gatt = Device.answer(door);
        assertArrayEquals(code, shadowOf(gatt).getLatestWrittenBytes());
        // 90 00 is the door's reply for a successful open.
        Device.reply(gatt, (byte) 0x90, (byte) 0);
        Device.idleUntil(() -> answers.size() > answered);
    }

    @Test
    public void writesTheListedDoorsCodeAndAnswersSuccess() {
        openDoors();
        opens();
        assertEquals(List.of("success 开门成功"), answers);
    }

    @Test
    public void aDoorWhoseNameIsOnlyPartOfAListedOneIsPassedOver() {
        BluetoothDevice other = Device.door("AA:BB:CC:00:00:03", "TRD_AB1");
        openDoors();
        Device.advertise(other);
        // TRD_AB1 ends with only part of AB12, so the attempt must not connect to it and keeps
        // scanning until the right door appears.
        assertEquals(List.of(), shadowOf(other).getBluetoothGatts());
        opens();
        assertEquals(List.of("success 开门成功"), answers);
    }

    @Test
    public void aPhoneWithoutBluetoothIsToldItCannotOpenDoors() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Started again after Bluetooth support is withdrawn, so the app starts up on a phone
        // without it.
        host = AppStart.start();
        openDoors();
        Device.idleUntil(() -> ShadowToast.showedToast("当前设备不支持蓝牙开门"));
    }

    @Test
    public void answersErrorWhenNoDoorIsListedOrNoneIsInRange() {
        // An empty list is answered with an error without any door coming into range.
        host.myModule().fdBleOpenDoor(JavaOnlyArray.of(), success, error);
        Device.idleUntil(() -> !answers.isEmpty());
        assertEquals(List.of("error 没有可以看门的设备"), answers);

        openDoors();
        Device.idleUntil(() -> !shadowOf(Device.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // After 7500 ms with the door never advertising, the timeout error follows the first
        // error, and each call is answered only once.
        Device.idleFor(7500);
        assertEquals(List.of("error 没有可以看门的设备", "error 开门超时"), answers);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndResumesTheSameAttempt() {
        Device.bluetooth(false);
        openDoors();
        // With Bluetooth off, the attempt asks the activity to start the system's enable request
        // for a result.
        Device.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        Device.bluetooth(true);
        // RESULT_OK reaches the library through MainActivity.onActivityResult, and the same
        // attempt carries on to the door without being called again.
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, null);
        opens();
        assertEquals(List.of("success 开门成功"), answers);
    }

    @Test
    public void aDeclinedRestartDoesNotBlockLaterAttemptsAndAResumedOneStillTimesOut() {
        openDoors();
        opens();
        Device.bluetooth(false);
        openDoors();
        Device.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        // Declining gives no answer that is checked here; what matters is that the next call still
        // starts a new request.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        openDoors(); // not ignored
        Device.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        Device.bluetooth(true);
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Device.idleUntil(() -> !shadowOf(Device.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // With no door advertising, the resumed attempt still times out with an error.
        Device.idleFor(7500);
        assertEquals(List.of("success 开门成功", "error 开门超时"), answers);
    }

    /** Answers like React Native's callbacks, which throw when invoked a second time. */
    private Callback once(String answer) {
        boolean[] invoked = {false};
        return args -> {
            if (invoked[0]) throw new RuntimeException("Illegal callback invocation from native module");
            invoked[0] = true;
            answers.add(answer + " " + args[0]);
        };
    }

    @Test
    public void aStillConnectedDoorUnitRestartsBluetoothAndTheResumedAttemptAnswersTheCurrentCall() {
        host.myModule().fdBleOpenDoor(JavaOnlyArray.of(nativeJs("name", "AB12", "code", "0102a0")), once("first success"), once("first error"));
        opens();
        // Registers the door as still connected to the phone, which makes the next attempt ask to
        // switch Bluetooth back on.
        shadowOf(Device.app().getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, door);
        host.myModule().fdBleOpenDoor(JavaOnlyArray.of(nativeJs("name", "CD34", "code", "ffff"), nativeJs("name", "AB12", "code", "112233")), once("success"), once("error"));
        Device.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        Device.bluetooth(true);
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The resumed attempt writes the second call's code 11 22 33, not the first call's 01 02
        // a0.
        opens(new byte[]{0x11, 0x22, 0x33});
        // The 7500 ms wait gives any late second answer to either call time to appear; once would
        // throw on it, and the list would grow.
        Device.idleFor(7500);
        assertEquals(List.of("first success 开门成功", "success 开门成功"), answers);
    }

    @Test
    public void deniedLocationAnswersError() {
        Device.denyLocationWhenAsked(this::openDoors);
        // The module's own location request, made through AndPermission, is refused and answered
        // with this error.
        assertEquals(List.of("error 蓝牙开门需要获取权限"), answers);
    }

    @Test
    public void theLibrarysDeniedLocationRequestShowsTheSettingsDialogAndFails() {
        shadowOf(Device.app()).denyPermissions(Device.LOCATION);
        List<String> failures = new ArrayList<>();
        TrudianEG.getInstance().openDoorWithBle(host.activity, new IBLEOpenDoorMsgBack() {
            public void success(OutDoorOpenRecordTable record, String msg) {}
            public void failure(String msg, int code, Set<String> doors) { failures.add(code + " " + msg); }
            public void exception(String msg) {}
            public void start() {}
            public void end() {}
        });
        Device.idleUntil(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        // Fed back with request code 1 through MainActivity, which forwards it to BluetoothTools
        // because the library is initialised by then.
        host.activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        Device.idleUntil(() -> !failures.isEmpty());
        // The library reports failure code 8 with its own message and leaves a dialog whose title
        // view reads trudian_live.
        assertEquals(List.of("8 没有定位权限"), failures);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_tv));
        assertEquals("trudian_live", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tv)).getText().toString());
    }
}
