/*
 * Shows a usage guide page in a WebView, picking the page from the device language: Korean,
 * English, Japanese and Chinese have their own pages, and any other language gets the English one.
 * ServiceUrlClient keeps https links inside the view and hands sms:, mailto: and other schemes to
 * outside apps. It normalizes tel: numbers and dials them through the application's own call
 * method. ServiceProgressClient keeps the page hidden behind a loading layout until progress
 * reaches 100.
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
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

public class SettingService extends Activity  {
	
	ApplicationClass app;
	CommonUtils commonUtils;
	
    Button backButton;
    
    WebView webView;
    
	ProgressBar progressBar;
	LinearLayout loadingLayout;
	
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_service);
		
		// initServices() runs first because the WebView client built in initWebView() uses
		// commonUtils and app when a tel: link is tapped.
		initServices();
		initWebView();
	}

	public void initServices() {
		/*
		 * Helper
		 */
		commonUtils = new CommonUtils();
		
		/*
		 * Account Preferences
		 */
		accountPrefs = new AccountPrefs();
		
		/*
		 * Varcall Preferences
		 */
		varcallPrefs = new VarcallPrefs();
		
		/*
		 * Application Class
		 */
		app = (ApplicationClass) getApplicationContext();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
        /*
         * Back 
         */
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/* 
		 * 이용안내
		 */
		 String howToUseUrl = "https://www.voicecalls.example/mvoip/web/setting_howtouse_en.asp";
		 // Only the language code is compared, so regional variants such as zh-TW or en-GB get the
		 // same page as zh or en; the en branch sets the same URL as the default.
		 String lang = getResources().getConfiguration().locale.getLanguage();
		 if ( lang.equalsIgnoreCase("ko") )
			 {
			 	howToUseUrl = "https://www.voicecalls.example/mvoip/web/setting_howtouse.asp";
			 } 
		 else if ( lang.equalsIgnoreCase("en") )
		 	{
			 	howToUseUrl = "https://www.voicecalls.example/mvoip/web/setting_howtouse_en.asp";
		 	} 
		 else if ( lang.equalsIgnoreCase("ja") )
		 	{
		 		howToUseUrl = "https://www.voicecalls.example/mvoip/web/setting_howtouse_jp.asp";
		 	} 
		 else if ( lang.equalsIgnoreCase("zh") )
		 	{
		 		howToUseUrl = "https://www.voicecalls.example/mvoip/web/setting_howtouse_ch.asp";
		 	}

		 webView = (WebView) findViewById(R.id.webview);
		 // Both clients are installed before loadUrl() so that the first navigation and progress
		 // callbacks already pass through them.
		 webView.setWebViewClient(new ServiceUrlClient());
		 webView.setWebChromeClient(new ServiceProgressClient());
		 webView.getSettings().setJavaScriptEnabled(true);
		 webView.loadUrl(howToUseUrl);
		 // The page loads while hidden. ServiceProgressClient shows it only when progress reaches
		 // exactly 100.
		 webView.setVisibility(View.GONE);
		 
		 // These views are looked up after loadUrl() but before any progress callback can run,
		 // because WebView delivers those callbacks on the main thread, which is still inside
		 // onCreate.
		 loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
		 loadingLayout.setVisibility(View.VISIBLE);
		 progressBar = (ProgressBar) findViewById(R.id.pb_loading);

	}
	
	/**
	 * Decides link by link whether the WebView loads a URL: false lets the view load it, and true
	 * means the app has handled it.
	 */
	private class ServiceUrlClient extends WebViewClient {
	    
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(null,"::: " + url);
	        // Only https stays in the view; plain http and every other scheme go through the
	        // branches below.
	        if (url.startsWith("https://")) {
	            return false;
	        }
	        
	        // This generic intent is built first but started only at the end, for schemes not
	        // matched below; the application id extra lets a browser reuse one window for this
	        // app.
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
	        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.dradavio.namu");
	        
	        // Returns true even when no SMS app exists, so the WebView never tries to load the
	        // sms: URL itself.
	        if ( url.startsWith("sms:") ) {
	        	Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));            
	            try {
	                startActivity(smsIntent);
	            } catch (ActivityNotFoundException e) {
	                // No app on the device takes this link, so it does nothing.
	            }
	            return true;
	        }
	        
	        if ( url.startsWith("tel:") ) {
	        	// substring(4) removes the "tel:" prefix, so tel:0212345678 gives 0212345678
	        	// before CommonUtils normalizes it.
	        	String phoneNumber = url.substring(4);
	        	
	        	phoneNumber = commonUtils.normalizePhoneNumber(phoneNumber);
	        	
	        	// 콜 발신
	        	app.placeCall(SettingService.this,phoneNumber);
	        	
	        	return true;
	        }
	        
	        if ( url.startsWith("mailto:") ) {
	        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));            
	            try {
	                startActivity(emailIntent);
	            } catch (ActivityNotFoundException e) {
	                // No app on the device takes this link, so it does nothing.
	            }
	        	return true;
	        }
	        
	        // When no app accepts the generic intent, returning false makes the WebView try to
	        // load the URL itself.
	        try {
	        	SettingService.this.startActivity(intent);
	        } catch (ActivityNotFoundException ex) {
	        	return false;
	        }
	        
	        return true;
	    }
	    
	    /**
	     * D-pad left and right move through the WebView history when possible. Every other key,
	     * and left or right at either end of the history, returns false so the WebView handles it
	     * normally.
	     */
	    @Override
	    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
	        int keyCode = event.getKeyCode();
	    	
	        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
	        	if (view.canGoBack()) {
					view.goBack();
					return true;
				}
	        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
	        	if (view.canGoForward()) {
					view.goForward();
					return true;
				}
	        } 
	        return false;
	    }
	}
	
	/**
	 * Copies load progress into progressBar and swaps the loading layout for the page. Any value
	 * below 100 shows the loading layout, and exactly 100 shows the page.
	 */
	public class ServiceProgressClient extends WebChromeClient {
		public ServiceProgressClient() {}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if(newProgress < 100) {
				loadingLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			} else if (newProgress == 100) {
				loadingLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(newProgress);
		}
	}

}
