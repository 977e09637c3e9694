/*
 * Shows the incoming-call screen over the lock screen, rings or vibrates while it is visible, and
 * answers or rejects through AppService.sipSdk. It uses the session id and caller number held in
 * VarcallPrefs. onCreate hands over to Intro when no call is flagged. onResume loads the phone's
 * contacts so the caller number can be matched to a name, binds the views and starts ringing, and
 * onPause stops it. Receive and reject record the outcome in answerState and the call log before
 * finishing, and a screen closed with neither is logged as missed.
 */
package com.dradavio.namu.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dradavio.namu.Intro;
import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.func.RingtonePlayer;
import com.dradavio.namu.storage.VarcallPrefs;

import java.util.ArrayList;

public class CallIncoming extends Activity implements View.OnClickListener {

	Button receiveButton, rejectButton;

	boolean ringing;
	RingtonePlayer ringer;

	Vibrator vibrator;

	ApplicationClass app;

	VarcallPrefs varcallPrefs;
	CommonUtils commonUtils;

	Context context;

	int savedVolume = 0;
	Cursor cursor;
	ArrayList<Contact> contacts;

	int answerState = 0; // 0 is void; 1 is receive; 2 is reject ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_incoming);

		// These window flags let the screen appear over the keyguard, dismiss it, switch the
		// display on and keep it on while ringing.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initHelpers();

		// Reached without an active call, the activity opens Intro and closes.
		if (!varcallPrefs.isCalling(this)) {
			commonUtils.logDebug("CallIncoming.java", "vc.getCalling(CallIncoming.this) == false");

			Intent endIntent = new Intent(CallIncoming.this, Intro.class);

			startActivity(endIntent);
			CallIncoming.this.finish();
		}else{
			commonUtils.logDebug("CallIncoming", "Call incoming onCreate()");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Contacts are loaded before bindViews because showCallerName looks the number up in them.
		loadContacts();

		bindViews();

		startRinging();
		commonUtils.logDebug("CallIncoming.java", "Call incoming onResume() sessionId="
				+ varcallPrefs.getSessionId(this));
	}

	@Override
	protected void onPause() {
		// Ringing stops on every pause, including when the activity finishes after a button press.
		stopRinging();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// answerState 0 means neither button ran. A call still flagged as active is then logged as
		// missed ("m") with the caller number shown on screen.
		if (varcallPrefs.isCalling(this) && answerState == 0) {
			if (callerIdView != null) {
				commonUtils.saveCallLog(this, "m", callerIdView
						.getText().toString());
			}
		}
		super.onDestroy();
	}

	public void initHelpers() {
		commonUtils = new CommonUtils();
		varcallPrefs = new VarcallPrefs();

		app = (ApplicationClass) getApplicationContext();
		ringer = new RingtonePlayer(this);

		// Publishes this activity in AppService's static field.
		AppService.callActivity = this;
	}

	public void bindViews() {
		callerNameView = (TextView) findViewById(R.id.tv_callername);
		showCallerName();
		callerIdView = (TextView) findViewById(R.id.tv_callerid);
		showCallerId();

		receiveButton = (Button) findViewById(R.id.btn_recv);
		receiveButton.setOnClickListener(this);

		rejectButton = (Button) findViewById(R.id.btn_reject);
		rejectButton.setOnClickListener(this);
	}

	TextView callerNameView;
	TextView callerIdView;

	public void showCallerName() {
		String callerId = varcallPrefs.getDest(this);
		String callerScreenName = lookupName(callerId);

		callerNameView.setText(callerScreenName);
	}

	public String lookupName(String callerId) {
		String callerScreenName = "";

		callerScreenName = findContactName(callerId);

		return callerScreenName;
	}

	public void showCallerId() {
		String callerId = varcallPrefs.getDest(this);

		callerIdView.setText(callerId);
	}

	public void startRinging() {
		commonUtils.logDebug("CallIncoming.java", "Ring Start() isRinging 1 " + ringing);
		// The flag stops a second onResume from starting a second ring or vibration, and
		// stopRinging clears it.
		if (ringing)
			return;

		ringing = true;

		context = this;

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// restoreVolume puts this back when the ringing stops.
		savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		ringer = new RingtonePlayer(this);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			// With repeat index 0 the pattern loops until cancelled: wait 1000 ms, vibrate 1000
			// ms, pause 1000 ms, then again.
			long pattern[] = { 1000, 1000, 1000 };
			vibrator.vibrate(pattern, 0);
			break;
		case AudioManager.RINGER_MODE_NORMAL: {
			onSilentMode();

			ringer.startPlaying(this);
			break;
		}
		}
	}

	public void onSilentMode() {
	}

	public void stopRinging() {
		ringing = false;
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.cancel();
		}
		restoreVolume();
		if (ringer != null) {
			ringer.stopPlaying();
		}
	}

	public void restoreVolume() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
				AudioManager.FLAG_PLAY_SOUND);

	}

	public void acceptCall() {

		int rst = AppService.sipSdk.answerCall(varcallPrefs.getSessionId(this),
				false);

		commonUtils.logDebug("CallIncoming.java", "recv Call rst=" + rst);
		// Set before finish so that onDestroy does not log this call as missed.
		answerState = 1;
		if (rst != 0) {
			// something wrong.
			AppService.sipSdk = null;
			app.stopCallService();
			app.restartCallService();

			varcallPrefs.clearCallState(this);
			CallIncoming.this.finish();
		} else {

			// On success the call is marked connected and logged as received ("r"), and CallRecv
			// takes over.
			varcallPrefs.setCallConnected(this, true);
			commonUtils.saveCallLog(this, "r", varcallPrefs.getDest(this));
			Intent startActIntent = new Intent(CallIncoming.this,
					CallRecv.class);
			startActivity(startActIntent);

			CallIncoming.this.finish();
		}
	}

	public void rejectCall() {
		int rst = AppService.sipSdk.rejectCall(varcallPrefs.getSessionId(this),
				486);

		// Set before finish, together with the "j" log entry, so that onDestroy skips the
		// missed-call log.
		answerState = 2;
		commonUtils.logDebug("CallIncoming.java", "reject Call rst=" + rst);
		commonUtils.saveCallLog(this, "j", varcallPrefs.getDest(this));
		varcallPrefs.clearCallState(this);

		CallIncoming.this.finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_recv:
			acceptCall();
			break;
		case R.id.btn_reject:
			rejectCall();
			break;

		default:
			break;
		}
	}

	public void loadContacts() {
		contacts = null;
		contacts = new ArrayList<Contact>();


		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER, };

		String[] selectionArgs = null;
		String sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
				+ " COLLATE LOCALIZED ASC";

		// Sorting by CONTACT_ID puts each contact's phone rows next to each other, which the
		// grouping loop below relies on.
		cursor = getContentResolver().query(uri, projection, null,
				selectionArgs, sortOrder);

		if (cursor == null)
			return;

		ArrayList<String> contactNumbers = new ArrayList<String>();
		// The outer loop builds one Contact per contact id. The inner loop collects that contact's
		// numbers, advancing the cursor while the next row has the same id.
		if (cursor.moveToFirst()) {
			do {
				contactNumbers.clear();
				do {
					String number = cursor.getString(2);
					contactNumbers.add(number);
				} while (hasSameNumberNext());

				String id = cursor.getString(0);
				String name = cursor.getString(1);
				for (int i = 0; i < contactNumbers.size(); i++) {
					String num = contactNumbers.get(i);
					// Dashes are removed so that "010-1234-5678" compares as "01012345678" in
					// findContactName.
					num = num.replaceAll("-", "");

					contactNumbers.set(i, num);
				}

				// Contact copies the numbers into its own list. That copy matters because
				// contactNumbers is cleared and reused for the next contact.
				Contact contact = new Contact(id, name, contactNumbers);
				contacts.add(contact);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Peeks at the next row. If it belongs to the same contact, the cursor stays there and true is
	 * returned. Otherwise the cursor steps back, so the outer moveToNext lands on that next
	 * contact exactly once.
	 */
	public boolean hasSameNumberNext() {
		if (cursor.isLast()) {
			return false;
		} else {
			String curr_user_id = cursor.getString(0);
			cursor.moveToNext();
			if (cursor.getString(0).equalsIgnoreCase(curr_user_id)) {
				return true;
			} else {
				cursor.moveToPrevious();
				return false;
			}
		}
	}

	private class Contact {
		public Contact(String contactId, String name,
				ArrayList<String> mobiles) {
			this.contactId = contactId;
			this.name = name;

			for (int i = 0; i < mobiles.size(); i++) {
				numbers.add(mobiles.get(i));
			}
		}

		private String contactId;
		private String name;
		private ArrayList<String> numbers = new ArrayList<String>();

		public String getName() {
			return name;
		}

		public ArrayList<String> getNumbers() {
			return numbers;
		}
	}

	/**
	 * Null or empty input gives "". With no contacts loaded the number itself is returned, and a
	 * number matching no contact gives "".
	 */
	public String findContactName(String devid) {
		if (devid == null)
			return "";
		if (devid.equalsIgnoreCase(""))
			return "";

		// replace the "82" country prefix with a local "0"
		if (devid.startsWith("82") == true) {
			// For example "821012345678" becomes "01012345678".
			devid = "0" + devid.substring(2);
		}

		if (contacts == null)
			return devid;
		if (contacts.size() == 0)
			return devid;

		for (int i = 0; i < contacts.size(); i++) {
			ArrayList<String> numbers = contacts.get(i).getNumbers();
			for (int n = 0; n < numbers.size(); n++) {
				String mobile = numbers.get(n);
				// Matching is exact apart from case. Stored numbers have their dashes removed, but
				// other characters are kept as stored.
				if (mobile.equalsIgnoreCase(devid)) {
					return contacts.get(i).getName();
				}
			}
		}

		return "";

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed without calling super, so it does not close the call screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// DoNothing
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
