/*
 * Verifies a phone number by a code before saving it as the account's own number and caller ID.
 * The number field is prefilled from the device, and pressing the auth button makes a 4-digit
 * code, keeps it in authCode and starts AuthRequestThread, which sends the code, number and
 * account number to the VoIP server. authHandler runs on the main thread, and on any reply without
 * "ERR" it reveals the code row and the submit button. Submitting compares the typed code with
 * authCode, then CallerIdThread sends two requests in turn, and submitHandler saves the number and
 * shows a success dialog that closes the screen. Each thread is started after a progress dialog is
 * shown, and its handler dismisses it.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

/**
 * Activity for caller ID authentication.
 */
public class SettingMyaccCidAuth extends Activity implements View.OnClickListener{

	Button btnBack;

	/**
	 * The number being verified: it is read again at submit time and again when the success reply
	 * arrives, and it is made unfocusable once a code request succeeds.
	 */
	EditText editMyno;

	Button btnAuth;

	/**
	 * The code row starts hidden and appears only after the server accepts a code request.
	 */
	LinearLayout layoutAuth;
	EditText editAuth;

	/**
	 * The submit button is hidden at first and replaces btnAuth after a code request succeeds.
	 */
	Button btnSubmit;


	CommonUtils commonUtils;		// Misc functions

	AccountPrefs accountPrefs;		// Shared prefs for account
	VarcallPrefs varcallPrefs;

	ApplicationClass app;

	/*
	 * Variables
	 */
	String authCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

       	// No title bar and portrait mode always
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setting_myacc_cid_auth);
		// Bound once, so a code field that a reply has shown stays when the user comes back.
		initServices();
		// bindViews reaches commonUtils through loadSavedMyno, so it must run after initServices.
		bindViews();
	}

	/*
	 * Method for initializing necessary services
	 */
	public void initServices(){
		commonUtils = new CommonUtils();
		accountPrefs = new AccountPrefs();
		varcallPrefs = new VarcallPrefs();
		// The application object supplies the shared progress dialog used around both server
		// requests.
		app = (ApplicationClass)getApplicationContext();
	}

	/*
	 * Method for initializing views
	 */
	public void bindViews(){
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		editMyno = (EditText)findViewById(R.id.et_myno);
		btnAuth = (Button)findViewById(R.id.btn_auth);
		btnAuth.setOnClickListener(this);

		layoutAuth = (LinearLayout)findViewById(R.id.ll_auth);
		layoutAuth.setVisibility(View.GONE);
		editAuth = (EditText)findViewById(R.id.et_auth);

		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		btnSubmit.setVisibility(View.GONE);

		loadSavedMyno();
	}

	/*
	 * Method for loading a saved phone number
	 */
	public void loadSavedMyno(){
		// own phone number, if any
		String ownMyno = commonUtils.getOwnPhoneNumber(SettingMyaccCidAuth.this);

		// A device that reports no number leaves the field empty, and requestAuth then rejects the
		// empty input.
		if (ownMyno == null)
			ownMyno = "";

		editMyno.setText(ownMyno);
	}

	/*
	 *  (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_auth:
			String myno = editMyno.getText().toString();
			// The text is sent as typed, with no trimming.
			requestAuth(myno);
			break;
		case R.id.btn_submit:
			String auth = editAuth.getText().toString();
			// The number is read from the field again here rather than kept from requestAuth.
			verifyAuth(auth, editMyno.getText().toString());
			break;
		}
	}

	/*
	 * Let server to send auth code to the phone
	 */
	public void requestAuth(String phoneNumber) {
		// Null and empty input show the same prompt and send nothing, while text of only spaces
		// passes both checks.
		if (phoneNumber == null){
			commonUtils.showAlert(this, getString(R.string.sma_input_myno));
			return;
		}

		if (phoneNumber.equalsIgnoreCase("")){
			commonUtils.showAlert(this, getString(R.string.sma_input_myno));
			return;
		}

		// A new code is stored in authCode before the thread starts so verifyAuth can compare
		// against it later, and each press replaces the previous code.
		app.showProgress(SettingMyaccCidAuth.this, getString(R.string.loading));

		// make a 4 digit code
		authCode = commonUtils.generateRandomDigits(4);

		(new AuthRequestThread(authCode, phoneNumber)).start();
	}

	/**
	 * Keeps its own copies of the code and number, so a later press that replaces authCode does
	 * not change what this request sends.
	 */
	public class AuthRequestThread extends Thread {
		private String phoneNum;
		private String authCode;

		public AuthRequestThread(String auth, String number) {
			super();
			authCode = auth;
			phoneNum = number;
		}

		public void run() {
			// The query pairs are appended straight onto the base from buildVoipUrl; for number
			// 01012345678 and code 4821 the tail reads
			// req=38&accountno=…&phonenum=01012345678&auth=4821.
			String server = commonUtils.buildVoipUrl(SettingMyaccCidAuth.this);
			StringBuffer sb = new StringBuffer().append(server);
			sb.append("req=38");
			sb.append("&accountno=").append(accountPrefs.getAccountNo(SettingMyaccCidAuth.this));
			sb.append("&phonenum=").append(phoneNum);
			sb.append("&auth=").append(authCode);
			String url = sb.toString();
			// Runs on this worker thread, and the reply, which may be null, is handed to
			// authHandler as it is.
			String response = commonUtils.fetchUrl(url);

			Message msg = new Message();
			msg.obj = response;

			authHandler.sendMessage(msg);
		}
	}


	/**
	 * Bound to the main looper, so the views can be changed here, and the progress dialog is
	 * dismissed before any check so every reply path removes it.
	 */
	Handler authHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			String response = (String)msg.obj;

			app.dismissProgress();

			// A null reply or one containing "ERR" leaves the screen unchanged and shows no
			// message.
			if (response == null)
				return;

			if (response.contains("ERR")){
				return;
			}

			layoutAuth.setVisibility(View.VISIBLE);
			btnAuth.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.VISIBLE);

			// Stops the number from being edited once a code has been sent for it.
			editMyno.setFocusable(false);

		}
	};


	/*
	 * Compare the auth code and send caller ID to the server
	 */
	public void verifyAuth(String auth, String myno){
		// null or empty check
		if (myno == null){
			// The number is checked before the code, so an empty number is reported even when the
			// code is also empty.
			commonUtils.showAlert(this, getString(R.string.sma_input_myno));
			return;
		}

		if (myno.equalsIgnoreCase("")){
			commonUtils.showAlert(this, getString(R.string.sma_input_myno));
			return;
		}

		// null or empty check
		if (auth == null){
			commonUtils.showAlert(this, getString(R.string.sma_input_authno));
			return;
		}

		if (auth.equalsIgnoreCase("")){
			commonUtils.showAlert(this, getString(R.string.sma_input_authno));
			return;
		}

		// authentication number check
		if (!auth.equalsIgnoreCase(authCode)){
			// Shown when the typed code does not equal, ignoring case, the last code made by
			// requestAuth, and nothing is sent.
			commonUtils.showAlert(this, getString(R.string.sma_different_authno));
			return;
		}

		// Dismissed in submitHandler when CallerIdThread replies.
		app.showProgress(SettingMyaccCidAuth.this, getString(R.string.loading));

		// send caller id
		(new CallerIdThread(myno)).start();
	}

	/**
	 * Makes two requests in order on one thread: the caller ID request, whose reply is ignored,
	 * and then the phone number request, whose reply alone decides the outcome.
	 */
	public class CallerIdThread extends Thread {
		private String callerId;

		public CallerIdThread(String myno) {
			super();
			callerId = myno;
		}

		public void run() {
			String server = commonUtils.buildVoipUrl(SettingMyaccCidAuth.this);
			String accountNo = accountPrefs.getAccountNo(SettingMyaccCidAuth.this);
			StringBuffer sb = new StringBuffer().append(server);
			sb.append("req=03");
			sb.append("&accountno=").append(accountNo);
			sb.append("&callerid=").append(callerId);
			String url = sb.toString();
			// The reply to this first request is discarded.
			commonUtils.fetchUrl(url);

			sb = new StringBuffer().append(server);
			sb.append("req=32");
			sb.append("&accountno=").append(accountNo);
			sb.append("&phonenum=").append(callerId);
			url = sb.toString();

			String response = commonUtils.fetchUrl(url);

			Message msg = new Message();
			msg.obj = response;

			submitHandler.sendMessage(msg);
		}
	}

	/**
	 * On success, stores the field's current text as both the account number and the caller ID,
	 * then shows a dialog whose button closes the screen.
	 */
	Handler submitHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			String response = (String)msg.obj;

			app.dismissProgress();

			if (response == null)
				return;

			if (response.contains("ERR")){
				// Only an error reply that also contains "001" shows an alert, and any other error
				// returns silently.
				if (response.contains("001")){
					commonUtils.showAlert(SettingMyaccCidAuth.this, getString(R.string.sma_fail_to_input_myno));

				}

				return;
			}

			String myNo = editMyno.getText().toString();
			accountPrefs.setMyNo(SettingMyaccCidAuth.this, myNo);
			accountPrefs.setCid(SettingMyaccCidAuth.this, myNo);

			AlertDialog.Builder alert = new AlertDialog.Builder(SettingMyaccCidAuth.this);
			alert.setMessage(getString(R.string.success));
			// The screen closes only when this button is pressed.
			alert.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			});
			alert.show();

		}
	};


}
