package org.linphone.core;

/** Stand-in for linphone's call parameters: only whether video is on. */
public class CallParams {
    private final boolean videoEnabled;

    CallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }
}
