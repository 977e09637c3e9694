package com.dradavio.namu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dradavio.namu.dialer.DialerFragment;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.HistoryDb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stub.AccountServer;

/** Starts the account server stand-in on a free port and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AccountServer server;
    protected ApplicationClass app;
    protected final AccountPrefs prefs = new AccountPrefs();

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(Paths.get("stubs/server/stub/accounts.txt"));
        System.setProperty("namu.server", "http://127.0.0.1:" + server.start(0));
        app = (ApplicationClass) RuntimeEnvironment.getApplication();
        connectWifi(app);
        AppService.sipSdk = null;
        AppService.serviceIntent = null;
        AppService.callActivity = null;
        DialerFragment.appContext = null;
    }

    /** The device's part: a connected Wi-Fi network, as a phone on Wi-Fi reports it. */
    public static void connectWifi(Context context) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** Lets the app's own threads finish, so that none reaches into the next test. */
    @After
    public void stopServer() throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getClass().getName().startsWith("com.dradavio"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty("namu.server");
    }

    /** Signs the app in as an account of the data file, as Intro and SetKMCCid leave it. */
    protected void signIn(String accountNo) {
        AccountServer.Account a = server.accounts.get(accountNo);
        prefs.setAccountNo(app, accountNo);
        prefs.setUsername(app, a.user);
        prefs.setPassword(app, a.password);
        prefs.setSipServer(app, a.sipServer);
        prefs.setCid(app, a.callerId);
    }

    /** Starts the call service as Main does, so the SDK registers the signed-in account. */
    protected void startCallService() {
        Robolectric.buildService(AppService.class, new Intent(app, AppService.class)).create().startCommand(0, 1);
    }

    /** The kinds of the history rows, newest first. */
    protected String historyKinds() {
        HistoryDb.HistoryDbHelper helper = new HistoryDb.HistoryDbHelper(app);
        java.util.ArrayList<com.dradavio.namu.history.CallLog> rows = new HistoryDb().loadHistory(helper.getReadableDatabase());
        helper.close();
        StringBuilder sb = new StringBuilder();
        if (rows != null) for (com.dradavio.namu.history.CallLog r : rows) sb.append(r.getCallType());
        return sb.toString();
    }

    /** Opens Main and closes the server's notice, as a user does first. */
    protected static Main openMain() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tapDialog(android.content.DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    /** Taps a button of the dialog on top, as a user would. */
    protected static void tapDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
