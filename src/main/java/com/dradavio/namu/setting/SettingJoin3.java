/*
 * Shows the user's current balance, the price of the chosen plan and the balance left after
 * paying, then either hands off to another activity or sends the sign-up request. onCreate reads
 * the name, plan and email extras and starts a background balance request. The response arrives on
 * balanceHandler, which fills the current balance and calls updateBalance to choose payAction. The
 * join button dispatches on payAction, and a join request runs on JoinRequestThread with
 * joinHandler handling the result. Each request shows the application's progress indicator, and
 * the matching handler dismisses it.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

public class SettingJoin3 extends Activity implements View.OnClickListener {

	Button btnBack, btnJoin;
	TextView tvCurBal, tvNeedBal, tvAfterBal, tvRefillOrJoin;

	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	ApplicationClass app;

	String plan, name, email;
	/**
	 * Stays 0 until updateBalance runs, for example after a balance error; while it is 0,
	 * onPayClick matches no case and the join button does nothing.
	 */
	int payAction = 0;	// 1: 충전 후 가입,	2: 바로 가입

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_join_3);

		// initHelpers must run first because initViews starts the balance request, whose thread
		// and handler use commonUtils, accountPrefs and app.
		initHelpers();
		readIntentExtras();
		initViews();
	}

	public void initHelpers() {
		commonUtils = new CommonUtils();
		accountPrefs = new AccountPrefs();
		varcallPrefs = new VarcallPrefs();
		app = (ApplicationClass) getApplicationContext();
	}

	public void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("name");
			plan = extras.getString("plan");
			email = extras.getString("email");
		}
	}

	public void initViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		tvCurBal = (TextView) findViewById(R.id.tv_curbal);
		tvNeedBal = (TextView) findViewById(R.id.tv_needbal);
		tvAfterBal = (TextView) findViewById(R.id.tv_afterbal);
		tvRefillOrJoin = (TextView) findViewById(R.id.tv_refill_or_join);

		btnJoin = (Button) findViewById(R.id.btn_join);
		btnJoin.setOnClickListener(this);

		// balanceHandler runs on the main looper, so it cannot run before onCreate returns, and
		// showPlanPrice fills tvNeedBal before updateBalance reads it.
		requestBalance();
		showPlanPrice();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_join:
			onPayClick();
			break;
		}
	}

	/**
	 * Runs on the main thread, so it may touch the views. The response string comes from
	 * BalanceThread.
	 */
	Handler balanceHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			String response = (String) msg.obj;
			app.dismissProgress();

			// Any ERR response leaves the balance views and payAction unchanged. Only a response
			// that also contains 001 shows an alert; other errors return silently.
			if (response.contains("ERR")) {
				if (response.contains("001")) {	//등록된 카드가 없을경우
					commonUtils.showAlert(SettingJoin3.this, getString(R.string.acc_cannot_find_cc_card));
				}
				return;
			}

			accountPrefs.setBalance(SettingJoin3.this, response);

			// The shown amount is the stored balance times the stored currency value, so a balance
			// of 10 with a currency of 1100 gives 11000 before formatting.
			Double dblBasePrice = Double.parseDouble(accountPrefs.getBalance(SettingJoin3.this)) * Double.parseDouble(accountPrefs.getCurrency(SettingJoin3.this));
			String strBasePrice = commonUtils.formatCurrency(accountPrefs.getCurrency(SettingJoin3.this), Double.toString(dblBasePrice));
			tvCurBal.setText(strBasePrice);
			// updateBalance parses this formatted text again, so formatCurrency output must be a
			// valid double once its commas are removed.
			updateBalance();
		}	// handleMessage
	};	// balanceHandler

	public void showPlanPrice() {
		// A missing or empty plan closes the screen, and an unrecognised plan name keeps the price
		// at 0.
		if( TextUtils.isEmpty(plan) ) {
			commonUtils.showAlert(SettingJoin3.this, "");
			finish();
			return;
		}

		String price = "0";
		if( TextUtils.equals(plan, "plan1") ) {
			price = "12,000";
		} else if( TextUtils.equals(plan, "plan2") ) {
			price = "2,000";
		} else if( TextUtils.equals(plan, "plan3") ) {
			price = "0";
		}

		tvNeedBal.setText(price);
	}

	public void updateBalance() {
		Double dblCurrBal = Double.parseDouble( tvCurBal.getText().toString().replaceAll(",", "") );
		Double dblNeedBal = Double.parseDouble( tvNeedBal.getText().toString().replaceAll(",", "") );
		// With plan2 and a balance shown as 1,500: 1500 - 2000 = -500, so the text turns red and
		// payAction is 1. A balance of 2,000 gives 0, which is not negative, so payAction is 2.
		Double dblAfterBal = dblCurrBal - dblNeedBal;

		tvAfterBal.setText( commonUtils.formatCurrency(accountPrefs.getCurrency(this), Double.toString(dblAfterBal)) );
		if( dblAfterBal < 0 ) {
			// 잔액이 부족할때
			tvAfterBal.setTextColor(Color.RED);
			tvRefillOrJoin.setText("잔액이 부족합니다.\n아래의 버튼을 누르시면 충전 후 가입합니다.");
			payAction = 1;
		} else {
			tvAfterBal.setTextColor(Color.BLUE);
			tvRefillOrJoin.setText("가입하기를 누르시면 가입절차를 진행합니다.");
			payAction = 2;
		}
	}

	public void onPayClick() {
		switch(payAction) {
		case 1:
			goToInicis();
			break;
		case 2:
			requestJoin();
			break;
		}
	}

	/**
	 * Passes name, plan and email on with fixed goods and kind values, then finishes so that going
	 * back from the next screen skips this one.
	 */
	public void goToInicis() {
		Intent intent = new Intent(this, SettingInicis.class);
		intent.putExtra("name", name);
		intent.putExtra("goods", "나무070가입");
		intent.putExtra("kind", "APP-SIGNUP");
		intent.putExtra("plan", plan);
		intent.putExtra("email", email);
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches the balance off the main thread and posts the raw response to balanceHandler.
	 */
	public class BalanceThread extends Thread {
		@Override
		public void run() {
			String accountUrl = commonUtils.buildVoipUrl(SettingJoin3.this) + "req=04&accountno=" + accountPrefs.getAccountNo(SettingJoin3.this);
			String requestResult = commonUtils.fetchUrl(accountUrl);

			// The result goes to a main-looper handler because only the main thread may update the
			// views.
			Message msg = new Message();
			msg.obj = requestResult;
			balanceHandler.sendMessage(msg);
		}

	}

	public void requestBalance() {
		app.showProgress(this, getString(R.string.loading));
		new BalanceThread().start();
	}

	Handler joinHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			String response = (String) msg.obj;
			app.dismissProgress();

			// ERR with 001 shows an alert and keeps the screen open. ERR with 003 shows a toast
			// and closes it. Any other ERR returns with nothing shown.
			if (response.contains("ERR")) {
				if (response.contains("001")) {	//등록된 카드가 없을경우
					commonUtils.showAlert(SettingJoin3.this, getString(R.string.acc_cannot_find_cc_card));
				} else if (response.contains("003")) {
					Toast.makeText(SettingJoin3.this, "이미 070번호를 가지고 있습니다.", Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}

			accountPrefs.setKoreaNo(SettingJoin3.this, response);
			commonUtils.showAlert(SettingJoin3.this, "가입이 완료되었습니다. 설정 -> 나무계정에서 070번호를 확인하여 주세요.");

			finish();

		}	// handleMessage
	};	// joinHandler

	public class JoinRequestThread extends Thread {
		@Override
		public void run() {
			// Differs from BalanceThread only in req=10 and in the handler it posts to.
			String accountUrl = commonUtils.buildVoipUrl(SettingJoin3.this) + "req=10&accountno=" + accountPrefs.getAccountNo(SettingJoin3.this);
			String requestResult = commonUtils.fetchUrl(accountUrl);

			Message msg = new Message();
			msg.obj = requestResult;
			joinHandler.sendMessage(msg);
		}

	}

	public void requestJoin() {
		app.showProgress(this, getString(R.string.loading));
		new JoinRequestThread().start();
	}

}	// SettingJoin3
