package org.linphone.core;

import android.content.Context;

/**
 * Stand-in for the linphone SDK's factory (the SIP/VoIP engine that talks to the door station is
 * not served by any registry). It makes the stand-in {@link Core} and its value objects; nothing
 * here touches the network.
 */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        return new AuthInfo(username, password, domain);
    }

    public Address createAddress(String address) {
        return new Address(address);
    }
}
