// Stand-in for the SIP SDK (a telephony engine and audio device, not rebuilt here). It keeps the
// registration and the sessions the app asks for, answers with success codes and session ids and
// reports events to the listener; it places no real call and plays no audio. The remote* methods
// are the far end's part (an incoming call, an answer, a hang-up), for the host or a test to call.
package com.portsip;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each session as an id mapped to a state word: call adds "trying" and incoming calls from
 * remoteIncoming add "incoming", and answerCall or remoteAnswer turn only those states into
 * "connected". Ids come from a static counter, so they are shared by every instance. hangUp and
 * rejectCall only drop the session and fire no event; only remoteHangUp reports onInviteClosed.
 * sendDtmf only records the digit, for getDtmfSent to read back.
 */
public class PortSipSdk {
    public interface EventListener {
        void onRegisterSuccess();
        void onRegisterFailure(int code);
        void onInviteIncoming(long sessionId, String caller);
        void onInviteTrying(long sessionId, String callee);
        void onInviteConnected(long sessionId);
        void onInviteClosed(long sessionId);
    }

    public static final int ERROR_NOT_READY = -60001;
    public static final int ERROR_NO_SESSION = -60002;

    private static long nextSessionId = 1;

    private EventListener listener;
    private boolean managerCreated;
    private boolean registered;
    private String userName = "", password = "", sipServer = "", pushToken = "";
    private final Map<Long, String> sessions = new HashMap<Long, String>();
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private final StringBuilder dtmfSent = new StringBuilder();
    private String lastCallee = "";

    public int CreateCallManager(Context context) {
        managerCreated = true;
        return 0;
    }

    public void DeleteCallManager() {
        managerCreated = false;
        registered = false;
        sessions.clear();
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public int setUser(String userName, String password, String sipServer) {
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
        this.sipServer = sipServer == null ? "" : sipServer;
        return 0;
    }

    public void setPushToken(String token) {
        pushToken = token == null ? "" : token;
    }

    public int registerServer() {
        registered = managerCreated && userName.length() > 0 && password.length() > 0 && sipServer.length() > 0;
        if (listener != null) {
            if (registered) listener.onRegisterSuccess();
            else listener.onRegisterFailure(ERROR_NOT_READY);
        }
        return registered ? 0 : ERROR_NOT_READY;
    }

    public void unRegisterServer() {
        registered = false;
    }

    public long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!registered) return ERROR_NOT_READY;
        long id = nextSessionId++;
        sessions.put(id, "trying");
        lastCallee = callee;
        if (listener != null) listener.onInviteTrying(id, callee);
        return id;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        if (!"incoming".equals(sessions.get(sessionId))) return ERROR_NO_SESSION;
        sessions.put(sessionId, "connected");
        if (listener != null) listener.onInviteConnected(sessionId);
        return 0;
    }

    public int rejectCall(long sessionId, int code) {
        return sessions.remove(sessionId) == null ? ERROR_NO_SESSION : 0;
    }

    public int hangUp(long sessionId) {
        return sessions.remove(sessionId) == null ? ERROR_NO_SESSION : 0;
    }

    public int sendDtmf(long sessionId, int mode, int code, int duration, boolean playTone) {
        if (!sessions.containsKey(sessionId)) return ERROR_NO_SESSION;
        dtmfSent.append("0123456789*#".charAt(code));
        return 0;
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        audioDevice = device;
        return 0;
    }

    public int setChannelOutputVolumeScaling(long sessionId, int scaling) {
        return 0;
    }

    public int stopRecord(long sessionId) {
        return 0;
    }

    public boolean isRegistered() { return registered; }
    public String getUserName() { return userName; }
    public String getPushToken() { return pushToken; }
    public String getLastCallee() { return lastCallee; }
    public String getDtmfSent() { return dtmfSent.toString(); }
    public PortSipEnumDefine.AudioDevice getAudioDevice() { return audioDevice; }
    public boolean isSessionActive(long sessionId) { return sessions.containsKey(sessionId); }

    public long remoteIncoming(String caller) {
        if (!registered) return ERROR_NOT_READY;
        long id = nextSessionId++;
        sessions.put(id, "incoming");
        if (listener != null) listener.onInviteIncoming(id, caller);
        return id;
    }

    public void remoteAnswer(long sessionId) {
        if (!"trying".equals(sessions.get(sessionId))) return;
        sessions.put(sessionId, "connected");
        if (listener != null) listener.onInviteConnected(sessionId);
    }

    public void remoteHangUp(long sessionId) {
        if (sessions.remove(sessionId) != null && listener != null) listener.onInviteClosed(sessionId);
    }
}
