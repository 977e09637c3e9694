/*
 * Checks the start flow screen by screen with Robolectric and AppTestBase's local server. It
 * covers Intro's permission requests, FirstContract's terms, SetKMCCid's identity page, the
 * account data Intro loads before opening Main and the update prompt. It also covers the SMS
 * answer to a mobile call during an app call and the return to Intro when the connection drops.
 * Most tests build one activity and act as the user. They then read the next started activity, the
 * latest toast or dialog, stored preferences and databases, or the server's account record. Tests
 * that depend on server answers poll with waitFor.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.dradavio.namu.firstset.FirstContract;
import com.dradavio.namu.firstset.SetKMCCid;
import com.dradavio.namu.storage.AccessListDb;
import com.dradavio.namu.storage.HistoryDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {
    /**
     * The six permissions granted up front by tests that start Intro past its permission step.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE};

    /** Answers Intro's permission requests one by one, as a user tapping allow (or deny). */
    static void answerPermissions(Intro intro, boolean allow) {
        ShadowApplication shadowApp = shadowOf(intro.getApplication());
        Object answered = null;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request;
        // Each request object is answered once. The loop ends when Intro makes no new request or
        // starts finishing.
        while ((request = shadowOf(intro).getLastRequestedPermission()) != answered && !intro.isFinishing()) {
            answered = request;
            // Without this reset the Activity would still count the last request as pending, and
            // the next one would not be recorded.
            ReflectionHelpers.setField(intro, "mHasCurrentPermissionsRequest", false);
            // On deny nothing is granted, so Intro sees the permission still missing as well as
            // the denied result.
            if (allow) shadowApp.grantPermissions(request.requestedPermissions);
            intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
    }

    /**
     * Consumes the activity start it returns, so a second call yields the next start or null.
     */
    Intent nextActivity(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void freshInstallAsksEachPermissionThenOpensTheTerms() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // With no account stored, granting every permission leads to the terms screen, not to
        // Main.
        answerPermissions(intro, true);
        assertEquals(FirstContract.class.getName(), nextActivity(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheApp() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        answerPermissions(intro, false);
        assertEquals("권한사용을 동의해주셔야 이용이 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void agreedAccountIsLoadedAndMainOpens() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        signIn("1001");
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // peekNextStartedActivity leaves the start recorded while the test waits for Main to be
        // the next one.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null
                && shadowOf(intro).peekNextStartedActivity().getComponent().getClassName().equals(Main.class.getName()));
        // The call history may be stored after Main starts, so its rows are polled.
        waitFor(() -> {
            HistoryDb.HistoryDbHelper helper = new HistoryDb.HistoryDbHelper(app);
            java.util.ArrayList<com.dradavio.namu.history.CallLog> rows = new HistoryDb().loadHistory(helper.getReadableDatabase());
            helper.close();
            // The history holds two rows, and the first one has call type "c".
            return rows != null && rows.size() == 2 && rows.get(0).getCallType().equals("c");
        });
        assertEquals(2, prefs.getMissCallCount(app));
        assertEquals("0030012345", new AccessListDb().getGbAccess(app));
        // Both the device and the push token are now recorded on the server's account 1001.
        assertFalse(server.accounts.get("1001").device.isEmpty());
        assertFalse(server.accounts.get("1001").token.isEmpty());
        assertEquals("namu1001", prefs.getUsername(app));
        // With the server's SIP server emptied, fetchAccount is run directly on the test thread,
        // and the stored value must become empty too.
        server.accounts.get("1001").sipServer = "";
        intro.new InitThread().fetchAccount();
        assertEquals("", prefs.getSipServer(app));
    }

    @Test
    public void newerServerVersionAsksForTheUpdate() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        signIn("1001");
        // The server reports version 1.1, and Intro answers with the update prompt.
        server.version = "1.1";
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.please_update).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void termsAgreedWithoutAccountGoOnToIdentityCheck() {
        // No account is signed in here, so agreeing leads to the identity check.
        FirstContract terms = Robolectric.buildActivity(FirstContract.class).setup().get();
        terms.findViewById(R.id.btn_agree).performClick();
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(SetKMCCid.class.getName(), nextActivity(terms).getComponent().getClassName());
    }

    @Test
    public void termsAgreedWithAccountAreRecordedAndIntroFollows() throws Exception {
        signIn("1002");
        FirstContract terms = Robolectric.buildActivity(FirstContract.class).setup().get();
        terms.findViewById(R.id.btn_agree).performClick();
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // The next screen starts only after the agreement request has been handled, hence the
        // wait.
        waitFor(() -> shadowOf(terms).peekNextStartedActivity() != null);
        assertEquals(Intro.class.getName(), nextActivity(terms).getComponent().getClassName());
        // The server's record for 1002 now shows the terms agreed.
        assertTrue(server.accounts.get("1002").agreed);
    }

    @Test
    public void termsRefusedCloseWithAToast() {
        FirstContract terms = Robolectric.buildActivity(FirstContract.class).setup().get();
        terms.findViewById(R.id.btn_disagree).performClick();
        assertEquals("약관에 동의해주셔야 이용이 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void identityFinishAddressSavesAccountAndCallerId() throws Exception {
        SetKMCCid cid = Robolectric.buildActivity(SetKMCCid.class).setup().get();
        android.webkit.WebView web = cid.findViewById(R.id.webview);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://verify.voip-app.example/verified/testverified/index_en.php", shadowWeb.getLastLoadedUrl());
        // Addresses other than the finish page are left for the WebView to load.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://verify.voip-app.example/verified/testverified/next.php"));
        // The finish address is intercepted, and its accountno value becomes the stored account
        // number.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web,
                "http://verify.voip-app.example/verified/testverified/kmc/namu_cid_finish.php?accountno=1001"));
        assertEquals(Intro.class.getName(), nextActivity(cid).getComponent().getClassName());
        // The caller id arrives after Intro has been started, so it is polled.
        waitFor(() -> prefs.getCid(app).equals("01012345678"));
        assertEquals("1001", prefs.getAccountNo(app));
    }

    @Test
    public void identityBackButtonOpensMain() {
        SetKMCCid cid = Robolectric.buildActivity(SetKMCCid.class).setup().get();
        // Back on the identity page opens Main.
        cid.findViewById(R.id.btn_back).performClick();
        assertEquals(Main.class.getName(), nextActivity(cid).getComponent().getClassName());
    }

    @Test
    public void mobileCallDuringAppCallAfterFirstStartIsAnsweredBySms() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        answerPermissions(intro, true);
        signIn("1001");
        // Starts the call service through AppTestBase before an app call to 01022223333 is placed.
        startCallService();
        app.placeSipCall(intro, "01022223333");
        // A ringing mobile call during the app call is answered with a text to the caller, as the
        // SmsManager shadow records.
        intro.callListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "01055550000");
        assertEquals("01055550000", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void lostConnectionRestartsAtIntro() throws Exception {
        signIn("1001");
        Main main = openMain();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // No active network and a disconnected Wi-Fi entry make the broadcast below report a lost
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Android hands the broadcast to the receiver Main registered, with Main as its context.
        main.network.onReceive(main, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Confirming the dialog shown for the lost connection restarts the app at Intro.
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
