/*
 * Lets the user set the call connection type, the access number and the number used for global
 * data. The stored type (1, 2 or 3) decides which extra rows are shown: only type 3 shows the
 * access row, and types 2 and 3 show the global-data row. loadCallType shows a progress dialog and
 * sends the type to the server with SetCallTypeThread (req=63); refreshHandler then closes the
 * progress dialog. Picking a type saves it and calls loadCallType again, so every change is sent
 * to the server. Registering a number sends it with SetGlobalNumberThread (req=64), and
 * resultHandler saves it on a SUCCESS reply.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccessListDb;
import com.dradavio.namu.storage.AccessListDb.AccessEntry;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
*
* TITLE : 전화사용설정
* CONTENT : 전화 설정을 위한 액티비티
*
*/
public class SettingCallSetting extends Activity implements View.OnClickListener {
	
	// UI members
	Button backButton;
	
	LinearLayout callTypeLayout;
	TextView callTypeText;
	
	/**
	 * Access-number row. It starts hidden and is shown only for call type 3.
	 */
	LinearLayout accessListLayout;
	ImageView accFlagImage;
	TextView accNumberText;
	
	/**
	 * Global-data row. It starts hidden and is shown for call types 2 and 3.
	 */
	LinearLayout globalDataLayout;
	EditText globalDataInput;
	Button globalDataButton;
	
	// Custom class members
	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	ApplicationClass app;
	
	// Arraylist members
	ArrayList<AccessEntry> accessNumbers;
	
	// Custom handler
	Handler resultHandler = new Handler(Looper.getMainLooper()) {
		// Handles the reply from SetGlobalNumberThread. The progress dialog is closed first,
		// whatever the reply is.
		@Override
		public void handleMessage(Message msg) {
			app.dismissProgress();
			String body = (String)msg.obj;
			commonUtils.logDebug("", "1111 " + body);
			// The nested if means only an "ERR:" reply that also contains 001 returns early. Other
			// ERR replies go on to the SUCCESS check, which they normally fail.
			if (body.contains("ERR:"))
				if (body.contains("001")) {
					return;
				}
			if (body.contains("SUCCESS")) {
				commonUtils.showAlert(SettingCallSetting.this, "성공하였습니다.");
				// Saves what the input field holds when the reply arrives, which is the sent text
				// unless the user edited it in the meantime.
				accountPrefs.setSimNo(SettingCallSetting.this,
						globalDataInput.getText().toString());
			}
		}
	};
	
	/**
	 * Only closes the progress dialog opened by loadCallType. The server's reply to req=63 is not
	 * read.
	 */
	Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			app.dismissProgress();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_callsetting);
		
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
		
		callTypeLayout = (LinearLayout) findViewById(R.id.ll_calltype);
		callTypeLayout.setOnClickListener(this);
		
		callTypeText = (TextView) findViewById(R.id.tv_calltype);
		
		accessListLayout = (LinearLayout) findViewById(R.id.ll_accesslist);
		accessListLayout.setOnClickListener(this);
		accessListLayout.setVisibility(View.GONE);
		
		accFlagImage = (ImageView) findViewById(R.id.iv_acc_flag);
		accNumberText = (TextView) findViewById(R.id.tv_acc_number);
		
		globalDataLayout = (LinearLayout) findViewById(R.id.ll_globaldata);
		globalDataLayout.setVisibility(View.GONE);
		
		globalDataInput = (EditText) findViewById(R.id.et_globaldata);
		globalDataButton = (Button) findViewById(R.id.btn_globaldata);
		globalDataButton.setOnClickListener(this);
		
		// These calls come after every findViewById, because loadCallType changes the visibility
		// of the layouts and loadAccessNumber writes into the flag image and the number text.
		loadCallType();
		loadAccessNumber();
		loadGlobalNumber();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: // 뒤로가기버튼 클릭시
			finish(); 
			break;
		case R.id.ll_calltype: // 전화연결방식 클릭시
			showCallTypeDialog();
			break;
		case R.id.ll_accesslist: // 접속번호 클릭시
			showAccessNumberDialog();
			break;
		case R.id.btn_globaldata: // 수신번호등록 클릭시
			registerGlobalNumber(globalDataInput.getText().toString());
		}
	}
	
	/**
	 * 전화연결방식을 문자열로 적용한다.
	 */
	public void loadCallType() {
		int callType = -1;
		// The mvoip label is the fallback. A stored type outside 1–3 shows mvoip and does not
		// change the visibility of any row.
		String text = getString(R.string.scs_call_type_mvoip);
		
		callType = varcallPrefs.getCallType(this);
		switch (callType) {
		case 1:
			text = getString(R.string.scs_call_type_mvoip);
			break;
		case 2:
			text = getString(R.string.scs_call_type_3sim);
			globalDataLayout.setVisibility(View.VISIBLE);
			break;
		case 3:
			text = getString(R.string.scs_call_type_pstn);
			accessListLayout.setVisibility(View.VISIBLE);
			globalDataLayout.setVisibility(View.VISIBLE);
			break;
		}
		
		if (text == null)
			text = getString(R.string.scs_call_type_mvoip);
		
		callTypeText.setText(text);
		
		// Shown on every call, including when the screen opens. SetCallTypeThread closes it
		// through refreshHandler once its request ends.
		app.showProgress(this, getString(R.string.loading));
		
		// Maps the shown label back to the token the server expects. For example, stored type 2
		// gives the 3sim label, which becomes "global". The comparison uses the same string
		// resources, so it ignores the display language.
		if (text.equalsIgnoreCase(getString(R.string.scs_call_type_mvoip)))
			text = "mvoip";
		else if (text.equalsIgnoreCase(getString(R.string.scs_call_type_3sim)))
			text = "global";
		else if (text.equalsIgnoreCase(getString(R.string.scs_call_type_pstn)))
			text = "pstn";
		
		// Because this runs from initViews too, opening the screen sends the stored type to the
		// server again.
		Thread setCallTypeThread = new SetCallTypeThread(text);
		setCallTypeThread.start();
	}
	
	/**
	 * 접속번호를 적용한다.
	 */
	public void loadAccessNumber() {
		AccessListDb localDb = new AccessListDb();
		AccessEntry entry;
		String name = "";
		String acc = "";
		int id = -1;
		
		// Looks up the entry for the stored access number. If none is found, name and acc stay
		// empty.
		entry = localDb.findAccess(this, varcallPrefs.getAccessNo(this));
		localDb.loadAccessList(this);
		
		if (entry != null) {
			name = entry.getName();
			acc = entry.getAccess();
		}
		
		// The drawable name is "c_" plus the entry name in lower case, using an English locale so
		// that device locale rules do not change the letters. For example, "KR" becomes "c_kr". If
		// no such drawable exists, getIdentifier gives 0, and setBackgroundResource(0) clears the
		// background.
		id = getResources().getIdentifier("c_" + name.toLowerCase(new Locale("en")),
				"drawable", getPackageName());
		
		commonUtils.logDebug(null, "name=" + name + ";acc=" + acc);
		
		accFlagImage.setBackgroundResource(id);
		accNumberText.setText(acc);
	}
	
	/**
	 * 전화연결방식 설정을 위한 다이얼로그를 출력하는 메소드
	 */
	public void showCallTypeDialog() {
		// The order of the items matters. Index 0, 1 and 2 are saved as types 1, 2 and 3 through
		// which + 1, which matches the cases in loadCallType.
		String[] items = {
				getString(R.string.scs_call_type_mvoip),
				getString(R.string.scs_call_type_3sim),
				getString(R.string.scs_call_type_pstn)
		};
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saved before loadCallType is called, because loadCallType reads the type back
				// from varcallPrefs.
				varcallPrefs.setCallType(SettingCallSetting.this, which + 1);
				switch (which) {
				case 0:
					accessListLayout.setVisibility(View.GONE);
					globalDataLayout.setVisibility(View.GONE);
					break;
				case 1:
					accessListLayout.setVisibility(View.GONE);
					globalDataLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					accessListLayout.setVisibility(View.VISIBLE);
					globalDataLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				
				// Updates the label and sends the new type to the server, with its own progress
				// dialog.
				loadCallType();
			}
		});
		
		ad.show();
	}
	
	/**
	 * 접속번호 설정을 위한 다이얼로그를 출력하는 메소드
	 */
	public void showAccessNumberDialog() {
		AccessListDb localDb = new AccessListDb();
		
		String[] items;
		// Kept in a field so the click listener reads from the same list that built the labels.
		accessNumbers = localDb.loadAccessList(this);
		
		// A null list shows an alert and no dialog. An empty list still opens a dialog with no
		// items.
		if (accessNumbers == null) {
			commonUtils.showAlert(this, "죄송합니다. 정보를 찾을 수 없습니다. 앱을 재부팅해주세요.");
			return;
		}
		
		items = new String[accessNumbers.size()];
		
		for (int i = 0; i < accessNumbers.size(); i++) {
			// Each label reads "name(access)".
			items[i] = accessNumbers.get(i).getName() + "(" + accessNumbers.get(i).getAccess() + ")";
		}
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 // The chosen access number is saved first; loadAccessNumber then looks up the
				 // entry by that saved value to refresh the flag and the number.
				 varcallPrefs.setAccessNo(SettingCallSetting.this,
						 accessNumbers.get(which).getAccess());
				 loadAccessNumber();
			}
		});
		
		ad.show();
	}
	
	/**
	 * 자신의 글로벌데이터용 전화번호를 불러오는 메소드
	 */
	public void loadGlobalNumber() {
		String number = "";
		// Fills the input with the stored number so the user can edit it and send it again.
		number = accountPrefs.getSimNo(this);
		globalDataInput.setText(number);
	}
	
	/**
	 * 자신의 글로벌데이터용 전화번호를 등록하는 메소드
	 * @param globalNum : 글로벌데이터 형태의 전화번호
	 */
	public void registerGlobalNumber(String globalNum) {
		// Null and empty input both show the empty-number alert. Input made only of spaces passes
		// both checks.
		if (globalNum == null) {
			commonUtils.showAlert(this, getString(R.string.acc_empty_cid));
			return;
		}
		
		if (globalNum.equalsIgnoreCase("")) {
			commonUtils.showAlert(this, getString(R.string.acc_empty_cid));
			return;
		}
		
		app.showProgress(this, getString(R.string.loading));
		Thread setGlobalNumThread = new SetGlobalNumberThread(globalNum);
		setGlobalNumThread.start();
	}
	
	/**
	 * 스레드네임 : SetGlobalNumberThread
	 * 글로벌번호 등록을 위한 API를 수행하는 스레드 객체
	 */
	public class SetGlobalNumberThread extends Thread {
		private String globalNumber = "";
		public SetGlobalNumberThread(String g_number) {
			globalNumber = g_number;
		}
		
		/*---------------------------------------------------------------------------------
		 * 서버에 HTTP 통신하여 글로벌번호 등록을 수행한다.
		 */
		@Override
		public void run() {
			String url = commonUtils.buildVoipUrl(SettingCallSetting.this);
			
			url += "req=64&accountno=" + accountPrefs.getAccountNo(SettingCallSetting.this);
			// Only the number is URL-encoded as UTF-8, so characters such as '+' or spaces
			// survive. The account number is appended without encoding.
			url += "&g_number=" + commonUtils.urlEncodeUtf8(globalNumber);
	
			String result = commonUtils.fetchUrl(url);
			
			Message msg = new Message();
			msg.obj = result;
			resultHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 스레드네임 : SetCallTypeThread
	 * 전화연결방식을 설정하기 위한 API를 호출하는 스레드 객체
	 */
	public class SetCallTypeThread extends Thread {
		private String callType = "";
		
		public SetCallTypeThread(String callType) {
			this.callType = callType;
		}
			
		/*---------------------------------------------------------------------------------
		 * 서버에 HTTP 통신하여 전화연결방식 설정을 수행한다.
		 */
		@Override
		public void run() {
			String url = commonUtils.buildVoipUrl(SettingCallSetting.this);
			
			url += "req=63&accountno=" + accountPrefs.getAccountNo(SettingCallSetting.this);
			url += "&calltype=" + callType;
	
			// The response is discarded. The only follow-up is the empty message that closes the
			// progress dialog.
			commonUtils.fetchUrl(url);
			
			refreshHandler.sendEmptyMessage(0);
		}
	}
}
