/*
 * Shows a web FAQ page in a WebView. It picks the page by device language, with cookies accepted,
 * and clears the view's history and cache before loading. FaqProgressClient keeps the page hidden
 * behind the loading layout until progress reaches 100. FaqUrlClient lets http and https links
 * load inside the view. It sends sms and mailto links to SENDTO intents and tel links to the app's
 * placeCall. It opens other schemes through a browsable VIEW intent, and the D-pad left and right
 * keys move through the page history.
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
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

/**
*
* TITLE : FAQ
* CONTENT : FAQ 출력을 위한 액티비티
*
*/
public class SettingFAQ extends Activity {

	Button backButton;
	WebView webView;
	
	// Custom class members
	CommonUtils commonUtils;
	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
	ApplicationClass app;
	
	/**
	 * Shown instead of the WebView while the page is loading.
	 */
	LinearLayout loadingLayout;
	ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_faq);
		
		initServices(); // 서비스 멤버 초기화를 위한 메소드
		initViews(); // 버튼 초기화를 위한 메소드
	}
	
	/**
	 * 서비스 멤버 초기화를 위한 메소드
	 */
	public void initServices() {
		commonUtils			= new CommonUtils();
		accountPrefs		= new AccountPrefs();
		varcallPrefs		= new VarcallPrefs();
		app					= (ApplicationClass) getApplicationContext();
		commonUtils.logDebug("SettingFAQ", "FAQ"); // 디버그 로그 출력
	}
	
	/**
	 * 버튼 초기화를 위한 메소드
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // 뒤로가기버튼 클릭시
			}
		});
		
		// The English page is the default. Only "ko" selects a different page, and the ja and zh
		// branches also give the English URL.
		String url = "https://www.service-host.example/mvoip/web/setting_faq_en.asp"; // 웹뷰 URL 초기화
		
		//--- 아래는 URL을 나라별로 알맞게 적용하는 것임
		String language = getResources().getConfiguration().locale.getLanguage();
		
		// Compares only the language code of the configuration locale, such as "ko", so the region
		// is ignored.
		if (language.equalsIgnoreCase("ko"))
			url = "https://www.service-host.example/mvoip/web/setting_faq.asp";
		else if (language.equalsIgnoreCase("en"))
			url = "https://www.service-host.example/mvoip/web/setting_faq_en.asp";
		else if (language.equalsIgnoreCase("ja"))
			url = "https://www.service-host.example/mvoip/web/setting_faq_en.asp";
		else if (language.equalsIgnoreCase("zh"))
			url = "https://www.service-host.example/mvoip/web/setting_faq_en.asp";
		//--- 여기까지
		
		CookieSyncManager mCookieSyncMngr = CookieSyncManager
				.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are accepted and synced before loadUrl, so the page can set cookies during its
		// first load.
		cookieManager.setAcceptCookie(true);
		mCookieSyncMngr.sync();

		webView = (WebView) findViewById(R.id.webview);
		// Clears history and cache, including disk files because of the true argument, so the page
		// is fetched again rather than served from cache.
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearView();
		webView.setWebViewClient(new FaqUrlClient());
		webView.setWebChromeClient(new FaqProgressClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		
		// Hidden until FaqProgressClient reports progress 100. Progress callbacks come through the
		// UI thread, so they follow this line.
		webView.setVisibility(View.GONE); // 초기에는 읽히고 있는 중이기 때문에 웹뷰는 안보이게
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading); // 이것도 로딩바 관련
		loadingLayout.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading); // 이것도 로딩바 관련
	}
	
	public class FaqProgressClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Every new navigation drops progress below 100 again, which hides the page and shows
			// the loading bar until it finishes.
			if(newProgress < 100){
				loadingLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
			else if(newProgress == 100){
				loadingLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(newProgress);
		}
	}
	
	private class FaqUrlClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(null, "::: " + url);
			// Returning false lets the WebView load web links itself.
			if (url.startsWith("http://") || url.startsWith("https://"))
				return false;

			// Built before the checks but used only in the last else branch, for schemes other
			// than sms, tel and mailto.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID,
					"com.dradavio.namu");

			boolean retValue = false;

			// If no app can handle the link, the exception is ignored, but true is still returned
			// so the WebView does not try to load the link.
			if (url.startsWith("sms:")) {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.parse(url));

				try {
					startActivity(smsIntent);
				} catch (ActivityNotFoundException e) {
					// No app on the device takes this link, so it does nothing.
				}
				retValue = true;

			} else if (url.startsWith("tel:")) {
				// substring(4) removes "tel:". For example, "tel:02-123" gives "02-123" before it
				// is normalized.
				String callNumber = url.substring(4);

				callNumber = commonUtils.normalizePhoneNumber(callNumber);

				// The call goes through the app's own placeCall, not a dial intent.
				app.placeCall(SettingFAQ.this, callNumber);
				retValue = true;

			} else if (url.startsWith("mailto:")) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.parse(url));
				try {
					startActivity(emailIntent);
				} catch (ActivityNotFoundException e) {
					// No app on the device takes this link, so it does nothing.
				}
				
				retValue = true;
			} else {
				// For other schemes, if no activity is found, retValue stays false and the WebView
				// attempts the URL itself.
				try {
					startActivity(intent);
					retValue = true;
				} catch (ActivityNotFoundException ex) {
				}

			}

			return retValue;
		}
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			int keyCode = event.getKeyCode();

			// Returning true consumes the key. When there is no history in that direction, the
			// method returns false so the WebView handles the key.
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (view.canGoBack()) { // 뒤로갈 history가 남아있다면 뒤로간다.
					view.goBack();
					return true;
				 }
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (view.canGoForward()) { // 앞으로갈 history가 남아있다면
                    view.goForward(); // 앞으로간다.
                    return true;
                }
			}
			return false;
		}
	}
}
