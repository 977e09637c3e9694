/*
 * Redeems a voucher code and shows the balance before and after. The before field is filled from
 * the stored balance. Submitting shows a progress dialog and starts VoucherSubmitThread, which
 * sends the voucher request, fetches the balance, writes it to the account_info preferences and
 * posts the voucher reply to voucherHandler. voucherHandler shows ERR replies in a dialog and
 * clears the input; otherwise it fills the after field from the stored balance and starts
 * BalanceQueryThread. balanceHandler then alerts on a bad account reply, or stores three SIP
 * fields and restarts the call service.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

public class SettingVouchers extends Activity implements View.OnClickListener {
    
	ApplicationClass app;
	CommonUtils commonUtils;
	
    Button backButton;
    EditText voucherInput;
    Button okButton;
    EditText beforeBalanceInput;
    EditText afterBalanceInput;
    
    ProgressDialog progressDialog;
    
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_vouchers);
		
		// initServices() must run before initViews(), because initViews() reads the stored balance
		// through accountPrefs and commonUtils.
		initServices();
		initViews();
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
	
	public void initViews() {
        /*
         * Back 
         */
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
        /*
         * Vouchers: Empty
         */
		voucherInput = (EditText) findViewById(R.id.et_vouchers);
        
		/*
		 * OK
		 */
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		
		/*
		 * Before Balance
		 */
		
		String balance = accountPrefs.getBalance(SettingVouchers.this);
		// A missing or empty stored balance is shown as 0.
		if ( balance == null ) {
			balance = "0";
		}
		if ( balance.equalsIgnoreCase("") ) {
			balance = "0";
		}
		// Any commas formatNumber adds are removed on the next line, so a value formatted as
		// 12,345 is shown as USD 12345.
		String balance_comma = commonUtils.formatNumber(balance);
		String balance_dollars_end = balance_comma.replaceAll(",", "");
		beforeBalanceInput = (EditText) findViewById(R.id.et_before_bal);
		beforeBalanceInput.setText("USD " + balance_dollars_end);
		
		/*
		 * After Balance: Empty
		 */
		afterBalanceInput = (EditText) findViewById(R.id.et_after_bal);
	}
	
	/**
	 * Runs on the main thread with the raw voucher reply. The exact codes ERR:001 to ERR:004 each
	 * map to a message; any other reply starting with ERR shows the dialog with an empty message.
	 */
	Handler voucherHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String rep = (String) msg.obj;

			// 입력 값 에러가 발생 한 경우
			if ( rep.startsWith("ERR") ) {
				String message = "";
				if ( rep.equalsIgnoreCase("ERR:001") ) {
					message = getString(R.string.vou_invaild_card);
				} else if ( rep.equalsIgnoreCase("ERR:002") ) {
					message = getString(R.string.vou_empty_voucher);
				} else if ( rep.equalsIgnoreCase("ERR:003") ) {
					message = getString(R.string.vou_invaild_voucher);
				} else if ( rep.equalsIgnoreCase("ERR:004") ) {
					message = getString(R.string.vou_alread_voucher);
				}
				
				showResultDialog(1, message);
				// The input is cleared only on an error, so after a success the redeemed code
				// stays in the field.
				voucherInput.setText("");
				
				return;
			}
			
			// 잔액 표시
			// The balance comes from account_info, where VoucherSubmitThread stored it before
			// posting. An empty value or one containing ERR leaves the after field unchanged.
			SharedPreferences account_info = getSharedPreferences("account_info", MODE_PRIVATE);
    		String balance = account_info.getString("balance", "0");
    		if ( !balance.equalsIgnoreCase("") && !balance.contains("ERR") ) {
    				afterBalanceInput.setText("USD " + balance);
        	}
    		
    		// 잔액 재질의
			new BalanceQueryThread(accountPrefs.getAccountNo(SettingVouchers.this)).start();
		}
	};
	
	/**
	 * Handles the account reply from BalanceQueryThread, and every rejection shows an alert. A
	 * null or empty reply gives the not-response text, and ERR with 001 or 002 gives the
	 * invalid-card text. Any other ERR reaches the split: "ERR:009" yields one field and so also
	 * gets the not-response text.
	 */
	Handler balanceHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}
			
			String rep = (String) msg.obj;
			
			// 응답이 없는 경우
			if ( rep == null ) {
				commonUtils.showAlert(SettingVouchers.this, getString(R.string.acc_not_response));
				return;
			}
			
			// 결과가 없는 경우
			if ( rep.equalsIgnoreCase("") ) {
				commonUtils.showAlert(SettingVouchers.this, getString(R.string.acc_not_response));
				return;
			}
			
			// 입력 값 에러가 발생 한 경우
			if ( rep.contains("ERR") ) {
				if ( rep.contains("001") ) {
					commonUtils.showAlert(SettingVouchers.this, getString(R.string.acc_invalid_card));
					return;
				} else if ( rep.contains("002") ) {
					commonUtils.showAlert(SettingVouchers.this, getString(R.string.acc_invalid_card));
					return;
				}
			}

			// 로그인 시작
			String[] sip_infos = rep.split(";");
			if ( sip_infos == null ) {
				commonUtils.showAlert(SettingVouchers.this, getString(R.string.acc_not_response));
				return;
			}
			if ( sip_infos.length != 3 ) {
				commonUtils.showAlert(SettingVouchers.this, getString(R.string.acc_not_response));
				return;
			}
			
			String sip_username = sip_infos[0];
			String sip_password = sip_infos[1];
			String sip_server = sip_infos[2];
             
            accountPrefs.setUsername(SettingVouchers.this, sip_username);
            accountPrefs.setPassword(SettingVouchers.this, sip_password);
            accountPrefs.setSipServer(SettingVouchers.this, sip_server);         
            
            // Reached only with exactly three fields, so the SDK reference is cleared and the call
            // service restarted only after a full credential set has been stored.
            AppService.sipSdk = null;
            app.restartCallService();			
		}
	};
    
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_ok:
			submitVoucher(voucherInput.getText().toString());
			break;
		}
		
	}
	
	/**
	 * EditText text is never null, so in practice only the empty check applies; a code made only
	 * of spaces is not trimmed and is sent.
	 */
	public void submitVoucher(String vouchers) {
		// 쿠폰번호를 입력하지 않았을 경우 처리
		if ( vouchers == null ) {
			Toast.makeText(this, getString(R.string.vou_empty_voucher), Toast.LENGTH_SHORT).show();
			return;
		} 
		if ( vouchers.equalsIgnoreCase("") ) {
			Toast.makeText(this, getString(R.string.vou_empty_voucher), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog can be cancelled with back but not by touching outside. Cancelling does not
		// stop VoucherSubmitThread, which still posts its reply.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		new VoucherSubmitThread(vouchers).start();
	}
	
	/**
	 * Redeems the voucher code passed in from submitVoucher(String). The account number is read
	 * from the account_info preferences.
	 */
	public class VoucherSubmitThread extends Thread {
		private String voucherCode;
		
		VoucherSubmitThread(String vouchers) {
			voucherCode = vouchers;
		}
		
		@Override
		public void run() {
			/*
			 * 쿠폰 번호 입력시
			 */
			SharedPreferences account_info = getSharedPreferences("account_info", MODE_PRIVATE);
			// Reads accountno straight from the account_info file; if the key is absent, the
			// request carries an empty account number.
			String accountno = account_info.getString("accountno", "");
			
			/*
			 * 쿠폰번호 입력
			 */
			String repBuffer = "";
			String request = "req=06";
			String base_url = commonUtils.buildVoipUrl(SettingVouchers.this);
			// The account number and the voucher code are appended as stored and as typed, with no
			// URL encoding.
			String url = base_url + request
					+ "&accountno=" + accountno 
					+ "&vouchers=" + voucherCode;
			repBuffer = commonUtils.fetchUrl(url);
			
			/*
        	 * 잔액 질의
        	 */
        	request = "req=04";
        	url = base_url + request + "&accountno=" + accountno;
        	String repBalance = commonUtils.fetchUrl(url);
        	
        	// 잔액 업데이트
    		SharedPreferences.Editor account_edit = account_info.edit();
    		// The balance is committed before the voucher reply is posted, so voucherHandler reads
    		// the new value from this same file. commit() writes synchronously, which happens here
    		// on the worker thread.
    		account_edit.putString("balance", repBalance);
    		account_edit.commit();
        	
        	if ( progressDialog != null ) {
        		progressDialog.dismiss();
        	}
			
			Message msg = new Message();
			msg.obj = repBuffer;
			voucherHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Started only from voucherHandler after a reply that does not begin with ERR. It repeats the
	 * account request and the balance request for the account number from AccountPrefs, stores the
	 * balance reply unchecked and sends the account reply to balanceHandler.
	 */
	public class BalanceQueryThread extends Thread {
		private String accountNo;
		
		public BalanceQueryThread(String accountno) {
			accountNo = accountno;
		}
		
		@Override
		public void run() {
			String repBuffer = "";
	    	String base_url = commonUtils.buildVoipUrl(SettingVouchers.this);
	    	
	    	String request = "req=" + "00"; 
        	String url = base_url + request + "&accountno=" + accountNo;
        	/*
        	 * Acount 정보 취득
        	 */
        	repBuffer = commonUtils.fetchUrl(url);
        	
        	/*
        	 * 잔액 질의
        	 */
        	request = "req=04";
        	url = base_url + request + "&accountno=" + accountNo;
        	String repBalance = commonUtils.fetchUrl(url);
        	
        	// 잔액 업데이트
        	accountPrefs.setBalance(SettingVouchers.this, repBalance);
			
			if ( progressDialog != null ) {
        		progressDialog.dismiss();
        	}
			
			Message msg = new Message();
			msg.obj = repBuffer;
			balanceHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Shows the message with one confirm button. Both switch branches do nothing, so every
	 * responseCode closes the dialog the same way.
	 */
	public void showResultDialog(int responseCode, String message) {
		// Set alert box
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message);
		alert.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (responseCode) {
				case 1:
					break;

				default:
					break;
				}
			}
		});
		alert.show();
	}  
}
