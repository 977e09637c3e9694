/*
 * Runs the caller-ID verification web flow. It clears session cookies, history and cache, then
 * loads a verification page chosen by device language, blocks the hardware back key, and offers a
 * back button to Main. When the page navigates to the finish address, CidWebViewClient starts
 * CidSaveThread with that URL and opens Intro. CidSaveThread pulls the account number out of the
 * URL, stores it, and starts CidRequestThread. CidRequestThread fetches the caller ID from the
 * server and hands the reply to resultHandler on the main looper, which saves it or shows an
 * alert. Other links stay in the WebView, place a call, open an email app, or go to an external
 * app.
 */
package com.dradavio.namu.firstset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dradavio.namu.Intro;
import com.dradavio.namu.Main;
import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

public class SetKMCCid extends Activity {

	ApplicationClass app;
	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
    CommonUtils commonUtils;

    Button backButton;

    WebView webView;
    LinearLayout loadingLayout;
    ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the feature is requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.first_set_kmccid);

		initHelpers();
        initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing the back key means the only way off this screen is the back button or
		// finishing the verification.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initHelpers() {
		this.commonUtils = new CommonUtils();
		this.accountPrefs = new AccountPrefs();
		this.varcallPrefs = new VarcallPrefs();
        app = (ApplicationClass) getApplicationContext();
        commonUtils.logDebug("SetKMCCid.java", "her");
	}

    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {
        backButton = (Button)this.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button opens Main instead of returning to the previous screen.
                Intent intent = new Intent(SetKMCCid.this, Main.class);
                startActivity(intent);
                finish();
            }
        });

        //CID인증페이지 url 언어별 처리
        String cidUrl = "https://www.voip-app.example/mvoip/web/setting_info.asp";
        // "ko" gets the Korean page; "en", "ja" and "zh" share the English page; any other
        // language keeps the settings page assigned above.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();

        commonUtils.logDebug("SettingMyaccCidAuth1.java", "123123" + accountPrefs.getAccountNo(this));

        if(currentLanguage.equalsIgnoreCase("ko")){
            cidUrl = "https://verify.voip-app.example/verified/testverified/index.php";
        }else if(currentLanguage.equalsIgnoreCase("en")){
            cidUrl = "https://verify.voip-app.example/verified/testverified/index_en.php";
        }else if(currentLanguage.equalsIgnoreCase("ja")){
            cidUrl = "https://verify.voip-app.example/verified/testverified/index_en.php";
        }else if(currentLanguage.equalsIgnoreCase("zh")){
            cidUrl = "https://verify.voip-app.example/verified/testverified/index_en.php";
        }
        commonUtils.logDebug("SetKMCCid.java", cidUrl);

        // 세션 쿠키 초기화
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();

        webView = (WebView)findViewById(R.id.webview);
        // Clearing history and cache before loading keeps earlier pages from being revisited or
        // served from cache.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearView();
        webView.setWebViewClient(new CidWebViewClient());
        webView.setWebChromeClient(new CidChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(cidUrl);
        // Hidden until CidChromeClient sees 100 percent progress.
        webView.setVisibility(View.GONE);

        loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar)findViewById(R.id.pb_loading);
    }

    public class CidRequestThread extends Thread {
        @Override
        public void run() {
            // CID요청 쓰레드
            String url = commonUtils.buildVoipUrl(SetKMCCid.this) + "req=03&accountno=" +  accountPrefs.getAccountNo(SetKMCCid.this);
            String result = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = result;
            resultHandler.sendMessage(msg);
        }
    }

    Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = (String)msg.obj;

            // A null reply shows the no-response alert. A reply containing "ERR" shows the
            // invalid-card alert only when it also contains "001", so "ERR001" alerts and "ERR002"
            // does not. Both error paths dismiss the app's progress, and any other reply is saved
            // as the caller ID.
            if (result == null) {
                commonUtils.showAlert(SetKMCCid.this, getString(R.string.acc_not_response));
                app.dismissProgress();
                return ;
            }
            else if (result.contains("ERR")) {
                if (result.contains("001")) {
                    commonUtils.showAlert(SetKMCCid.this, getString(R.string.acc_invalid_card));
                }
                app.dismissProgress();
                return;
            }
            else {
                accountPrefs.setCid(SetKMCCid.this, result);
            }
        }
    };

    public class CidSaveThread extends Thread {
        private String finishUrl;

        public CidSaveThread(String finishUrl) {
            this.finishUrl = finishUrl;
        }

        @Override
        public void run() {

            // The account number is the text after the first "="; a finish URL ending "?no=12345"
            // gives "12345", and with a second "=" only the text between the first and second is
            // kept.
            String[] arr = finishUrl.split("=");
            commonUtils.logDebug("SetKMCCid.java", arr[0]);
            String accountNo = arr[1];
            commonUtils.logDebug("SetKMCCid.java", accountNo);

            if (accountNo != null) {
                // The number is stored before CidRequestThread starts because that thread reads it
                // back from AccountPrefs.
                accountPrefs.setAccountNo(SetKMCCid.this, accountNo);
                new CidRequestThread().start();
            }
        }
    }


    private class CidWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(null, "::: " + url);

            // On the finish address the save thread is started and Intro opens at once without
            // waiting for it. Returning true stops the WebView from loading the finish page
            // itself.
            if (url.startsWith("http://verify.voip-app.example/verified/testverified/kmc/namu_cid_finish.php")) {

                String contents = webView.getUrl();
                commonUtils.logDebug("SetKMCCid.java", contents);
                commonUtils.logDebug("SetKMCCid.java2", url);

                new CidSaveThread(url).start();

                Intent intent = new Intent(SetKMCCid.this, Intro.class);
                startActivity(intent);
                finish();

                return true;
            }

            // Returning false for ordinary web links lets the WebView load them itself.
            if (url.startsWith("http://") || url.startsWith("https://"))
                return false;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // EXTRA_APPLICATION_ID lets a browser handling this intent reuse one window for this
            // app instead of opening a new one each time.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.dradavio.namu");


            if (url.startsWith("tel:")) {

                // Drops the four-character "tel:" prefix, so "tel:010-1234" passes "010-1234" to
                // normalizePhoneNumber, and the call goes through the app rather than the dialer
                // intent.
                String phone = url.substring(4);
                String cleanphone = commonUtils.normalizePhoneNumber(phone);
                app.placeCall(SetKMCCid.this, cleanphone);
                return true;
            }
            else if ( url.startsWith("mailto:")) {

                // Returns true even when no email app exists, so the WebView never tries to load a
                // mailto link.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device takes this link, so it does nothing.
                }
                return true;
            }

            // Any other scheme goes to an external app; if none handles it, returning false leaves
            // the WebView to attempt the load.
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            int key = event.getKeyCode();
            // Left and right on a D-pad move back and forward through page history when possible;
            // any other key, or no history in that direction, returns false so the WebView handles
            // it.
            if(key == KeyEvent.KEYCODE_DPAD_LEFT && view.canGoBack()){
                view.goBack();
                return true;
            }
            if(key == KeyEvent.KEYCODE_DPAD_RIGHT && view.canGoForward()){
                view.goForward();
                return true;
            }
            return false;
        }
    }

    public class CidChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Same swap as in FirstContract: the loading layout shows below 100, the page shows at
            // 100, and the bar mirrors the value.
            if(newProgress < 100){
                loadingLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }else if(newProgress == 100){
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }
    }
}
