/*
 * Runs the screen that extends the account's 070 line. Back closes the screen, and sign opens
 * SettingJoin2 and closes. Extend starts an ExtendThread, which sends a req=10 request with the
 * stored account number and posts the reply text to resultHandler on the main thread.
 * resultHandler reads that text: an ERR reply containing 001 shows an alert. FAIL:001 offers a
 * move to the charging screen. Any other non-empty reply without FAIL is saved through
 * accountPrefs and confirmed in a dialog. initServices must run before any click, because the
 * thread and the handler use the objects it creates.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

/**
*
* TITLE : 070회선연장
* CONTENT : 070 회선연장을 위한 액티비티
*
*/
public class Setting070 extends Activity implements View.OnClickListener {

	// UI members
	Button backButton;
	Button signButton;
	Button extButton;

	// Custom class members
	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	ApplicationClass app;
	
	// Custom handler
	Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String body = (String)msg.obj;
			app.dismissProgress();
			
			// ERR is tested first, so an error reply never reaches the FAIL or success branches.
			// Inside it, only a reply that also contains 001 shows a message; any other ERR reply
			// only closes the progress dialog.
			if (body.contains("ERR")) {
				if (body.contains("001"))
					commonUtils.showAlert(Setting070.this, getString(R.string.acc_cannot_find_cc_card));
			} else {
				// FAIL:001 means the balance is too low. The dialog puts the cancel label in the
				// positive slot with an empty listener, so pressing it only closes the dialog.
				if (body.contains("FAIL:001")) {
					AlertDialog.Builder ad = new AlertDialog.Builder(Setting070.this);
					ad.setMessage("잔액이 부족합니다. 충전 후 연장바랍니다.");
					ad.setPositiveButton("취소", new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ad.setNegativeButton("충전하기",
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Finishing after starting the charging screen keeps this
									// screen off the back stack, so the user has to open it again
									// to retry.
									startActivity(new Intent(Setting070.this, SettingInicis.class));
									finish();
								}
					});
					ad.show();
				} else if (!body.contains("FAIL") && !body.equals("")) {
					// The whole reply text is saved through accountPrefs.setKoreaNo before the
					// dialog is shown, so it is stored even if the dialog is dismissed.
					accountPrefs.setKoreaNo(Setting070.this, body);
					AlertDialog.Builder ad = new AlertDialog.Builder(Setting070.this);
					ad.setMessage("연장 완료되었습니다. 나무계정에서 확인바랍니다.");
					ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					ad.setNegativeButton("나무계정",
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Goes to the account screen and closes this one. The positive
									// button only closes this screen.
									startActivity(new Intent(Setting070.this, SettingMyacc.class));
									finish();
								}
					});
					ad.show();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_070);
		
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
	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		signButton = (Button) findViewById(R.id.btn_sign);
		signButton.setOnClickListener(this);
		extButton = (Button) findViewById(R.id.btn_ext);
		extButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch (v.getId()) {
		case R.id.btn_back: // 뒤로가기버튼 클릭시
			finish();
			break;
		case R.id.btn_sign: // 가입하러가기 클릭시
			intent = new Intent(Setting070.this, SettingJoin2.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_ext: // 연장하기 클릭시
			// Each press starts a new thread, and nothing here stops several requests from running
			// at once.
			Thread extThread = new ExtendThread();
			extThread.start();
			break;
		}
	}
	
	/**
	 * 스레드네임 : ExtendThread
	 * 연장하기 API를 호출하기 위한 스레드 객체
	 */
	public class ExtendThread extends Thread {
		
		/*---------------------------------------------------------------------------------
		 * 서버에 HTTP 통신하여 연장하기를 한다.
		 */
		@Override
		public void run() {
			// The query is appended directly onto whatever buildVoipUrl returns, so no separator
			// is added here.
			String url = commonUtils.buildVoipUrl(Setting070.this);
			url += "req=10&accountno=" + accountPrefs.getAccountNo(Setting070.this);
			String result = commonUtils.fetchUrl(url);
			
			Message msg = new Message();
			// The handler casts obj back to String and calls contains on it, so the fetch result
			// is expected to be a String.
			msg.obj = result;
			resultHandler.sendMessage(msg);
		}
	}
}
