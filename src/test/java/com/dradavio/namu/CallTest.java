/*
 * Drives whole call flows through the call service and the call screens, with the SDK in
 * AppService.sipSdk exposing what was dialled, sent and answered. It covers registration with the
 * stored account and push tokens. It also covers outgoing calls from the keypad or placeCall, with
 * DTMF, speaker, Bluetooth and hang-up on the call screen. Further cases are callback dialling
 * through access numbers, and incoming calls that are answered, rejected or hung up by the caller.
 * The history rows each flow writes ("s", "r", "j", "m") and the call clock's rollover are checked
 * as well.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.TextView;

import com.dradavio.namu.func.RingtonePlayer;

import com.dradavio.namu.service.AppService;
import com.dradavio.namu.service.CallIncoming;
import com.dradavio.namu.service.CallRecv;
import com.dradavio.namu.service.Calling;
import com.dradavio.namu.storage.VarcallPrefs;
import com.portsip.PortSipEnumDefine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class CallTest extends AppTestBase {
    /**
     * Reads and seeds the call state that AppService and the call screens share.
     */
    final VarcallPrefs call = new VarcallPrefs();
    /**
     * Kept so incomingCallRejectedSendsBusy can pause the ringing screen after reject.
     */
    ActivityController<CallIncoming> ringing;

    AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void registrationFollowsTheStoredAccount() {
        signIn("1001");
        startCallService();
        assertTrue(prefs.isLoggedIn(app));
        // Clearing the static SDK forces the next start to set up again with the now-empty
        // password, which must end in a failed registration.
        AppService.sipSdk = null;
        prefs.setPassword(app, "");
        startCallService();
        assertFalse(prefs.isLoggedIn(app));
    }

    @Test
    public void pushTokenGoesToTheRegistration() {
        signIn("1001");
        startCallService();
        // A second start with startId 2. With the SDK already set, only the token is passed on and
        // the account is registered again.
        Robolectric.buildService(AppService.class, new Intent(app, AppService.class)
                .setAction("PortSip.AndroidSample.Test.PushToken").putExtra("token", "tok123")).create().startCommand(0, 2);
        assertEquals("tok123", AppService.sipSdk.getPushToken());
    }

    @Test
    public void dialledNumberIsCalledAndTheClockRunsAfterTheAnswer() throws Exception {
        signIn("1001");
        startCallService();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Keys 01055550000 on the dial pad.
        for (int id : new int[]{R.id.btn_pad_0, R.id.btn_pad_1, R.id.btn_pad_0, R.id.btn_pad_5, R.id.btn_pad_5, R.id.btn_pad_5,
                R.id.btn_pad_5, R.id.btn_pad_0, R.id.btn_pad_0, R.id.btn_pad_0, R.id.btn_pad_0}) {
            main.findViewById(id).performClick();
        }
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && Calling.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        // Expects the account number as a prefix and the number in 82 form. For example,
        // 01055550000 drops its leading 0 and becomes 821055550000.
        assertEquals("1001" + "821055550000", AppService.sipSdk.getLastCallee());
        // The newest history row must be a sent call.
        assertTrue(historyKinds().startsWith("s"));

        Calling calling = Robolectric.buildActivity(Calling.class).setup().get();
        assertEquals("01055550000", ((TextView) calling.findViewById(R.id.tv_dest)).getText().toString());
        // A remote answer leads to onInviteConnected; the screen's clock must then count up to 02
        // seconds.
        AppService.sipSdk.remoteAnswer(call.getSessionId(app));
        waitFor(() -> ((TextView) calling.findViewById(R.id.tv_time_sec)).getText().toString().equals("02"));
    }

    @Test
    public void callScreenSendsDtmfSwitchesSpeakerAndHangsUp() throws Exception {
        signIn("1001");
        startCallService();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Places the call directly, so the test starts on the call screen without the keypad.
        app.placeCall(main, "821055550000");
        long session = call.getSessionId(app);
        ActivityController<Calling> screen = Robolectric.buildActivity(Calling.class).setup();
        Calling calling = screen.get();
        calling.findViewById(R.id.btn_keypad).performClick();
        calling.findViewById(R.id.btn_pad_1).performClick();
        calling.findViewById(R.id.btn_pad_hash).performClick();
        // The keypad digits must reach the SDK as DTMF in order.
        assertEquals("1#", AppService.sipSdk.getDtmfSent());
        calling.findViewById(R.id.btn_speaker).performClick();
        assertEquals(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE, AppService.sipSdk.getAudioDevice());
        // Whatever the adapter's state, the headset button must flip it.
        boolean bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled();
        calling.findViewById(R.id.btn_headset).performClick();
        assertEquals(!bluetooth, android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        // A near proximity reading (0) must not stop the speaker button from switching to
        // speakerphone; 5 then reads as far.
        calling.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY)).setValues(new float[]{0f}).build());
        calling.findViewById(R.id.btn_speaker).performClick();
        assertEquals(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE, AppService.sipSdk.getAudioDevice());
        calling.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY)).setValues(new float[]{5f}).build());
        calling.findViewById(R.id.btn_call_end).performClick();
        // Hang-up must end the SDK session and clear the calling flag before the screen finishes.
        assertFalse(AppService.sipSdk.isSessionActive(session));
        assertFalse(call.isCalling(app));
        waitFor(calling::isFinishing);
        screen.pause().stop().destroy();
        // Destroying the screen must give up audio focus.
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusListener());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Waits past the blink interval so that a re-posted blink message would show up.
        Thread.sleep(800);
        assertFalse(((Handler) ReflectionHelpers.getField(calling, "blinkHandler")).hasMessages(0));
    }

    @Test
    public void callScreensOpenOnAPhoneWithoutBluetooth() {
        // Passes if both headset buttons work on a phone without Bluetooth and nothing throws.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        call.setCallConnected(app, true);
        Calling calling = Robolectric.buildActivity(Calling.class).setup().get();
        calling.findViewById(R.id.btn_headset).performClick();
        CallRecv recv = Robolectric.buildActivity(CallRecv.class).setup().get();
        recv.findViewById(R.id.btn_headset).performClick();
    }

    @Test
    public void callWithoutCallerIdIsRefused() {
        signIn("1002");
        startCallService();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        app.placeCall(main, "821055550000");
        // The server data for account 1002 makes placeCall refuse: nothing is dialled and a dialog
        // is shown.
        assertEquals("", AppService.sipSdk.getLastCallee());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void callbackTypesAskTheServerThenDialTheAccessNumber() throws Exception {
        signIn("1001");
        // Seeds the access list in the "country;number|" form the sync takes.
        new com.dradavio.namu.storage.AccessListDb().syncAccessList(
                Robolectric.buildActivity(Main.class).get(), "GB;0030012345|KR;0264001234|");
        // Type 2 must ask the server for a callback for 1001 and then dial the GB entry's number.
        call.setCallType(app, 2);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        app.placeCall(main, "821055550000");
        waitFor(() -> server.log.stream().anyMatch(l -> l.contains("callback for 1001")));
        waitFor(() -> {
            Intent dial = shadowOf(app).peekNextStartedActivity();
            return dial != null && "tel:0030012345".equals(String.valueOf(dial.getData()));
        });
        // Type 3 dials the stored access number directly.
        call.setCallType(app, 3);
        call.setAccessNo(app, "0264001234");
        app.placeCall(main, "821055550000");
        waitFor(() -> {
            Intent dial = shadowOf(app).peekNextStartedActivity();
            return dial != null && "tel:0264001234".equals(String.valueOf(dial.getData()));
        });
    }

    /**
     * Signs in, starts the service, fakes an incoming invite and opens the CallIncoming screen the
     * service launched.
     */
    CallIncoming ring(String caller) {
        signIn("1001");
        startCallService();
        AppService.sipSdk.remoteIncoming(caller);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallIncoming.class.getName(), opened.getComponent().getClassName());
        ringing = Robolectric.buildActivity(CallIncoming.class, opened).setup();
        return ringing.get();
    }

    @Test
    public void incomingCallAnsweredOpensTheCallScreen() throws Exception {
        CallIncoming incoming = ring("01077776666");
        assertEquals("01077776666", ((TextView) incoming.findViewById(R.id.tv_callerid)).getText().toString());
        incoming.findViewById(R.id.btn_recv).performClick();
        assertEquals(CallRecv.class.getName(), shadowOf(incoming).getNextStartedActivity().getComponent().getClassName());
        // Answering writes a received ("r") row.
        assertEquals("r", historyKinds());

        ActivityController<CallRecv> screen = Robolectric.buildActivity(CallRecv.class).setup();
        CallRecv recv = screen.get();
        waitFor(() -> ((TextView) recv.findViewById(R.id.tv_time_sec)).getText().toString().equals("01"));
        // A remote hang-up leads to onInviteClosed, which must finish the screen and clear the
        // calling flag.
        AppService.sipSdk.remoteHangUp(call.getSessionId(app));
        assertTrue(recv.isFinishing());
        assertFalse(call.isCalling(app));
        screen.pause().stop().destroy();
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void incomingCallRejectedSendsBusy() {
        Uri tone = Uri.parse("android.resource://com.dradavio.namu/" + R.raw.ringing);
        // Gives the ringtone a known length and lets the player emulate invalid-state errors.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        CallIncoming incoming = ring("01077776666");
        long session = call.getSessionId(app);
        incoming.findViewById(R.id.btn_reject).performClick();
        assertFalse(AppService.sipSdk.isSessionActive(session));
        assertEquals("j", historyKinds());
        assertTrue(incoming.isFinishing());
        ringing.pause();
        // Rejecting and pausing must leave the music volume at the 7 set before ringing.
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // Stopping and starting again must leave the ringer playing.
        RingtonePlayer ringer = new RingtonePlayer(app);
        ringer.startPlaying(app);
        ringer.stopPlaying();
        ringer.startPlaying(app);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(ringer, "player")).isPlaying());
    }

    @Test
    public void incomingCallHungUpByTheCallerIsMissed() {
        CallIncoming incoming = ring("01077776666");
        AppService.sipSdk.remoteHangUp(call.getSessionId(app));
        assertTrue(incoming.isFinishing());
        // The caller hung up while the call was still ringing, so the row is missed ("m").
        assertEquals("m", historyKinds());
    }

    @Test
    public void callClockRollsOverMinutesAndHours() {
        // Marks the call connected so both screens run their clocks.
        call.setCallConnected(app, true);
        Calling calling = Robolectric.buildActivity(Calling.class).create().get();
        CallRecv recv = Robolectric.buildActivity(CallRecv.class).create().get();
        for (android.app.Activity screen : new android.app.Activity[]{calling, recv}) {
            TextView h = screen.findViewById(R.id.tv_time_hour), m = screen.findViewById(R.id.tv_time_min), s = screen.findViewById(R.id.tv_time_sec);
            // 00:05:59 plus one tick gives 00:06:00, and 00:59:59 gives 01:00:00, on both screens.
            h.setText("00"); m.setText("05"); s.setText("59");
            tick(screen);
            assertEquals("00:06:00", h.getText() + ":" + m.getText() + ":" + s.getText());
            m.setText("59"); s.setText("59");
            tick(screen);
            assertEquals("01:00:00", h.getText() + ":" + m.getText() + ":" + s.getText());
        }
    }

    /**
     * Calls each screen's own one-second step.
     */
    static void tick(android.app.Activity screen) {
        if (screen instanceof Calling) ((Calling) screen).tickClock();
        else ((CallRecv) screen).updateElapsedTime();
    }
}
