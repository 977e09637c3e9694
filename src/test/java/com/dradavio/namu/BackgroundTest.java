/*
 * Tests how the app keeps the call service alive and handles push messages, using Robolectric
 * shadows to watch started services, broadcasts and notifications. Receiver broadcasts must drop
 * the SDK and restart through RestartService. Pushes to FirebaseMessagingService may restart the
 * call service, raise a call notification, ask the server about missed calls, trigger
 * re-registration or add to the badge. Token refresh must be saved and passed to AppService as a
 * push-token start.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradavio.namu.pushservice.FirebaseInstanceIDService;
import com.dradavio.namu.pushservice.FirebaseMessagingService;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.service.RestartService;
import com.dradavio.namu.storage.BadgePrefs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class BackgroundTest extends AppTestBase {
    /**
     * Reads a posted notification by id from the shadow NotificationManager; the result is null
     * when none was posted.
     */
    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * String.valueOf turns a missing title into "null" rather than throwing.
     */
    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachReceiverActionRestartsTheCallServiceInTheForeground() {
        signIn("1001");
        for (String action : new String[]{"com.dradavio.namu.startservice", Intent.ACTION_BOOT_COMPLETED,
                "ACTION.Restart.PersistentService", "android.net.conn.CONNECTIVITY_CHANGE"}) {
            // The service is started again on each pass so that every action finds a set SDK to
            // drop.
            startCallService();
            app.sendBroadcast(new Intent(action));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Each receiver action is expected to null AppService.sipSdk.
            assertNull(action, AppService.sipSdk);
            Intent started = shadowOf(app).getNextStartedService();
            while (shadowOf(app).peekNextStartedService() != null) started = shadowOf(app).getNextStartedService();
            assertEquals(action, RestartService.class.getName(), started.getComponent().getClassName());
        }
        // The stop action must stop AppService itself.
        app.sendBroadcast(new Intent("com.dradavio.namu.stopservice"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void restartServiceShowsItsNotificationAndStartsTheCallService() {
        RestartService service = Robolectric.buildService(RestartService.class).create().startCommand(0, 1).get();
        // Accepts either form in which Robolectric records the foreground notification.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached() || shadowOf(service).getLastForegroundNotification() != null);
        assertEquals("default", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds a data-only push with an optional badge field and delivers it straight to
     * onMessageReceived.
     */
    FirebaseMessagingService push(String msg, String badge) {
        Map<String, String> data = new HashMap<>();
        data.put("msg", msg);
        if (badge != null) data.put("badge", badge);
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        return service;
    }

    @Test
    public void startCallPushRestartsTheCallServiceAndNotifies() {
        push("startcall", null);
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A startcall push posts notification id 0 with the incoming-call title.
        assertEquals(app.getString(R.string.ci_incoming), title(notification(0)));
    }

    @Test
    public void endCallPushAsksTheServerWhetherTheCallWasMissed() throws Exception {
        signIn("1001");
        push("endcall", null);
        // The missed-call check waits on a server reply, so the test polls until the notification
        // appears.
        waitFor(() -> notification(0) != null);
        assertEquals(app.getString(R.string.ct_missed), title(notification(0)));
        // The server's data gives account 1001 a missed call and account 1002 an ended one; the
        // second wait looks for the ended title replacing the missed one.
        signIn("1002");
        push("endcall", null);
        waitFor(() -> app.getString(R.string.ct_end).equals(title(notification(0))));
    }

    @Test
    public void regiPushDropsTheSdkAndReRegisters() {
        signIn("1001");
        startCallService();
        push("regi", null);
        // A regi push drops the SDK, then broadcasts stopservice followed by startservice, as the
        // last two broadcasts show.
        assertNull(AppService.sipSdk);
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.dradavio.namu.startservice", sent.get(sent.size() - 1).getAction());
        assertEquals("com.dradavio.namu.stopservice", sent.get(sent.size() - 2).getAction());
    }

    @Test
    public void textPushAddsToTheBadgeAndShowsTheDecodedText() {
        // Badge arithmetic: stored 3 plus pushed 2 gives 5. A non-numeric "x" still raises 5 to 6,
        // and a push without msg raises 6 to 7 with badge "1".
        new BadgePrefs().setBadge(app, "3");
        // The msg is percent-encoded with "+" for a space, and notification 8 is expected to show
        // it decoded.
        push("%EA%B3%B5%EC%A7%80+Hello", "2");
        assertEquals("5", new BadgePrefs().getBadge(app));
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        // The badge count goes out as a launcher broadcast naming Intro as the counted class.
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(5, badge.getIntExtra("badge_count", 0));
        assertEquals(Intro.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals("공지 Hello", String.valueOf(notification(8).extras.getCharSequence(Notification.EXTRA_TEXT)));
        push("Hello", "x");
        assertEquals("6", new BadgePrefs().getBadge(app));
        push(null, "1");
        assertEquals("7", new BadgePrefs().getBadge(app));
    }

    @Test
    public void pushActionsReachTheirServices() {
        // Checks that the manifest routes both Firebase actions to the app's own services.
        android.content.pm.PackageManager pm = app.getPackageManager();
        assertEquals(FirebaseMessagingService.class.getName(), pm.resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        assertEquals(FirebaseInstanceIDService.class.getName(), pm.resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
    }

    @Test
    public void tokenRefreshIsStoredAndHandedToTheCallService() {
        FirebaseInstanceIDService service = Robolectric.buildService(FirebaseInstanceIDService.class).create().get();
        // Before any refresh, the stored id is the default string resource.
        assertEquals(app.getString(R.string.pref_firebase_instance_id_default_key), FirebaseIdPrefs.loadInstanceId(app));
        service.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, FirebaseIdPrefs.loadInstanceId(app));
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals("PortSip.AndroidSample.Test.PushToken", toService.getAction());
        assertEquals(token, toService.getStringExtra("token"));
        // Feeds the exact intent the refresh produced into AppService, which is expected to go to
        // the foreground for a token start.
        AppService started = Robolectric.buildService(AppService.class, toService).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(started).getLastForegroundNotification());

        // Creating the service again must overwrite a stale stored id with the current token.
        FirebaseIdPrefs.saveInstanceId(app, "old-token");
        Robolectric.buildService(FirebaseInstanceIDService.class).create();
        assertEquals(token, FirebaseIdPrefs.loadInstanceId(app));
    }
}
