/*
 * Shows the call-rates web page in a WebView, choosing the page by the device language. "ko",
 * "en", "ja" and "zh" each get their own page, and any other language gets the same page as "ko".
 * The page loads while hidden behind a loading layout, and ProgressClient reveals it when progress
 * reaches 100. UrlLoadClient keeps http and https links in the view and passes sms, tel, mailto
 * and other schemes to outside apps. Unlike a login flow, no cookies, cache or history are cleared
 * before loading.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dradavio.namu.R;

/**
 * Activity Class that displays the rates page.
 */
public class SettingRates extends Activity{

	Button btnBack;

	/*
	 * views
	 */
	WebView webView;

	LinearLayout loadingLayout;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title bar and portrait mode always
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_rates);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled") public void initViews(){
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// The default is the same page as "ko", so it is used for every language other than the
		// four checked.
		String html = "https://portal.example/mvoip/web/"
			+ "setting_rate.asp";
		String lang = getResources().getConfiguration().locale.getLanguage();
		if (lang.equalsIgnoreCase("ko"))
			html = "https://portal.example/mvoip/web/setting_rate.asp";
		else if (lang.equalsIgnoreCase("en"))
			html = "https://portal.example/mvoip/web/setting_rate_en.asp";
		else if (lang.equalsIgnoreCase("ja"))
			html = "https://portal.example/mvoip/web/setting_rate_jp.asp";
		else if (lang.equalsIgnoreCase("zh"))
			html = "https://portal.example/mvoip/web/setting_rate_ch.asp";

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new UrlLoadClient());
		webView.setWebChromeClient(new ProgressClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(html);
		// The page starts hidden, and ProgressClient shows it when loading reaches 100.
		webView.setVisibility(View.GONE);

		// ProgressClient uses these views, so they must be bound before its first callback.
		loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar)findViewById(R.id.pb_loading);
	}

	/**
	 * Returning false lets the WebView load the address, and returning true means it was handled
	 * here.
	 */
	private class UrlLoadClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(null, "::: "+url);
			boolean ret = false;

			// Every web address loads inside the view, so the page's own links never leave the
			// app.
			if (url.startsWith("http://") || url.startsWith("https://")){
				return false;
			}
			else {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Lets a browser that takes the link reuse one window for this app.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.dradavio.namu");

				if (url.startsWith("sms:")) {
					Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						// sms links open a messaging app by SENDTO, and true is returned even when
						// none is found.
						startActivity(intent2);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes this link, so it does nothing.
					}

					return true;
				}
				else if (url.startsWith("tel:")){

					// ACTION_DIAL opens the dialer with the number filled in, and the user still
					// has to place the call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(callIntent);

					return true;
				}
				else if (url.startsWith("mailto:")){
					Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						// Returns true whether or not a mail app opened it.
						startActivity(intent2);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes this link, so it does nothing.
					}

					return true;
				}

				try{
					// Other schemes go to any app that handles them, and false returns the address
					// to the WebView when none does.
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
		 * D-pad left and right walk page history, and other keys, or the ends of history, return
		 * false for the WebView.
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

            // The loading layout shows below 100 and the page at 100, while the bar is updated on
            // every call.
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
