/*
 * Runs the SIP call service. Each start command takes the SDK from the application object and
 * passes it a push token when the intent carries one. The first start also creates the call
 * manager, makes this service the event listener and registers the stored account. Registration
 * results set the logged-in flag in AccountPrefs. Invite events claim a CallLineManager line and
 * record the call in VarcallPrefs, and a closed invite finishes the screen held in callActivity
 * and clears that state. The static sipSdk doubles as the "already set up" marker, so setting it
 * back to null makes the next start register again.
 */
package com.dradavio.namu.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CallLineManager;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.portsip.PortSipSdk;

/**
 * The call service: registers the SIP account with the SDK that ApplicationClass creates and
 * turns the SDK's call events into call state, call screens and history rows.
 */
public class AppService extends Service implements PortSipSdk.EventListener {
    /**
     * Null until the first start command; once set, later starts skip the setup block. Credentials
     * are read only at that moment, so a changed account takes effect only after this is nulled.
     */
    public static PortSipSdk sipSdk;
    /**
     * The intent of the latest start command; it can be null when the system recreates the sticky
     * service.
     */
    public static Intent serviceIntent;
    /**
     * The call screen that onInviteClosed finishes and then clears.
     */
    public static Activity callActivity;

    CommonUtils commonUtils = new CommonUtils();
    AccountPrefs accountPrefs = new AccountPrefs();
    VarcallPrefs varcallPrefs = new VarcallPrefs();
    CallLineManager lineManager = CallLineManager.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceIntent = intent;
        PortSipSdk sdk = ((ApplicationClass) getApplicationContext()).sipSdk;
        // Only an intent with this action counts as a new token; a null intent from a sticky
        // restart never does.
        boolean newToken = intent != null && "PortSip.AndroidSample.Test.PushToken".equals(intent.getAction());
        if (newToken)
            sdk.setPushToken(intent.getStringExtra("token"));
        // FirebaseInstanceIDService starts it with startForegroundService from API 26.
        if (newToken && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(9, RestartService.foregroundNotification(this));
        // The listener is set before registerServer so that onRegisterSuccess or onRegisterFailure
        // reach this service.
        if (sipSdk == null) {
            sipSdk = sdk;
            sipSdk.CreateCallManager(this);
            sipSdk.setEventListener(this);
            sipSdk.setUser(accountPrefs.getUsername(this), accountPrefs.getPassword(this), accountPrefs.getSipServer(this));
            sipSdk.registerServer();
        } else if (newToken) {
            // Already set up: register again so that the server learns the new push token.
            sipSdk.registerServer();
        }
        // The system restarts the service after killing it, with a null intent, which the checks
        // above handle.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        lineManager.releaseAllLines();
        super.onDestroy();
    }

    @Override
    public void onRegisterSuccess() {
        commonUtils.logDebug("AppService.java", "registered");
        accountPrefs.setLoggedIn(this, true);
    }

    @Override
    public void onRegisterFailure(int code) {
        commonUtils.logDebug("AppService.java", "register failed " + code);
        accountPrefs.setLoggedIn(this, false);
    }

    @Override
    public void onInviteIncoming(long sessionId, String caller) {
        // This must run before setCalling(true) below, because takeLine reads that flag to decide
        // whether leftover lines are released.
        takeLine(sessionId, CallSession.CallState.INCOMING);
        varcallPrefs.setSessionId(this, sessionId);
        varcallPrefs.setDest(this, caller);
        varcallPrefs.setCallConnected(this, false);
        varcallPrefs.setCalling(this, true);
        // NEW_TASK is required when an activity is started from a service context.
        startActivity(new Intent(this, CallIncoming.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onInviteTrying(long sessionId, String callee) {
        takeLine(sessionId, CallSession.CallState.TRYING);
    }

    @Override
    public void onInviteConnected(long sessionId) {
        CallSession line = lineManager.findLineBySession(sessionId);
        // The line is null when no free line was found at invite time; the connected flag is still
        // stored.
        if (line != null) line.state = CallSession.CallState.CONNECTED;
        varcallPrefs.setCallConnected(this, true);
    }

    @Override
    public void onInviteClosed(long sessionId) {
        CallSession line = lineManager.findLineBySession(sessionId);
        // Reads the static field once, so the null check and finish() work on the same screen.
        Activity screen = callActivity;
        if (screen != null) {
            // A line still INCOMING means the caller hung up before the call was answered, so a
            // missed ("m") row is written. This happens only while a screen is open.
            if (line != null && line.state == CallSession.CallState.INCOMING)
                commonUtils.saveCallLog(screen, "m", varcallPrefs.getDest(this));
            screen.finish();
        }
        callActivity = null;
        varcallPrefs.clearCallState(this);
        // Puts the line back to IDLE with no session, so it can be claimed again.
        if (line != null) line.reset();
    }

    // The app carries one call at a time: with no call in progress, no line is still in use.
    private void takeLine(long sessionId, CallSession.CallState state) {
        // A leftover line from an ended call would otherwise stay taken.
        if (!varcallPrefs.isCalling(this)) lineManager.releaseAllLines();
        CallSession line = lineManager.findFreeLine();
        // With no free line, the session is not tracked on any line.
        if (line == null) return;
        line.sessionId = sessionId;
        line.state = state;
    }
}
