package com.dradavio.namu.service;

/**
 * One call line of CallLineManager: the SDK session it carries and the state of that call.
 */
public class CallSession {
    public static final long NO_SESSION_ID = -1;

    public enum CallState { IDLE, INCOMING, TRYING, CONNECTED }

    public String calleeUri = "";
    public long sessionId = NO_SESSION_ID;
    public CallState state = CallState.IDLE;

    public boolean isTerminated() {
        return state == CallState.IDLE;
    }

    public void reset() {
        sessionId = NO_SESSION_ID;
        state = CallState.IDLE;
    }
}
