/*
 * Opens the caller-ID verification web page for the current account in a WebView. The page is
 * chosen by the device language: "ko" gets one page, "en", "ja" and "zh" share another, and any
 * other language falls back to a portal settings page. The account number is passed in the query.
 * Session cookies, cache and history are cleared before loading, so each opening starts without
 * earlier web state. UrlLoadClient closes the screen when the page reaches the finish address,
 * keeps other web links in the view, and passes tel, mailto and other schemes outside it.
 * ProgressClient keeps the page hidden behind a loading layout until loading reaches 100.
 */
package com.dradavio.namu.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

/**
 * Activity for caller ID authentication through WebView.
 */
public class SettingMyaccCidAuth1 extends Activity {

	Button btnBack;

	CommonUtils commonUtils;  // Misc functions

	AccountPrefs accountPrefs;  // Shared prefs for account
	VarcallPrefs varcallPrefs;

	ApplicationClass app;

	LinearLayout loadingLayout;


	/*
	 * views
	 */
	WebView webView;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title bar and portrait mode always
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setting_myacc_cid_auth1);

		initServices();
		initWebView();

	}

	/*
	 * Method for initializing necessary services
	 */
	public void initServices(){
		commonUtils = new CommonUtils();
		accountPrefs = new AccountPrefs();
		varcallPrefs = new VarcallPrefs();

		app = (ApplicationClass)getApplicationContext();
		// Debug log only, with no effect on the flow.
		commonUtils.logDebug("SettingMyaccCidAuth1.java", "her");
	}

	@SuppressLint("SetJavaScriptEnabled") public void initWebView(){
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// The default, used for any language other than the four checked below.
		String html = "https://portal.example/mvoip/web/" + "setting_info.asp";
		// The locale gives a language code such as "ko", compared ignoring case.
		String lang = getResources().getConfiguration().locale.getLanguage();

		commonUtils.logDebug("SettingMyaccCidAuth1.java", "123123"+accountPrefs.getAccountNo(SettingMyaccCidAuth1.this));
		if (lang.equalsIgnoreCase("ko")) {
			html = "https://verify.example/verified/index.php?accountno=" + accountPrefs.getAccountNo(SettingMyaccCidAuth1.this);

		}

		else if (lang.equalsIgnoreCase("en")) {
			html = "https://verify.example/verified/index_en.php?accountno=" + accountPrefs.getAccountNo(SettingMyaccCidAuth1.this);
		}

		else if (lang.equalsIgnoreCase("ja")) {
			// "ja" and "zh" load the same page as "en".
			html = "https://verify.example/verified/index_en.php?accountno=" + accountPrefs.getAccountNo(SettingMyaccCidAuth1.this);
		}
		else if (lang.equalsIgnoreCase("zh")) {
			html = "https://verify.example/verified/index_en.php?accountno=" + accountPrefs.getAccountNo(SettingMyaccCidAuth1.this);
		}

		// The instance must exist before getInstance is called for the sync below.
		CookieSyncManager.createInstance(SettingMyaccCidAuth1.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Drops session cookies so no earlier web session carries into this page.
		cookieManager.removeSessionCookie();

		CookieSyncManager.getInstance().sync();

		webView = (WebView) findViewById(R.id.webview);

		webView.clearHistory();
		// The true argument also deletes cached files on disk, not only memory.
		webView.clearCache(true);
		webView.clearView();

		webView.setWebViewClient(new UrlLoadClient());
		webView.setWebChromeClient(new ProgressClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(html);
		// The page loads while hidden, and ProgressClient shows it once progress reaches 100.
		webView.setVisibility(View.GONE);

		// ProgressClient uses these two views, so they must be bound before its first callback.
		loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar)findViewById(R.id.pb_loading);


	}

    /**
     * Returning false lets the WebView load the address itself, and returning true means it was
     * handled here.
     */
    private class UrlLoadClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(null, "::: "+url);

			boolean ret = false;

			// Checked before the http test, because this plain-http address would otherwise load
			// in the view and the screen would never close.
			if (url.startsWith("http://verify.example/verified/kmc/namu_cid_finish.php")){
				finish();
				return true;
			}

			if (url.startsWith("http://") || url.startsWith("https://")){
				return false;
			}
			else {

				// Built before the scheme branches but used only by the final fallthrough.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Lets a browser that takes the link reuse one window for this app.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.dradavio.namu");

				if (url.startsWith("tel:")){
					// Dropping the first 4 characters removes "tel:", so "tel:02-123-4567" becomes
					// "02-123-4567" before normalizing, and the call goes through the app instead
					// of the dialer.
					String phoneNum = url.substring(4);
					phoneNum = commonUtils.normalizePhoneNumber(phoneNum);

					app.placeCall(SettingMyaccCidAuth1.this, phoneNum);
					return true;
				}
				else if (url.startsWith("mailto:")){
					Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						// Returns true whether or not an app opened it, so the WebView never tries
						// to load the mailto address.
						startActivity(intent2);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes this link, so it does nothing.
					}

					return true;
				}

				try{
					// Other schemes go to whatever app handles them, and if none does, false hands
					// the address back to the WebView.
					startActivity(intent);
					ret = true;
				}
				catch(ActivityNotFoundException e){
					ret = false;
				}

				return ret;
			}

		}

		/**
		 * D-pad left and right move back and forward through page history, while other keys and
		 * ends of history return false for the WebView to handle.
		 */
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event){
	        final int keycode = event.getKeyCode();

	        if((keycode == KeyEvent.KEYCODE_DPAD_LEFT) && view.canGoBack()){
	            view.goBack();
	            return true;
	       }

	        else if ((keycode == KeyEvent.KEYCODE_DPAD_RIGHT) && view.canGoForward()){
	            view.goForward();
	            return true;
	       }
	        return false;
	   }


    }

    public class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);

            // The loading layout stays up for each step below 100 and the page shows at 100, while
            // the bar is updated on every call.
            if(progress < 100)
            {
                loadingLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
            else if(progress == 100)
            {
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(progress);

        }
    }



}
