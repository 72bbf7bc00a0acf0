package com.dnake.v700;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for the Dnake intercom engine's talk class (a device SDK that no registry serves).
 * setConfig reads the sip.* preferences the app stores and keeps them as the engine's
 * configuration; it opens no connection.
 */
public class talk {
    public static String user;
    public static String password;
    public static String devices;
    public static String proxy;

    public static void setConfig(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        user = pref.getString("sip.user", null);
        password = pref.getString("sip.password", null);
        devices = pref.getString("sip.devices", null);
        proxy = pref.getString("sip.proxy.ip", null);
    }
}
