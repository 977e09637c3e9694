/*
 * Runs the main tabbed screen. Creating it starts AppService and the Firebase instance id service,
 * builds the helpers, the four fragments and the tab views, starts a background notice check,
 * clears the launcher badge, registers a connectivity receiver and attaches a four-page ViewPager.
 * Clicking a tab layout moves the pager, and each page change records the position in the
 * application object and recolors the tabs. NoticeThread fetches the notice over the network,
 * stores its parts in fields and messages the main-thread handler, which reads those fields to
 * build a dialog.
 */
package com.dradavio.namu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.namu.contact.ContactListFragment;
import com.dradavio.namu.dialer.DialerFragment;
import com.dradavio.namu.func.AppNetwork;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.history.HistoryFragment;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.setting.SettingFragment;
import com.dradavio.namu.setting.SettingMyaccCidAuth1;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.BadgePrefs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class Main extends FragmentActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private Intent serviceIntent;

    AppNetwork network;

    //custom objects
    LinearLayout dialerTab;
    LinearLayout historyTab;
    LinearLayout contactTab;
    LinearLayout settingTab;
    Button dialerTabButton;
    Button historyTabButton;
    Button contactTabButton;
    Button settingTabButton;
    TextView dialerLabel;
    TextView historyLabel;
    TextView contactLabel;
    TextView settingLabel;
    DialerFragment dialerFragment;
    HistoryFragment historyFragment;
    ContactListFragment contactFragment;
    SettingFragment settingFragment;


    //variables
    ApplicationClass app;
    CommonUtils commonUtils;
    AccountPrefs accountPrefs;

    /**
     * These notice fields are written by NoticeThread on its own thread and read by the handler on
     * the main thread after the message is sent.
     */
    private String noticeBody;
    private String noticeMessage;
    private String noticeFlag;
    private String noticeLink;
    private String noticeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.main);

        //////firebase instanceID 토큰 얻기 ////////
        FirebaseInstanceId.getInstance().getToken();
        Log.d("FCM_Token", String.valueOf(FirebaseInstanceId.getInstance().getToken()));
        this.startService(new Intent(this.getApplicationContext(), FirebaseInstanceIdService.class));
        //////firebase instanceID 토큰 얻기 ////////

        if (AppService.serviceIntent != null) {
            AppService.serviceIntent = null;

            this.serviceIntent = new Intent(this, AppService.class);

            startService(serviceIntent);

            Log.d("Main.java", ":::- &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");

            this.serviceIntent = AppService.serviceIntent;
        } else {

            Log.d("Main.java", ":::- @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            this.serviceIntent = new Intent(this, AppService.class);

            Log.d("Main.java", ":::- ###################################################################################");

            startService(serviceIntent);
            Log.d("Main.java", ":::- $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
        }
        // initApp must run before startNoticeCheck, since the notice thread reads commonUtils and
        // accountPrefs.
        this.initApp();
        this.initFragments();
        this.initViews();
        this.startNoticeCheck();
        this.updateBadge();

        // The receiver is registered on connectivity changes here and unregistered in onDestroy,
        // so the two calls must stay paired.
        IntentFilter myfilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.network = new AppNetwork(this);
        this.registerReceiver(this.network, myfilter);

        // The pager is attached after initViews, so the tab buttons and labels already exist when
        // a page change calls updateTabs.
        this.viewPager = (ViewPager) this.findViewById(R.id.pager);
        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);

        // A page change from a swipe or from setCurrentItem in onClick arrives here, which keeps
        // the stored tab position and the highlighted tab in step with the pager.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                app.setTabPos(i);
                updateTabs(i);
            }


            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        this.unregisterReceiver(this.network);
    }



    /*
     * @ methods
     */

    public void initApp() {
        this.commonUtils = new CommonUtils();
        this.accountPrefs = new AccountPrefs();
        // The cast works only if the manifest declares ApplicationClass as the application;
        // otherwise it throws ClassCastException.
        this.app = (ApplicationClass) this.getApplicationContext();
    }
    public void initFragments() {
        // The fragments are created eagerly, and TabPagerAdapter creates any of them that is still
        // null.
        this.dialerFragment = new DialerFragment();
        this.historyFragment = new HistoryFragment();
        this.contactFragment = new ContactListFragment();
        this.settingFragment = new SettingFragment();
    }

    public void initViews() {
        //initialize views

        this.dialerTab = (LinearLayout) this.findViewById(R.id.ll_dialer);
        // Each of the four tab layouts uses this activity as its click listener, and onClick tells
        // them apart by view id.
        this.dialerTab.setOnClickListener(this);

        this.historyTab = (LinearLayout) this.findViewById(R.id.ll_history);
        this.historyTab.setOnClickListener(this);

        this.contactTab = (LinearLayout) this.findViewById(R.id.ll_contact);
        this.contactTab.setOnClickListener(this);

        this.settingTab = (LinearLayout) this.findViewById(R.id.ll_setting);
        this.settingTab.setOnClickListener(this);

        this.dialerTabButton = (Button) this.findViewById(R.id.tab_dialer);
        // The buttons and labels inside a tab are made neither clickable nor focusable, so a tap
        // on them falls through to the enclosing layout and its listener.
        this.dialerTabButton.setClickable(false);
        this.dialerTabButton.setFocusable(false);

        this.historyTabButton = (Button) this.findViewById(R.id.tab_history);
        this.historyTabButton.setClickable(false);
        this.historyTabButton.setFocusable(false);

        this.contactTabButton = (Button) this.findViewById(R.id.tab_contact);
        this.contactTabButton.setClickable(false);
        this.contactTabButton.setFocusable(false);

        this.settingTabButton = (Button) this.findViewById(R.id.tab_setting);
        this.settingTabButton.setClickable(false);
        this.settingTabButton.setFocusable(false);

        this.dialerLabel = (TextView) this.findViewById(R.id.text_dialer);
        this.dialerLabel.setClickable(false);
        this.dialerLabel.setFocusable(false);

        this.historyLabel = (TextView) this.findViewById(R.id.text_history);
        this.historyLabel.setClickable(false);
        this.historyLabel.setFocusable(false);

        this.contactLabel = (TextView) this.findViewById(R.id.text_contact);
        this.contactLabel.setClickable(false);
        this.contactLabel.setFocusable(false);

        this.settingLabel = (TextView) this.findViewById(R.id.text_setting);
        this.settingLabel.setClickable(false);
        this.settingLabel.setFocusable(false);
    }

    @Override
    protected void onResume() {
        // Each resume looks up the tab views again and reattaches the listeners. The tab colors
        // are not reset, because only updateTabs sets them.
        this.initViews();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The pager positions are 0 for the dialer, 1 for history, 2 for contacts and 3 for
        // settings, matching TabPagerAdapter.getItem and updateTabs.
        switch (v.getId()) {
            case R.id.ll_contact:
                this.viewPager.setCurrentItem(2);
                break;
            case R.id.ll_dialer:
                this.viewPager.setCurrentItem(0);
                break;
            case R.id.ll_setting:
                this.viewPager.setCurrentItem(3);
                break;
            case R.id.ll_history:
                this.viewPager.setCurrentItem(1);
                break;

        }
    }

    public void updateTabs(int i) {
        // The selected tab gets its _on drawable and the tab_back text color, and the other three
        // get their plain drawable and white text. A value outside 0 to 3 changes nothing.
        switch (i) {
            case 0:
                this.dialerTabButton.setBackgroundResource(R.drawable.tab_dialer_on);
                this.dialerLabel.setTextColor(getResources().getColor(R.color.tab_back));
                this.historyTabButton.setBackgroundResource(R.drawable.tab_history);
                this.historyLabel.setTextColor(getResources().getColor(R.color.white));
                this.contactTabButton.setBackgroundResource(R.drawable.tab_contact);
                this.contactLabel.setTextColor(getResources().getColor(R.color.white));
                this.settingTabButton.setBackgroundResource(R.drawable.tab_setting);
                this.settingLabel.setTextColor(getResources().getColor(R.color.white));
                break;
            case 1:
                this.dialerTabButton.setBackgroundResource(R.drawable.tab_dialer);
                this.dialerLabel.setTextColor(getResources().getColor(R.color.white));
                this.historyTabButton.setBackgroundResource(R.drawable.tab_history_on);
                this.historyLabel.setTextColor(getResources().getColor(R.color.tab_back));
                this.contactTabButton.setBackgroundResource(R.drawable.tab_contact);
                this.contactLabel.setTextColor(getResources().getColor(R.color.white));
                this.settingTabButton.setBackgroundResource(R.drawable.tab_setting);
                this.settingLabel.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
                this.dialerTabButton.setBackgroundResource(R.drawable.tab_dialer);
                this.dialerLabel.setTextColor(getResources().getColor(R.color.white));
                this.historyTabButton.setBackgroundResource(R.drawable.tab_history);
                this.historyLabel.setTextColor(getResources().getColor(R.color.white));
                this.contactTabButton.setBackgroundResource(R.drawable.tab_contact_on);
                this.contactLabel.setTextColor(getResources().getColor(R.color.tab_back));
                this.settingTabButton.setBackgroundResource(R.drawable.tab_setting);
                this.settingLabel.setTextColor(getResources().getColor(R.color.white));
                break;
            case 3:
                this.dialerTabButton.setBackgroundResource(R.drawable.tab_dialer);
                this.dialerLabel.setTextColor(getResources().getColor(R.color.white));
                this.historyTabButton.setBackgroundResource(R.drawable.tab_history);
                this.historyLabel.setTextColor(getResources().getColor(R.color.white));
                this.contactTabButton.setBackgroundResource(R.drawable.tab_contact);
                this.contactLabel.setTextColor(getResources().getColor(R.color.white));
                this.settingTabButton.setBackgroundResource(R.drawable.tab_setting_on);
                this.settingLabel.setTextColor(getResources().getColor(R.color.tab_back));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the screen directly but asks for confirmation. Yes stops the call
        // service through the application object and then finishes the activity, while No only
        // dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getString(R.string.exit));
            alertDialog.setPositiveButton(getString(R.string.yes), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.stopCallService();
                    finish();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.no), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
            // Returning without calling super keeps the default back handling, so the activity
            // stays open until Yes is chosen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /*
     * background task
     */

    public void startNoticeCheck() {
        // Each call starts a new thread. Any notice reaches the screen later through the handler,
        // not as a return value.
        NoticeThread noticeThread = new NoticeThread();
        this.commonUtils.logDebug("Main.java", "Namu Info In");
        noticeThread.start();
    }

    public void updateBadge() {
        BadgePrefs badgePrefs = new BadgePrefs();
        // Storing 0 and then parsing the stored value broadcasts a badge count of 0, which clears
        // the badge whenever Main is created.
        badgePrefs.setBadge(this, "0");
        setBadge(this, Integer.parseInt(badgePrefs.getBadge(this)));
    }

    // Sends the launcher badge count broadcast for this app's launcher activity
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        // Without a launcher activity for this package there is no class to name, so no broadcast
        // is sent.
        if (launcherClassName == null) {
            Log.e("classname", "null");
            return;
        }
        // The broadcast carries the count and the package and launcher class it applies to.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    public static String getLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Queries every MAIN/LAUNCHER activity on the device and returns the first one whose
        // package matches this app, ignoring case, or null if none matches.
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }


    /**
     * Requests the notice for the current account and parses a reply of the form flag;body;link.
     * When the flag is Y, it messages the handler so the dialog is shown on the main thread.
     */
    public class NoticeThread extends Thread {
        @Override
        public void run() {
            String accnt = Main.this.accountPrefs.getAccountNo(Main.this);
            // The request parameters are appended directly to the base URL from buildVoipUrl. For
            // account 1234 this gives the base followed by req=70&accountno=1234.
            String url = Main.this.commonUtils.buildVoipUrl(Main.this) + "req=70&accountno=" + accnt;
            String result = Main.this.commonUtils.fetchUrl(url);
            // A failed fetch or a reply containing ERR ends the thread without touching the notice
            // fields, so no dialog appears.
            if (result == null) return;
            if (result.contains("ERR")) return;

            // The fields are cleared first so that a previous reply cannot leak into this one.
            Main.this.noticeFlag = "";
            Main.this.noticeBody = "";
            Main.this.noticeLink = "";

            // A reply with no ';' leaves the flag empty, so it is not Y and no dialog follows. For
            // example, "Y;공지점검 안내;인증" gives flag Y, body "공지점검 안내" and link "인증".
            if(!result.contains(";")) {
                Main.this.noticeFlag = "";
                Main.this.noticeBody = "";
                Main.this.noticeLink = "";
            }  else {
                // The limit -1 keeps empty parts, so a ';' always gives a flag and a body; a
                // missing link, as in "Y;text", stays empty.
                String[] noticeFields = result.split(";", -1);
                Main.this.noticeFlag = noticeFields[0];
                Main.this.noticeBody = noticeFields[1];
                if (noticeFields.length > 2) Main.this.noticeLink = noticeFields[2];
            }

            Main.this.commonUtils.logDebug("Main.java", "bloo = " + Main.this.noticeFlag);
            if(Main.this.noticeFlag.equalsIgnoreCase("Y")){
                // A body starting with 공지 has that prefix removed, e.g. "공지점검 안내" gives
                // "점검 안내"; any other body, however short, is shown whole.
                Main.this.noticeType = Main.this.noticeBody.substring(0, Math.min(2, Main.this.noticeBody.length()));
                if (Main.this.noticeType.equalsIgnoreCase("공지")) {
                    Main.this.noticeMessage = Main.this.noticeBody.substring(2);
                } else {
                    Main.this.noticeMessage = Main.this.noticeBody;
                }
            }
            // The type and message are set only when the flag is Y, so with any other flag these
            // lines log null or the values from an earlier Y reply.
            Main.this.commonUtils.logDebug("Main.java", "notice = " + Main.this.noticeType);
            Main.this.commonUtils.logDebug("Main.java", "msg2 = " + Main.this.noticeMessage);
            // The message carries no data, because the handler reads the notice fields directly.
            if(Main.this.noticeFlag.equalsIgnoreCase("Y")){
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * The handler is bound to the main looper, so the dialog below is built and shown on the UI
     * thread even though NoticeThread sends the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
            // A link starting with http gets a 이동 button that opens the link with ACTION_VIEW. The
            // dialog cannot be dismissed by tapping outside it, only by 닫기.
            if(Main.this.noticeLink.startsWith("http")){
                builder.setTitle("공지사항");
                builder.setMessage(Main.this.noticeMessage).setCancelable(false).setPositiveButton("이동", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(Main.this.noticeLink));
                        Main.this.startActivity(intent);
                    }
                }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            // An https link also starts with http, so both blocks run and set the same title,
            // message and buttons.
            if(Main.this.noticeLink.startsWith("https")){
                builder.setTitle("공지사항");
                builder.setMessage(Main.this.noticeMessage).setCancelable(false).setPositiveButton("이동", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(Main.this.noticeLink));
                        Main.this.startActivity(intent);
                    }
                }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            if(Main.this.noticeLink.startsWith("")){
                builder.setTitle("공지사항");
                builder.setMessage(Main.this.noticeMessage).setCancelable(false).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            // A link starting with 링크 makes 이동 open SettingMyaccCidAuth1 instead of a web page.
            if(Main.this.noticeLink.startsWith("링크")){
                builder.setTitle("공지사항");
                builder.setMessage(Main.this.noticeMessage).setCancelable(false).setPositiveButton("이동", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Main.this.startActivity(new Intent(Main.this, SettingMyaccCidAuth1.class));
                    }
                }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            // A link starting with 인증 leads to the same SettingMyaccCidAuth1 screen as 링크.
            if(Main.this.noticeLink.startsWith("인증")){
                builder.setTitle("공지사항");
                builder.setMessage(Main.this.noticeMessage).setCancelable(false).setPositiveButton("이동", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Main.this.startActivity(new Intent(Main.this, SettingMyaccCidAuth1.class));
                    }
                }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            // The dialog is built from whatever settings the blocks above left on the builder.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * Supplies the four tab fragments to the ViewPager, reusing the instances held by Main.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // A fragment that Main has not created yet is created here, so getItem never returns
            // null for positions 0 to 3.
            if (Main.this.dialerFragment == null) {
                Main.this.dialerFragment = new DialerFragment();
            }
            if (Main.this.historyFragment == null) {
                Main.this.historyFragment = new HistoryFragment();
            }
            if (Main.this.contactFragment == null) {
                Main.this.contactFragment = new ContactListFragment();
            }
            if (Main.this.settingFragment == null) {
                Main.this.settingFragment = new SettingFragment();
            }
            // Any position other than 0 to 3 returns null. getCount keeps the pager from asking
            // for one.
            switch (i) {
                case 0:
                    return Main.this.dialerFragment;
                case 1:
                    return Main.this.historyFragment;
                case 2:
                    return Main.this.contactFragment;
                case 3:
                    return Main.this.settingFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // The four pages must match the four cases in onClick and updateTabs. Adding a tab
            // means changing all three places.
            return 4;
        }
    }
}
