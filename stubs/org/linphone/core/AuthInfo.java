package org.linphone.core;

/** Stand-in for linphone's credentials of one SIP account. */
public class AuthInfo {
    private final String username;
    private final String password;
    private final String domain;

    /**
     * Fields are fixed at creation here; linphone's AuthInfo has setters for them.
     */
    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
