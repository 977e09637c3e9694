/*
 * Shows the service agreement page in a WebView, with a progress bar shown until the page has
 * fully loaded, and asks for confirmation once the agree box is checked. After the user confirms,
 * AccountCheckThread asks the server whether the stored account is already registered and hands
 * the raw reply to accountCheckHandler on the main thread. A reply of "N" opens SettingJoin2 and
 * closes this screen. Any other reply shows a notice that closes the screen when dismissed.
 * onCreate must run initHelpers before the check thread can start, because the thread uses
 * commonUtils and accountPrefs.
 */
package com.dradavio.namu.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

/**
 * 약관을 보여주고, 동의하면 가입 여부를 확인하는 Activity
 */
public class SettingJoin extends Activity {

	Button btnBack;
	WebView webAgreement;
	LinearLayout loadingLayout;
	ProgressBar loadingBar;
	CheckBox agreeCheck;
	
	ProgressDialog progressDialog;
	
	ApplicationClass app;
	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; Android throws if content has
		// already been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_join);
		
		//추가적으로 셋업한다
		setupOptional();

		//전역변수 초기화
		initHelpers();

		//화면요소 초기화
		initViews();
	}
	
	
    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume(){
        super.onResume();
    }
	
	
	/**
	 * 전역변수 초기화
	 */
	public void initHelpers() {

		commonUtils = new CommonUtils();
		accountPrefs = new AccountPrefs();
		varcallPrefs = new VarcallPrefs();
		// The cast holds only while the manifest's application class is ApplicationClass; any
		// other class throws ClassCastException.
		app = (ApplicationClass)getApplicationContext();

    }
	
	
	/**
	 * 화면요소 초기화
	 */
    @SuppressLint("SetJavaScriptEnabled")
	public void initViews() {
	
    	// "<" Button
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// WebView
		webAgreement = (WebView)findViewById(R.id.wv_agreements);
		webAgreement.setWebViewClient(new WebViewClient());
		webAgreement.getSettings().setJavaScriptEnabled(true);
		webAgreement.loadUrl("http://www.voip-service.example/mvoip/agreements/namu_contract070.html");
		// The page stays hidden behind loadingLayout until ProgressChromeClient reports 100, so a
		// half-loaded agreement is never shown.
		webAgreement.setVisibility(View.GONE);
		
		webAgreement.setWebChromeClient(new ProgressChromeClient());
		
		loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingBar = (ProgressBar)findViewById(R.id.pb_loading);
		
		
		// CheckBox
		agreeCheck = (CheckBox)findViewById(R.id.cb_agree);
		agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the checked transition opens the dialog. Choosing "no" unchecks the box,
				// which calls this listener again with false, so no second dialog appears.
				if (isChecked) {
					// Show Comfirm Message
					AlertDialog.Builder confirmAlert = new AlertDialog.Builder(SettingJoin.this);
					confirmAlert.setMessage("약관에 동의하고, 진행하시겠습니까?");
					confirmAlert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
				        	AccountCheckThread th = new AccountCheckThread();
				        	// The server call runs off the main thread, and its answer comes back
				        	// only through accountCheckHandler.
				        	th.start();
							
						}
					});
					confirmAlert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							agreeCheck.setChecked(false);
						}
					});
					confirmAlert.show();
				}
			}
		});
    	
	}
    
    
    public void setupOptional() {        
    }
	
	
	/**
     * WebChromeClient 클래스
     */
    public class ProgressChromeClient extends WebChromeClient {
        @Override 
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);     
            // For example, progress 45 keeps the loading layout up with the bar at 45, and only
            // exactly 100 swaps it for the page. The bar is updated in both cases.
            if(progress < 100){
                loadingLayout.setVisibility(View.VISIBLE);
                webAgreement.setVisibility(View.GONE);                
            }else if (progress == 100) {
            	loadingLayout.setVisibility(View.GONE);
                webAgreement.setVisibility(View.VISIBLE);  
            }
            loadingBar.setProgress(progress);
        }
	}
	
    
    /*
     * Handler
     */
	Handler accountCheckHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String resultStr = (String)msg.obj;
			// Only "N" or "n" continues to sign-up; every other reply, error text included, is
			// treated as an existing account.
			if (resultStr.equalsIgnoreCase("N")) {//가입여부 체크결과 == 가입안됨
				Intent i = new Intent(SettingJoin.this, SettingJoin2.class);
				startActivity(i);
				finish();
			} else {
				AlertDialog.Builder regAlert = new AlertDialog.Builder(SettingJoin.this);
				regAlert.setMessage("이미 가입된 계정입니다. 나무계정에서 확인바랍니다.");
				regAlert.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				regAlert.show();
			}
		}
	};
	
	
	/*
     * Thread
     */
	public class AccountCheckThread extends Thread {

		@Override
		public void run() {

			String apiUrl = commonUtils.buildVoipUrl(SettingJoin.this);
			// req=24 is the registration check, keyed by the account number read from
			// AccountPrefs.
			apiUrl += "req=24&accountno=" + accountPrefs.getAccountNo(SettingJoin.this);
			String result = commonUtils.fetchUrl(apiUrl);
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Message.obtain reuses a pooled message instead of allocating a new one.
			Message message = Message.obtain();
            message.obj = result;
            accountCheckHandler.sendMessage(message);
			
		}
	}
}
