package org.linphone.core;

/** Stand-in for a linphone call: its state moves from IncomingReceived to StreamsRunning to End. */
public class Call {
    public enum State { IncomingReceived, StreamsRunning, End }

    private final Core core;
    private final CallParams remoteParams;
    private State state = State.IncomingReceived;

    Call(Core core, CallParams remoteParams) {
        this.core = core;
        this.remoteParams = remoteParams;
    }

    /**
     * Jumps straight to StreamsRunning; linphone's accept passes through Connected as the core
     * iterates.
     */
    public int accept() {
        if (state != State.IncomingReceived) return -1;
        state = State.StreamsRunning;
        return 0;
    }

    public int terminate() {
        if (state == State.End) return -1;
        state = State.End;
        core.callEnded(this);
        return 0;
    }

    public State getState() {
        return state;
    }

    public CallParams getRemoteParams() {
        return remoteParams;
    }
}
