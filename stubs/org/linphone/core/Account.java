package org.linphone.core;

/** Stand-in for a linphone account: its parameters as given. */
public class Account {
    private final AccountParams params;

    Account(AccountParams params) {
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }
}
