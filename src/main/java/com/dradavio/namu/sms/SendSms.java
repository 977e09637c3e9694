/*
 * Collects a recipient name, number and message text, checks them, and sends the message over HTTP
 * on a background thread. The name and number come either from the launching intent's
 * "name"/"phone" extras or from the SendSmsSelect picker, which returns "person"/"phone".
 * sendMessage rejects an empty number, empty text or text over 80 counted units, then shows a
 * progress dialog and starts SmsSendThread. The thread calls the gateway, stores successful sends
 * through StationDbHelper, and reports code 0, 1 or 2 to the main-thread handler, which shows a
 * toast and closes the screen only on success.
 */
package com.dradavio.namu.sms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.StationDbHelper;
import com.dradavio.namu.func.CommonUtils;

public class SendSms extends Activity implements View.OnClickListener {
	EditText nameEdit, destEdit, contentEdit;
	ImageButton sendButton, personButton;
	Button backButton;
	/**
	 * Shared with SmsSendThread, which dismisses it when the request returns; each send replaces
	 * it with a new dialog.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.send_sms);

		initViews();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			sendMessage(nameEdit.getText().toString(), destEdit.getText()
					.toString(), contentEdit.getText().toString());
			break;
		// Whatever the request code, the picker's answer arrives in onActivityResult.
		case R.id.btn_person:
			startActivityForResult(new Intent(SendSms.this, SendSmsSelect.class),
					0);
			break;
		}
	}

	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.et_name);
		destEdit = (EditText) findViewById(R.id.et_dest);
		contentEdit = (EditText) findViewById(R.id.et_content);
		sendButton = (ImageButton) findViewById(R.id.btn_send);
		personButton = (ImageButton) findViewById(R.id.btn_person);
		sendButton.setOnClickListener(this);
		personButton.setOnClickListener(this);
		// The name can't be typed; it is set only from intent extras or the picker result, and it
		// becomes the stored name for the message.
		nameEdit.setFocusable(false);
		Bundle myExtra = getIntent().getExtras();
		if (myExtra != null) {
			nameEdit.setText(myExtra.getString("name"));
			destEdit.setText(myExtra.getString("phone"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// It returns before data is read because a cancelled picker may send no data.
		if (resultCode == RESULT_CANCELED)
			return;
		Bundle extras = data.getExtras();
		if (extras != null) {
			nameEdit.setText(extras.getString("person"));
			destEdit.setText(extras.getString("phone"));
		}
	}

	public void sendMessage(String name, String phone, String content) {
		// This comparison is true only for the empty string, so whitespace-only input passes.
		if (phone.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.sms_empty_number), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (content.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.sms_empty_content), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// For example, "Hi" followed by two Hangul syllables counts 1+1+2+2 = 6.
		int bytesSum = countBytes(content);
		// The toast shows the counted total against the limit, e.g. (82/80), and nothing is sent.
		if (bytesSum > 80) {
			Toast toast = Toast.makeText(this, "문자 길이는 (" + bytesSum + "/80)", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		// The back key can close the dialog, but the send thread keeps running after that.
		progressDialog = ProgressDialog.show(this, "", "보내는 중입니다..");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		new SmsSendThread(name, phone, content).start();
	}

	/**
	 * Counts one unit for each char below 256 and two for any other char, so it measures UTF-16
	 * chars, not encoded bytes.
	 */
	public int countBytes(String str) {
		int count = 0;
		int length = str.length();
		for (int i = 0; i < length; i++) {
			if (str.charAt(i) < 256)
				count++;
			else
				count += 2;
		}
		return count;
	}

	/**
	 * Runs on the main looper so the toasts and finish() execute on the UI thread; the message
	 * codes are the values that sendViaGateway returns.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(SendSms.this, "전송 성공!", Toast.LENGTH_SHORT).show();
				// On success the screen closes; on the other codes it stays open so the text can
				// be sent again.
				finish();
				break;
			case 1:
				Toast.makeText(SendSms.this, "잔액이 부족합니다.", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(SendSms.this, "전송에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public class SmsSendThread extends Thread {
		private String name;
		private String phone;
		private String content;

		public SmsSendThread(String name, String phone, String content) {
			this.name = name;
			this.phone = phone;
			this.content = content;
		}

		@Override
		public void run() {
			// Blocks on the network call, which is why this runs off the UI thread.
			int result = sendViaGateway(name, phone, content);
			if (progressDialog != null)
				progressDialog.dismiss();
			if (result == 0) {
				handler.sendEmptyMessage(0);
			}
			if (result == 1) {
				handler.sendEmptyMessage(1);
			}
			if (result == 2) {
				handler.sendEmptyMessage(2);
			}
		}

		/**
		 * Returns 0 when the response holds "ID:" or "SUCCESS", 1 when it holds "ERR:006", and 2
		 * for any other response.
		 */
		public int sendViaGateway(String name, String phone, String content) {
			CommonUtils commonUtils = new CommonUtils();
			SharedPreferences myAccount = getSharedPreferences("account_info",
					Activity.MODE_PRIVATE);
			// The stored account number is sent as the "from" parameter; when none is saved it is
			// empty.
			String mAccountNo = myAccount.getString("accountno", "");
			// The calls run innermost first: strip the dialing prefix, remove dashes, then convert
			// to international form.
			String toNumber = commonUtils.toInternationalNumber(commonUtils.removeDashes(commonUtils
					.stripDialingPrefix(phone)));
			String urlString = commonUtils.buildVoipUrl(SendSms.this);
			String unionoff;
			String smstxt;
			// Plain text is sent as is with unionoff 0; any other text goes through
			// encodeUnicodeHex with unionoff 1. For example, "Call(2)" is sent plain, but "Hi
			// there" is encoded because of the space.
			if (isSimpleText(content)) {
				smstxt = content;
				unionoff = "0";
			} else {
				unionoff = "1";
				smstxt = commonUtils.encodeUnicodeHex(content);
			}

			String params = new StringBuffer().append("req").append("=")
					.append("07").append("&").append("user").append("=")
					.append("demo_user").append("&").append("to").append("=")
					.append(toNumber).append("&").append("unionoff").append("=")
					.append(unionoff).append("&").append("text").append("=")
					.append(smstxt).append("&").append("skey").append("=")
					.append("YOUR_SKEY").append("&")
					.append("from").append("=").append(mAccountNo).toString();

			// The parameters are appended to the base URL as they are, with no separator added
			// here, and the values are not URL-encoded.
			urlString = urlString + params;

			String result = commonUtils.fetchUrl(urlString);
			// The message is saved to the local database only after a successful response.
			if (result.contains("ID:") || result.contains("SUCCESS")) {
				StationDbHelper stationDbHelper = new StationDbHelper();
				StationDbHelper.DatabaseHelper dbHelper = new StationDbHelper.DatabaseHelper(
						SendSms.this);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// When there is no name, the number is stored in the name slot as well.
				if (name == null) {
					stationDbHelper.insertMessage(db, phone, phone, content);
				} else if (name.equalsIgnoreCase("")) {
					stationDbHelper.insertMessage(db, phone, phone, content);
				} else {
					stationDbHelper.insertMessage(db, name, phone, content);
				}
				dbHelper.close();
				db.close();

				return 0;
			} else {
				if (result.contains("ERR:006")) {
					return 1;
				} else {
					return 2;
				}
			}
		}

		/**
		 * Returns true only if every char is an ASCII letter, a digit, '(' or ')'; an empty string
		 * also returns true.
		 */
		public boolean isSimpleText(String str) {
			for (int i = 0; i < str.length(); i++) {
				char tempChar = str.charAt(i);
				if ((('a' <= tempChar && tempChar <= 'z')
						|| ('A' <= tempChar && tempChar <= 'Z')
						|| ('0' <= tempChar && tempChar <= '9')
						|| tempChar == '(' || tempChar == ')')) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}
	}

}
