package com.sybevel.fandatalk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;

/**
 * Service that holds the linphone Core talking to the door station (the intercom). Started by
 * MainActivity.initOnCreate(); isReady() once the Core is created and started.
 */
public class TdSipManager extends Service {

    private static TdSipManager instance;
    private Core mCore;

    public static boolean isReady() {
        return instance != null;
    }

    public static TdSipManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCore = Factory.instance().createCore(null, null, this);
        mCore.start();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        mCore.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Core getLC() {
        return mCore;
    }

    /**
     * Replaces the registration: the account's credentials, identity sip:account@ip:port and
     * server sip:ip:port, registering.
     */
    public void registerSip(String ip, String account, String password, String port) {
        Factory factory = Factory.instance();
        mCore.clearAccounts();
        mCore.clearAllAuthInfo();
        mCore.addAuthInfo(factory.createAuthInfo(account, null, password, null, null, ip));
        AccountParams params = mCore.createAccountParams();
        params.setIdentityAddress(factory.createAddress("sip:" + account + "@" + ip + ":" + port));
        params.setServerAddress(factory.createAddress("sip:" + ip + ":" + port));
        params.setRegisterEnabled(true);
        Account sipAccount = mCore.createAccount(params);
        mCore.addAccount(sipAccount);
        mCore.setDefaultAccount(sipAccount);
    }

    /** Accepts the current incoming call, if there is one. */
    public void acceptSip() {
        Call call = mCore.getCurrentCall();
        if (call != null) {
            call.accept();
        }
    }
}
