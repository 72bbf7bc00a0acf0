/*
 * Keeps accounts, credentials and one current call in memory; start and stop only flip a flag,
 * where linphone's Core starts and stops its SIP engine and network traffic.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the linphone SDK's Core: it keeps the accounts, credentials and calls it is given
 * and opens no connection. {@link #receiveCall} plays the door station calling in.
 */
public class Core {
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private Account defaultAccount;
    private Call currentCall;
    private Object nativeVideoWindow;
    private boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        if (currentCall != null) currentCall.terminate();
    }

    public boolean isStarted() {
        return started;
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }

    public void clearAccounts() {
        accounts.clear();
        defaultAccount = null;
    }

    public Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public void setNativeVideoWindowId(Object window) {
        nativeVideoWindow = window;
    }

    public Object getNativeVideoWindowId() {
        return nativeVideoWindow;
    }

    /** The door station's part: an incoming call, with or without video. */
    public Call receiveCall(boolean video) {
        currentCall = new Call(this, new CallParams(video));
        return currentCall;
    }

    void callEnded(Call call) {
        if (currentCall == call) currentCall = null;
    }
}
