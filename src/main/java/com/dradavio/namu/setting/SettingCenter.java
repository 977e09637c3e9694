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
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

import java.net.URISyntaxException;

/**
*
* TITLE : 고객센터
* CONTENT : 고객센터 웹페이지 출력을 위한 액티비티
*
*/
public class SettingCenter extends Activity {
	
	Button backButton; // UI 멤버들 선언
	WebView webView; // UI 멤버들 선언
	
	// Custom class members
	CommonUtils commonUtils;
	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
	ApplicationClass app;
	
	LinearLayout loadingLayout;
	ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_center);
		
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
	}
	
	/**
	 * 버튼 초기화를 위한 메소드
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() { // 뒤로가기버튼 클릭시
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String url = "https://www.service-host.example/mvoip/web/setting_info.asp"; // 웹뷰 URL 초기화
		
		//--- 아래는 URL을 나라별로 알맞게 적용하는 것임
		String language = getResources().getConfiguration().locale.getLanguage();
		
		if (language.equalsIgnoreCase("ko"))
			url = "https://www.service-host.example/mvoip/web/setting_info.asp";
		else if (language.equalsIgnoreCase("en"))
			url = "https://www.service-host.example/mvoip/web/setting_info_en.asp";
		else if (language.equalsIgnoreCase("ja"))
			url = "https://www.service-host.example/mvoip/web/setting_info_jp.asp";
		else if (language.equalsIgnoreCase("zh"))
			url = "https://www.service-host.example/mvoip/web/setting_info_ch.asp";
		//--- 여기까지
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new CenterUrlClient()); // 전화, 문자, 메일 링크 처리를 위한 WebView 클라이언트 생성 
		webView.setWebChromeClient(new CenterProgressClient()); // 로딩바를 위한 클라이언트 생성
		webView.getSettings().setJavaScriptEnabled(true); // 웹뷰에서 자바스크립트 실행가능
		webView.loadUrl(url);
		webView.setVisibility(View.GONE); // 초기에는 읽히고 있는 중이기 때문에 웹뷰는 안보이게
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading); // 이것도 로딩바 관련
		loadingLayout.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading); // 이것도 로딩바 관련
	}
	
	/**
	 * 로딩바를 위해 웹뷰를 상속받은 클라이언트 객체
	 */
	public class CenterProgressClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (newProgress < 100) { // 진행치가 100까지 도달하지 않았을 때
				loadingLayout.setVisibility(View.VISIBLE); // 로딩바 보이기
				webView.setVisibility(View.GONE); // 웹뷰 읽음은 안보이기
			} else if (newProgress == 100) { // 진행치가 100일 때
				loadingLayout.setVisibility(View.GONE); // 로딩바 안보이기
				webView.setVisibility(View.VISIBLE); // 웹뷰 보이기 
			}
			progressBar.setProgress(newProgress); // 프로그레스바에 진행치 표시
		}
	}
	
	private class CenterUrlClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(null, "::: " + url);
			if (url.startsWith("http://") || url.startsWith("https://"))
				return false;
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID,
					"com.dradavio.namu");

			boolean retValue = false;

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
				String callNumber = url.substring(4);

				callNumber = commonUtils.normalizePhoneNumber(callNumber);

				app.placeCall(SettingCenter.this, callNumber);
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
				try {
					startActivity(intent);
					retValue = true;
				} catch (ActivityNotFoundException ex) {
				}

				// intent:// 는 설치된 앱을 실행하고, 없으면 마켓으로 이동한다.
				if (url != null && url.startsWith("intent://")) {
					try {
						Intent excepIntent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						excepIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						excepIntent.setComponent(null);
						excepIntent.setSelector(null);

						if (getPackageManager().getLaunchIntentForPackage(
								excepIntent.getPackage()) != null) {
							startActivity(excepIntent);
						} else {
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW);
							marketIntent.setData(Uri
									.parse("market://details?id="
											+ excepIntent.getPackage()));
							startActivity(marketIntent);
						}

						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (url != null && url.startsWith("market://")) {
					try {
						Intent marketIntent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						if (marketIntent != null) {
							marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							marketIntent.setComponent(null);
							marketIntent.setSelector(null);
							startActivity(marketIntent);
						}
						return true;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}

				view.loadUrl(url);
			}

			return retValue;
		}
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			int keyCode = event.getKeyCode();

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
