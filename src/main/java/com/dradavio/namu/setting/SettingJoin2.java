/*
 * Runs a two-step sign-up on a single screen. In step 1 the user enters name, birth date and
 * email; the auth button validates them and starts EmailAuthThread (req=36). emailAuthHandler
 * stores the reply as the expected code and reveals the code field and the next button. Next
 * compares the typed code with that reply, then slides to step 2, plan selection beside a
 * locale-specific plan page. Submitting sends req=23 through PlanSubmitThread and opens
 * SettingJoin3 with the entered values. The step field records which panel is showing and routes
 * the btn_pre/btn_next clicks, and every network reply returns to main-looper handlers.
 */
package com.dradavio.namu.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

/**
 * 약관 동의하기를 선택한 경우 처리하는 Activity
 */
public class SettingJoin2 extends Activity implements View.OnClickListener {

	Button btnBack;
	Button btnPrev;
	Button btnNext;	
	
	Button btnPrev1;
	Button btnNext1;
	
	LinearLayout layoutStep1;
	EditText nameInput;
	EditText birthInput;
	EditText emailInput;
	Button authButton;
	LinearLayout authNoLayout;
	EditText authNoInput;
	
	LinearLayout layoutStep2;
	CheckBox plan1Check;
	CheckBox plan2Check;
	CheckBox plan3Check;
	
	ProgressDialog progressDialog;
	
	ApplicationClass app;
	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	
	
	/*
	 * Code 영역 GLOBAL 변수
	 */
	
	// View 상태값 - 1 : 개인정보 입력, 2 : 요금제선택
	public int step = 1;
	
	/**
	 * Holds the code returned by the email request. It stays empty until emailAuthHandler sets it,
	 * and validateAndAdvance compares the typed code against it.
	 */
	String authNumber = "";
	
	WebView planWebView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_join_2);		

		//전역변수 초기화
		initHelpers();

		//화면요소 초기화
		initViews();
	}
	
	
	/**
	 * 전역변수 초기화
	 */
	public void initHelpers() {

		commonUtils = new CommonUtils();
		accountPrefs = new AccountPrefs();
		varcallPrefs = new VarcallPrefs();
		app = (ApplicationClass)getApplicationContext();

    }
	
	
	/**
	 * 화면요소 초기화
	 */
	public void initViews() {
		
    	// "<" Button
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		// "<" Button
		btnPrev = (Button)findViewById(R.id.btn_pre);
		// INVISIBLE keeps the button's space in the layout on step 1; validateAndAdvance shows it
		// on step 2.
		btnPrev.setVisibility(View.INVISIBLE);
		btnPrev.setOnClickListener(this);
		
	    // ">" Button
		btnNext = (Button)findViewById(R.id.btn_next);
		// Next stays hidden until emailAuthHandler receives a code, so step 1 cannot be submitted
		// before an email has been sent.
		btnNext.setVisibility(View.GONE);
		btnNext.setOnClickListener(this);
		
		// "<" Button
		btnPrev1 = (Button)findViewById(R.id.btn_pre1);
		btnPrev1.setVisibility(View.INVISIBLE);
		btnPrev1.setOnClickListener(this);
		
	    // ">" Button
		btnNext1 = (Button)findViewById(R.id.btn_next1);
		btnNext1.setOnClickListener(this);
    	
		
    	// Step 1
    	layoutStep1 = (LinearLayout)findViewById(R.id.ll_1);
    	layoutStep1.setVisibility(View.VISIBLE);
    	
    	nameInput = (EditText)findViewById(R.id.et_name);
    	birthInput = (EditText)findViewById(R.id.et_birth);
		emailInput = (EditText)findViewById(R.id.et_email);
		
		authButton = (Button)findViewById(R.id.btn_auth);
		authButton.setOnClickListener(this);
		
		authNoLayout = (LinearLayout)findViewById(R.id.ll_authno);
		authNoLayout.setVisibility(View.GONE);
		
		authNoInput = (EditText)findViewById(R.id.et_authno);
		
		// Step 2
    	layoutStep2 = (LinearLayout)findViewById(R.id.ll_2);
    	layoutStep2.setVisibility(View.GONE);
    	
    	plan1Check = (CheckBox)findViewById(R.id.cb_pay1);
    	plan2Check = (CheckBox)findViewById(R.id.cb_pay2);
    	plan3Check = (CheckBox)findViewById(R.id.cb_pay3);
    	
    	// The three boxes act as one radio group: checking one unchecks the others. Those unchecks
    	// reach the other listeners with false and are ignored, and setChecked(true) on an
    	// already-checked box fires nothing, so the calls do not loop.
    	plan1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					plan1Check.setChecked(true);
					plan2Check.setChecked(false);
					plan3Check.setChecked(false);
				}
			}
		});
		
		plan2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					plan1Check.setChecked(false);
					plan2Check.setChecked(true);
					plan3Check.setChecked(false);
				}
			}
		});
		
		plan3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					plan1Check.setChecked(false);
					plan2Check.setChecked(false);
					plan3Check.setChecked(true);
				}
			}
		});
		
		loadPlanWebView();
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	public void loadPlanWebView() {		
		
		String url = "http://www.voip-service.example/mvoip/web/plan_update.html";
		
		// The plan page is chosen by locale language; any language other than en, ja or zh keeps
		// the Korean default URL.
		String language = getResources().getConfiguration().locale.getLanguage();
		if (language.equalsIgnoreCase("ko")) {//한국어
			url = "http://www.voip-service.example/mvoip/web/plan_update.html";
		} else if (language.equalsIgnoreCase("en")) {//영어
			url = "http://www.voip-service.example/mvoip/web/plan_update_en.html";
		} else if (language.equalsIgnoreCase("ja")) {//일본어
			url = "http://www.voip-service.example/mvoip/web/plan_update_jp.html";
		} else if (language.equalsIgnoreCase("zh")) {//중국어
			url = "http://www.voip-service.example/mvoip/web/plan_update_ch.html";
		}
		
		planWebView = (WebView)findViewById(R.id.webview);
		planWebView.setWebViewClient(new LinkWebViewClient());
		planWebView.getSettings().setJavaScriptEnabled(true);
		planWebView.loadUrl(url);
		planWebView.setVisibility(View.VISIBLE);
		
	}
	
	
	/*
	 * Listener
	 */
    public void onClick(View v) {
    	final int id = v.getId();
    	switch(id) {
    	case R.id.btn_back: //Activity 종료
    		finish();
    		break;
    	case R.id.btn_pre: //이전 step으로 이동
    		// btn_pre acts only on step 2; on step 1 it is invisible and a click does nothing.
    		switch (step) {
    		case 2: //요금제 선택화면(step-2)
    			goToPreviousStep();
    			break;
    		}
    		break;
    	case R.id.btn_next: //다음 step으로 이동
    		switch (step) {
    		case 1: //개인정보 입력화면(step 1)
    			String name = nameInput.getText().toString();
    			String birth = birthInput.getText().toString();
    			String mail = emailInput.getText().toString();
    			String auth = authNoInput.getText().toString();
    			validateAndAdvance(name, birth, mail, auth);
    			break;
    		case 2: //요금제선택화면(step 2)
    			// Back is hidden while the plan is being submitted; submitPlan shows it again if
    			// no plan was chosen.
    			btnBack.setVisibility(View.INVISIBLE);
    			submitPlan();
    			break;
    		}
    		break;
    	case R.id.btn_pre1: //이전 step으로 이동
    		goToPreviousStep();
    		break;
    	case R.id.btn_next1: //다음 step으로 이동
    		btnBack.setVisibility(View.INVISIBLE);
    		submitPlan();
    		break;
    	case R.id.btn_auth: //인증번호 발송
    		validateEmailAuth(emailInput.getText().toString(), nameInput.getText().toString(), birthInput.getText().toString());
    		break;
    	}
	}
    
    
    @Override
	protected void onDestroy() {
    	// Dismissing here keeps a dialog that is still open from outliving the activity's window.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
		super.onDestroy();
	}
	
	
	/*
	 * Inner Class
	 */
    private class LinkWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(null, ":::"  + " " + url);
			if (!url.startsWith("http://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.dradavio.namu");
				
				// sms: and mailto: replace the view intent with SENDTO. tel: links are consumed
				// without any action.
				if (url.startsWith("sms:")) {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						SettingJoin2.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes this link, so it does nothing.
					}
					return true;
				} else if (url.startsWith("tel:")) {
					return true;
				} else if (url.startsWith("mailto:")) {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url)); 
					try {
						SettingJoin2.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes this link, so it does nothing.
					}
					return true;
				} else {
					try {
						SettingJoin2.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						return false;    // Notify WebView that this URL should be loaded as usual.
					}
					return true;
				}
				
			} else {
				return false; // WebView로 로딩하기
			}
		}

		public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent event) {
			// D-pad left and right move through the WebView history when they can. All other keys
			// return false so the WebView handles them.
			int keyCode = event.getKeyCode();
			// Change WebView History using Hard-Key
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (webView.canGoForward()) {
					webView.goForward();
					return true;
				}
			}
			return false;
		}
    }
    
    
    /*
     * Thread
     */
    public class PlanSubmitThread extends Thread {
    	
    	private String userName = "";
		private String birth = "";
		private String email = "";
		private String plan;
		
		public PlanSubmitThread(String name, String birth, String email, String plan) {
			this.userName = name;
			this.birth = birth;
			this.email = email;
			this.plan = plan;
		}

		@Override
		public void run() {			
			
			String apiUrl = commonUtils.buildVoipUrl(SettingJoin2.this);
			// Only the name is URL-encoded, and the encoded form is also what goes into the "name"
			// extra for SettingJoin3; birth and plan are appended as typed.
			userName = commonUtils.urlEncodeUtf8(userName);
			apiUrl += "req=23&accountno="+accountPrefs.getAccountNo(SettingJoin2.this)+"&name="+userName+"&birth="+birth+"&plan="+plan;
			// The reply is ignored, and SettingJoin3 opens whatever the server answered.
			commonUtils.fetchUrl(apiUrl);
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Intent intent = new Intent(SettingJoin2.this, SettingJoin3.class);
			intent.putExtra("name", userName);
			intent.putExtra("birth", birth);
			intent.putExtra("email", email);
			intent.putExtra("plan", plan);
			startActivity(intent);
			finish();
		}
    }
	
    public class IdentityCheckThread extends Thread {
		private String userName = "";
		private String birth = "";
		private String phoneNo = "";
		
		IdentityCheckThread(String name, String birth, String phone) {
			this.userName = name;
			this.birth = birth;
			this.phoneNo = phone;
		}

		@Override
		public void run() {			
			
			String apiUrl = commonUtils.buildVoipUrl(SettingJoin2.this);
			// req=43 checks name and birth against the phone number, with the name appended
			// without encoding, unlike the other two requests.
			apiUrl += "req=43&accountno="+accountPrefs.getAccountNo(SettingJoin2.this)+"&name="+userName+"&birth="+birth+"&phoneno="+phoneNo;
			String result = commonUtils.fetchUrl(apiUrl);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// The reply is handed to identityHandler on the main thread.
			Message message = new Message();
			message.obj = result;
			identityHandler.sendMessage(message);
		}
    }
    
    
    public class EmailAuthThread extends Thread {
		private String email = "";
		private String userName = "";
		private String birth = "";
		
		EmailAuthThread(String email, String name, String birth) {
			this.email = email;
			this.userName = name;
			this.birth = birth;
		}

		@Override
		public void run() {			
			
			String apiUrl = commonUtils.buildVoipUrl(SettingJoin2.this);
			// req=36 asks the server to mail a code. The name is encoded, while birth and the
			// address are appended raw.
			apiUrl += "req=36&accountno="+accountPrefs.getAccountNo(SettingJoin2.this) + "&name="+commonUtils.urlEncodeUtf8(userName)+"&birth="+birth+"&mailto="+email;
			String result = commonUtils.fetchUrl(apiUrl);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			Message message = new Message();
			message.obj = result;
			emailAuthHandler.sendMessage(message);
		}
    }
    
    
    /*
     * 사용자 메소드
     */
    // emailAuthHandler를 사용하기 위한 메소드
    public void validateEmailAuth(String email, String userName, String birth) {  	
    	
    	// Fields are checked in the order name, birth, email, each for null and then empty; the
    	// first missing one raises an alert and stops. For email, the only format rule is the
    	// presence of "@".
    	if (userName == null) {
    		commonUtils.showAlert(this, "이름을 입력해주세요.");
    		return;
    	}
    	else if (userName.equalsIgnoreCase("")) {
    		commonUtils.showAlert(this, "이름을 입력해주세요.");
    		return;
    	}
    	
    	if (birth == null) {
    		commonUtils.showAlert(this, "생년월일을 입력해주세요.");
    		return;
    	}
    	else if (birth.equalsIgnoreCase("")) {
    		commonUtils.showAlert(this, "생년월일을 입력해주세요.");
    		return;
    	}
    	
    	if (email == null) {
    		commonUtils.showAlert(this, "이메일을 입력해주세요.");
    		return;
    	}
    	else if (email.equalsIgnoreCase("")) {
    		commonUtils.showAlert(this, "이메일을 입력해주세요.");
    		return;
    	}
    	
    	if (!email.contains("@")) {
    		commonUtils.showAlert(this, "이메일형식이 올바르지 않습니다.");
    		return;
    	}   	
    	
    	// The dialog can be cancelled with back but not by touching outside it; the worker thread
    	// dismisses it when the reply arrives.
    	progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
		progressDialog.setCancelable(true);
      	progressDialog.setCanceledOnTouchOutside(false);
      	EmailAuthThread th = new EmailAuthThread(email, userName, birth);
      	th.start();
    }
    
    
	public void validateAndAdvance(String name, String birth, String email, String auth) {
		// Hide Keyboard
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(birthInput.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
		
		// 입력값 확인
		if (email.equalsIgnoreCase("")) {
			commonUtils.showAlert(this, "이메일을 입력해 주세요.");
			return;
		}
		
		if (!email.contains("@")) {
			commonUtils.showAlert(this, "이메일형식이 올바르지 않습니다.");
			return;
		}
		
		// 인증번호 확인
		if (TextUtils.isEmpty(auth)) {
			commonUtils.showAlert(this, "인증번호를 입력해 주세요.");
			return;
		}
		
		// The comparison ignores case, so a server code "A1b2" accepts "a1B2". An empty authNumber
		// cannot match, because an empty input was already rejected above.
		if (!authNumber.equalsIgnoreCase(auth)) {
			commonUtils.showAlert(this, "인증번호가 다릅니다. 다시 확인해 주세요.");
			return;
	    }

		
		// Both panels are made visible so both slide animations can be started before step 1 is
		// set to GONE.
		layoutStep1.setVisibility(View.VISIBLE);
		layoutStep2.setVisibility(View.VISIBLE);
		
		Animation animSlide = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
	    // Both animations start after a 20 ms offset.
	    animSlide.setStartOffset(20);
	    layoutStep2.startAnimation(animSlide);

	    animSlide = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
	    animSlide.setStartOffset(20);
	    layoutStep1.startAnimation(animSlide);
		
	    layoutStep2.setVisibility(View.VISIBLE);
		layoutStep1.setVisibility(View.GONE);  		
		// From here, btn_pre and btn_next act on plan selection instead of the details form.
		step = 2;
	    btnPrev.setVisibility(View.VISIBLE);
	    
	}
    
	
	/**
	 * Mirrors validateAndAdvance: slides step 1 back in from the left, hides step 2, resets step
	 * to 1 and hides btnPrev. The typed fields and the received code are kept.
	 */
	public void goToPreviousStep() {
		
		layoutStep2.setVisibility(View.VISIBLE);
		layoutStep1.setVisibility(View.VISIBLE);
		
		Animation animSlide = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
	    animSlide.setStartOffset(20);
	    layoutStep1.startAnimation(animSlide);

	    animSlide = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
	    animSlide.setStartOffset(20);
	    layoutStep2.startAnimation(animSlide);
		
	    layoutStep1.setVisibility(View.VISIBLE);
		layoutStep2.setVisibility(View.GONE);
		step = 1;
		btnPrev.setVisibility(View.INVISIBLE);
		
	}
	
	
	public void submitPlan() {
		
		// Boxes are checked in order, so the first checked plan wins; the listeners already keep
		// at most one checked.
		String plan = "";
		if (plan1Check.isChecked()) {
			plan = "plan1";
		}
		else if (plan2Check.isChecked()) {
			plan = "plan2";
		}
		else if (plan3Check.isChecked()) {
			plan = "plan3";
		}
		else {
			commonUtils.showAlert(this, "플랜을 선택해 주세요.");
			btnBack.setVisibility(View.VISIBLE);
			return;
		}
	
		progressDialog = ProgressDialog.show(this, "", "잠시만 기다려주세요..");
		progressDialog.setCancelable(true);
      	progressDialog.setCanceledOnTouchOutside(false);
		
		// Name, birth and email are read again at submit time, so edits made after step 1 are what
		// get sent.
		PlanSubmitThread th = new PlanSubmitThread(nameInput.getText().toString(), birthInput.getText().toString(), emailInput.getText().toString(), plan);
      	th.start();
	}
	
	
	/*
	 * Handler 객체
	 */
	Handler authNumberHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			String resultStr = (String)message.obj;
			// Replies containing "ERR" with "001" or "002" raise an alert and stop. An "ERR" reply
			// with any other code falls through and is stored as the phone number.
			if (resultStr.contains("ERR")) {
				if (resultStr.contains("001")) {
					commonUtils.showAlert(SettingJoin2.this, "가입자 번호가 없습니다.");
					return;
				} else if (resultStr.contains("002")) {
					commonUtils.showAlert(SettingJoin2.this, "가입자 번호를 찾을 수 없습니다.");
					return;
				}
			}
			
			// The reply is saved as the phone number, then read back from AccountPrefs to start
			// the identity check.
			accountPrefs.setPhone(SettingJoin2.this, resultStr);
			IdentityCheckThread th = new IdentityCheckThread(nameInput.getText().toString(), birthInput.getText().toString(), accountPrefs.getPhone(SettingJoin2.this));
			th.start();
			
		}
	};
	
		
	Handler identityHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			String resultStr = (String)message.obj;
			commonUtils.logDebug("SettingJoin2.java", resultStr);
			// "N" means the details do not match the account. Any other reply starts
			// EmailAuthThread with the current fields, without showing a progress dialog.
			if (resultStr.equalsIgnoreCase("N")) {
				commonUtils.showAlert(SettingJoin2.this, "가입자 정보와 일치하지 않습니다.");
				return;
			} else {
				EmailAuthThread th = new EmailAuthThread(emailInput.getText().toString(), nameInput.getText().toString(), birthInput.getText().toString());
				th.start();
			}
		}
	};
	
	
	Handler emailAuthHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			String resultStr = (String)message.obj;
			// "ERR:" and "FAIL:" replies stop without setting a code; only code "001" shows an
			// alert, and other codes fail silently.
			if (resultStr.contains("ERR:")) {
				if (resultStr.contains("001")) {
					commonUtils.showAlert(SettingJoin2.this, "이메일을 입력해주세요.");
				}
				return;
			}
			if (resultStr.contains("FAIL:")) {
				if (resultStr.contains("001")) {
					commonUtils.showAlert(SettingJoin2.this, "이미 존재하는 이메일입니다.");
				}
				return;
			}
			
			commonUtils.showAlert(SettingJoin2.this, emailInput.getText().toString() + "로 이메일을 전송하였습니다.");
			
			// The entire reply becomes the expected code, so validateAndAdvance later matches it
			// against the whole typed value.
			authNumber = resultStr;
			authNoLayout.setVisibility(View.VISIBLE);
			authButton.setVisibility(View.GONE);
			btnNext.setVisibility(View.VISIBLE);
		}
	};
		
}
