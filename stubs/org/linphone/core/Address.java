package org.linphone.core;

/** Stand-in for a linphone SIP address, kept as the text it was made from. */
public class Address {
    private final String address;

    Address(String address) {
        this.address = address;
    }

    public String asStringUriOnly() {
        return address;
    }
}
