package com.sybevel.ble;

import android.app.Activity;

import java.util.List;

/**
 * Opens a door unit over Bluetooth LE by its MAC address.
 * <p>
 * The unlock packet written to characteristic fff6 of service fff0 is 5 bytes:
 * byte 0 is the unlock command 0x01, bytes 1-2 the building number (big-endian), byte 3 the unit
 * and byte 4 the room; e.g. build 150, unit 100, room 100 gives 01 00 96 64 64.
 */
public interface BleApi {

    /** Keeps the activity and gets the adapter's scanner; call before unlock. */
    void start(Activity activity);

    /** Scans for the listed doors and unlocks the first one found; the result goes to the callback. */
    void unlock(List<BleDevice> devices);

    /** Result of one unlock: 0 opened, -1 no listed door found and unlocked within the scan period. */
    interface Callback {
        void onResult(int code);
    }

    class BleDevice {
        public String mac;
        public int build;
        public int unit;
        public int room;
    }
}
