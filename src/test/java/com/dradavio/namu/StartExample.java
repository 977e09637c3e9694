/*
 * Walks a fresh install from the launcher intent to Main against a local AccountServer loaded from
 * its accounts file, acting for both Android and the user. The loop in startTheAppAsAUser shares
 * current and path with its helpers. show builds the activity an intent names and makes it
 * current, and userActs answers whatever that screen asks. runUntilAScreenStarts pumps the main
 * looper, starts any requested services and returns the next activity intent. Once Main is
 * current, describe prints the selected tab, the visible texts and any open dialogs, and renders
 * the window to a PNG.
 */
package com.dradavio.namu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradavio.namu.firstset.FirstContract;
import com.dradavio.namu.firstset.SetKMCCid;
import com.dradavio.namu.pushservice.FirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stub.AccountServer;

/**
 * The start example (not part of the test run): starts the account server stand-in with its data
 * file, points the app at it and does what Android and a new user do, from the launcher's tap on
 * Intro until Main shows. It prints each screen, what Main shows, and saves Main as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-w360dp-h640dp")
public class StartExample {
    /**
     * Account number put into the identity check's finish address on SetKMCCid.
     */
    static final String ACCOUNT = "1001";
    /**
     * Simple class names of the screens shown, in order, printed as the route at the end.
     */
    final List<String> path = new ArrayList<>();
    /**
     * Activity that userActs, runUntilAScreenStarts and describe act on; each call to show
     * replaces it.
     */
    Activity current;
    /**
     * Counter that gives each started service a new start id, rising from 1 across the whole run.
     */
    int startId;

    @Test
    public void startTheAppAsAUser() throws Exception {
        AccountServer server = new AccountServer(Paths.get("stubs/server/stub/accounts.txt"));
        // start(0) returns the port the server listens on. The address built from that port is set
        // in the namu.server property before any screen is created.
        System.setProperty("namu.server", "http://127.0.0.1:" + server.start(0));
        AppTestBase.connectWifi(RuntimeEnvironment.getApplication());
        // Firebase hands the new install its first token.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();

        // Uses the same action, category and target that the launcher sends when the app icon is
        // tapped.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Intro.class.getName());
        show(launcher);
        // One minute in all. If Main never shows, the loop stops and the rest still runs on
        // whatever screen is current.
        long end = System.currentTimeMillis() + 60000;
        while (!(current instanceof Main) && System.currentTimeMillis() < end) {
            userActs();
            // Null after 20 seconds means no new screen started, so the same screen is acted on
            // again in the next round.
            Intent next = runUntilAScreenStarts(20000);
            if (next != null) show(next);
        }
        // Gives Main a short run to settle after it starts. A screen started during this run is
        // not shown.
        runUntilAScreenStarts(1500);
        System.out.println("path: " + String.join(" -> ", path));
        describe();
        server.stop();
    }

    void show(Intent intent) throws Exception {
        // The target class comes from the intent's component, and asSubclass rejects a class that
        // is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so it is visible before
        // userActs touches it.
        current = Robolectric.buildActivity(screen, intent).setup().get();
        path.add(screen.getSimpleName());
        System.out.println("screen: " + screen.getSimpleName());
    }

    /** What a new user does on each screen: allow each permission, agree, pass the identity check. */
    void userActs() {
        if (current instanceof Intro) {
            ShadowActivity.PermissionsRequest answered = null, request;
            // getLastRequestedPermission keeps returning the same request until Intro makes a new
            // one. The loop therefore ends when a request repeats or Intro finishes.
            while ((request = shadowOf(current).getLastRequestedPermission()) != answered && !current.isFinishing()) {
                answered = request;
                System.out.println("  allow " + String.join(", ", request.requestedPermissions));
                shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
                // Clears the Activity's pending-request flag, which nothing else resets here. Left
                // set, it would keep Intro's next request from being recorded.
                ReflectionHelpers.setField(current, "mHasCurrentPermissionsRequest", false);
                // Delivers the grant through the same callback the framework uses after the user
                // answers.
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
        } else if (current instanceof FirstContract) {
            System.out.println("  agree to the terms, yes");
            current.findViewById(R.id.btn_agree).performClick();
            // Agreeing opens a confirmation dialog, and its positive button carries on.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (current instanceof SetKMCCid) {
            String finish = "http://verify.voip-app.example/verified/testverified/kmc/namu_cid_finish.php?accountno=" + ACCOUNT;
            System.out.println("  identity checked, the page goes to " + finish);
            WebView web = current.findViewById(R.id.webview);
            // Calling the client's override directly acts as if the verification page had
            // navigated to the finish address.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, finish);
        }
    }

    /** Runs the main looper and the app's threads, creating each service and screen the app starts. */
    Intent runUntilAScreenStarts(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, including posts that have arrived so far
            // from the app's background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            // Robolectric only records started services, so each one is created and started here,
            // which may queue more work in turn.
            while ((service = shadowOf(current.getApplication()).getNextStartedService()) != null) {
                // An intent with no component cannot be resolved to a class, so it is skipped.
                if (service.getComponent() == null) continue;
                try {
                    Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    // Passes flags 0 and a fresh start id, as a system start would.
                    Robolectric.buildService(cls, service).create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Intent started, screen = null;
            // Drains every recorded activity start so that old ones do not come back later. Only
            // the first start with a component is returned.
            while ((started = shadowOf(current.getApplication()).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && screen == null) screen = started;
            }
            if (screen != null) return screen;
            // Gives the app's background threads time before the looper is run again.
            Thread.sleep(50);
        }
        // Timed out without a new screen.
        return null;
    }

    void describe() throws Exception {
        // Expects current to be Main, whose pager holds the tabs.
        ViewPager pager = current.findViewById(R.id.pager);
        // Tab labels in page order, indexed by the pager's current page.
        int[] labels = {R.id.text_dialer, R.id.text_history, R.id.text_contact, R.id.text_setting};
        System.out.println("final screen: " + current.getClass().getSimpleName() + ", selected tab: "
                + ((TextView) current.findViewById(labels[pager.getCurrentItem()])).getText());
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        System.out.println("visible texts: " + String.join(" | ", texts));
        // Only dialogs still showing are reported, each AlertDialog with its message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog)
                System.out.println("dialog: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
        }
        View root = current.getWindow().getDecorView();
        // Native graphics mode lets the decor view draw real pixels into a bitmap the size of the
        // laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/start-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    static void collect(View view, List<String> texts) {
        // A hidden or off-screen view ends the walk for its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // TextView also covers buttons and edit fields, and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, so parent texts come before those nested
            // below them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
