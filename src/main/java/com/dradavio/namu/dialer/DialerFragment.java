/*
 * Shows a phone dial pad that builds a number to call, matches it against the device contacts and
 * places the call through the app's call service. Keypad taps go through onClick into appendDigit
 * or deleteDigit, which rewrite the number field around the cursor and then look up a matching
 * contact name and number in the contacts list that loadContacts fills once per view. Pressing
 * call does not dial at once: ConnectionCheckThread queries a server over the network, and
 * pingHandler reads the reply on the main thread and calls dialNumber, possibly after a warning
 * dialog. While the fragment is resumed, a Timer posts to updateHandler every five seconds to
 * refresh the network label, and onPause stops it.
 */
package com.dradavio.namu.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.debug.Debug;
import com.dradavio.namu.R;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.HistoryDb;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.func.RingtonePlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DialerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

	Button padButton1, padButton2, padButton3, padButton4, padButton5, padButton6, padButton7, padButton8, padButton9,
			padButton0, padButtonStar, padButtonHash;
	Button backButton, callButton, backspaceButton, favButton;

	TextView callTypeText, connectionText, pingText;

	ImageView connectionIcon;

	TextView nameText, phoneText;
	LinearLayout quickViewLayout;
	LinearLayout padBackLayout;

	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;

	ApplicationClass app;
	EditText destNumberField;

	ProgressDialog progressDialog;

	/**
	 * Call type read once in onCreateView; pingHandler compares it with 1, the value
	 * getCallTypeLabel shows as the mVoIP label.
	 */
	int callType;

	CommonUtils commonUtils;

	/**
	 * One entry per contact, each with all of that contact's numbers with dashes removed;
	 * findNameFor and findNumberFor search it in list order.
	 */
	ArrayList<ContactEntry> contacts;

	/**
	 * Both are created by startPolling and cancelled and nulled in onPause, so a resume after a
	 * pause starts a fresh pair.
	 */
	TimerTask pollTask;
	Timer pollTimer;

	/**
	 * Static and reassigned in onCreateView, onResume and initServices, so it holds the Context
	 * from the most recent of those calls.
	 */
	public static Context appContext;

	/**
	 * The TimerTask runs on the Timer's own background thread, so it only sends an empty message;
	 * updateHandler is bound to the main looper and does the view work there.
	 */
	public void startPolling() {
		this.pollTimer = new Timer();
		this.pollTask = new TimerTask() {
			@Override
			public void run() {
				updateHandler.sendEmptyMessage(0);
			}
		};
		// refresh the connection status right away, then every five seconds
		this.pollTimer.schedule(this.pollTask, 0, 5000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialer, null);

		// initServices must run before bindViews, because bindViews reads accountPrefs for the
		// username and varcallPrefs for the call type label.
		this.initServices();

		this.bindViews(rootView);

		// loadContacts must finish before any digit is typed, because appendDigit and deleteDigit
		// search this.contacts, which is null until it runs.
		this.loadContacts();
		this.showMissedCalls();

		appContext = getActivity().getApplicationContext();
		// Stored only here and not re-read in onResume, so pingHandler uses the call type in
		// effect when the view was created.
		this.callType = this.varcallPrefs.getCallType(getActivity());
		return rootView;
	}

	@Override
	public void onPause() {

		// Dismissing here keeps a dialog from outliving the paused screen.
		if (this.progressDialog != null)
			this.progressDialog.dismiss();

		// Cancelling stops further five-second runs; nulling lets the null checks here pass
		// quietly if onPause runs again before onResume.
		if (this.pollTimer != null) {
			this.pollTimer.cancel();
			this.pollTimer = null;
		}

		if (this.pollTask != null) {
			this.pollTask.cancel();
			this.pollTask = null;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		appContext = getActivity();
		this.app = (ApplicationClass) appContext.getApplicationContext();

		this.startPolling();

		// reset has an empty body, so this pair only clears the field and both contact labels each
		// time the dialer returns to the foreground.
		this.reset();
		this.clearInput();

		commonUtils.logDebug("Dialer", "onResumt view " + this.getUserVisibleHint());
	}

	/**
	 * The count is read, shown once as an alert and then reset to 0, so the same missed calls are
	 * not reported on the next view creation; a count of 0 shows nothing.
	 */
	public void showMissedCalls() {
		int misscallCount = this.accountPrefs.getMissCallCount(getActivity());
		this.commonUtils.logDebug("부재중 전화 : ", Integer.toString(misscallCount));

		if (misscallCount == 0)
			return;

		this.commonUtils.showAlert(getActivity(), misscallCount + " " + getString(R.string.misscall));
		this.accountPrefs.setMissCallCount(getActivity(), 0);
	}

	/**
	 * The network request runs off the main thread; its outcome reaches pingHandler as a Message,
	 * and only that handler goes on to dial.
	 */
	public void checkConnection() {
		new ConnectionCheckThread().start();
	}

	public void refreshConnectionStatus() {

		// Returns early while the fragment is not marked visible to the user, so a dialer page
		// kept in the background does no view updates on each timer tick.
		if (this.getUserVisibleHint() == false)
			return;

		this.accountPrefs.isLoggedIn(getActivity());

		// The label is rebuilt from getNetworkType, which may also set the logged-in flag to false
		// when there is no active network.
		this.connectionText.setText(getNetworkType());

	}

	public void initServices() {

		this.commonUtils = new CommonUtils();
		this.accountPrefs = new AccountPrefs();
		this.varcallPrefs = new VarcallPrefs();

		appContext = getActivity();
		this.app = (ApplicationClass) appContext.getApplicationContext();
	}

	@SuppressLint("NewApi")
	public void bindViews(View view) {

		this.destNumberField = (EditText) view.findViewById(R.id.et_destno);
		// setTextIsSelectable exists only from API 11, HONEYCOMB.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.destNumberField.setTextIsSelectable(true);
		}

		// The long-click listener on the field returns true in onLongClick, consuming the long
		// press.
		this.destNumberField.setOnLongClickListener(this);

		this.padBackLayout = (LinearLayout) view.findViewById(R.id.ll_padback);

		this.backspaceButton = (Button) view.findViewById(R.id.btn_dialpad_back);
		this.backspaceButton.setOnClickListener(this);
		this.backspaceButton.setOnLongClickListener(this);

		this.quickViewLayout = (LinearLayout) view.findViewById(R.id.ll_quickview);
		this.quickViewLayout.setClickable(true);
		this.quickViewLayout.setOnClickListener(this);
		
		this.nameText = (TextView) view.findViewById(R.id.tv_name);
		this.phoneText = (TextView) view.findViewById(R.id.tv_phone);

		this.connectionIcon = (ImageView) view.findViewById(R.id.iv_conn);

		this.connectionText = (TextView) view.findViewById(R.id.tv_conn);
		this.connectionText.setText(this.getNetworkType());

		this.pingText = (TextView) view.findViewById(R.id.tv_conn_ms);
		this.pingText.setText("UNKNOWN");

		this.pingText.setClickable(true);
		this.pingText.setOnClickListener(this);

		// Hides the ping label for this one account, matched ignoring case.
		if(this.accountPrefs.getUsername(getActivity()).equalsIgnoreCase("095843218956421"))
		{
			this.pingText.setVisibility(View.GONE);
		}
		
		this.callTypeText = (TextView) view.findViewById(R.id.tv_calltype);
		// Label comes from the stored call type; a value outside 1 to 3 leaves the text empty.
		this.callTypeText.setText(this.getCallTypeLabel());

		this.backButton = (Button) view.findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(this);
		this.backButton.setOnLongClickListener(this);

		this.favButton = (Button) view.findViewById(R.id.btn_fav);
		this.favButton.setOnClickListener(this);

		this.callButton = (Button) view.findViewById(R.id.btn_call);
		this.callButton.setOnClickListener(this);

		this.padButton1 = (Button) view.findViewById(R.id.btn_pad_1);
		this.padButton1.setOnClickListener(this);

		this.padButton2 = (Button) view.findViewById(R.id.btn_pad_2);
		this.padButton2.setOnClickListener(this);

		this.padButton3 = (Button) view.findViewById(R.id.btn_pad_3);
		this.padButton3.setOnClickListener(this);

		this.padButton4 = (Button) view.findViewById(R.id.btn_pad_4);
		this.padButton4.setOnClickListener(this);

		this.padButton5 = (Button) view.findViewById(R.id.btn_pad_5);
		this.padButton5.setOnClickListener(this);

		this.padButton6 = (Button) view.findViewById(R.id.btn_pad_6);
		this.padButton6.setOnClickListener(this);

		this.padButton7 = (Button) view.findViewById(R.id.btn_pad_7);
		this.padButton7.setOnClickListener(this);

		this.padButton8 = (Button) view.findViewById(R.id.btn_pad_8);
		this.padButton8.setOnClickListener(this);

		this.padButton9 = (Button) view.findViewById(R.id.btn_pad_9);
		this.padButton9.setOnClickListener(this);

		this.padButton0 = (Button) view.findViewById(R.id.btn_pad_0);
		this.padButton0.setOnClickListener(this);

		this.padButtonStar = (Button) view.findViewById(R.id.btn_pad_star);
		this.padButtonStar.setOnClickListener(this);

		this.padButtonHash = (Button) view.findViewById(R.id.btn_pad_hash);
		this.padButtonHash.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		String currentNumber = this.destNumberField.getText().toString();

		// A new player is made per tap; it plays the click sound and stopPlaying is called right
		// after.
		RingtonePlayer ring = new RingtonePlayer(getActivity());
		ring.playClickSound(getActivity());
		ring.stopPlaying();

		switch (v.getId()) {
		case R.id.ll_quickview:
			// An empty match label means no contact matched, so nothing is copied into the field.
			if (this.phoneText.getText().toString().equalsIgnoreCase(""))
				return;
			
			this.destNumberField.setText(this.phoneText.getText().toString());
			// Puts the cursor after the copied number so further digits are appended at the end.
			this.setCursorPosition(this.destNumberField.getText().toString().length());
			
			break;
		case R.id.btn_back:
			startActivity(new Intent(getActivity(), SmsList.class));
			break;
		case R.id.btn_pad_0:
			this.appendDigit(currentNumber, "0");
			break;
		case R.id.btn_pad_1:
			this.appendDigit(currentNumber, "1");
			break;
		case R.id.btn_pad_2:
			this.appendDigit(currentNumber, "2");
			break;
		case R.id.btn_pad_3:
			this.appendDigit(currentNumber, "3");
			break;
		case R.id.btn_pad_4:
			this.appendDigit(currentNumber, "4");
			break;
		case R.id.btn_pad_5:
			this.appendDigit(currentNumber, "5");
			break;
		case R.id.btn_pad_6:
			this.appendDigit(currentNumber, "6");
			break;
		case R.id.btn_pad_7:
			this.appendDigit(currentNumber, "7");
			break;
		case R.id.btn_pad_8:
			this.appendDigit(currentNumber, "8");
			break;
		case R.id.btn_pad_9:
			this.appendDigit(currentNumber, "9");
			break;
		case R.id.btn_pad_star:
			this.appendDigit(currentNumber, "*");
			break;
		case R.id.btn_pad_hash:
			this.appendDigit(currentNumber, "#");
			break;
		case R.id.btn_dialpad_back:
			this.deleteDigit(currentNumber);
			break;
		case R.id.btn_call:
			// Dialing happens only after the server check in ConnectionCheckThread; see
			// pingHandler.
			this.checkConnection();
			break;
		case R.id.btn_fav:
			startActivity(new Intent(getActivity(), Favorite.class));
			break;
		}

	}

	/**
	 * Reads the call type afresh from preferences each call, unlike the callType field; 1, 2 and 3
	 * map to three string resources and any other value yields an empty string.
	 */
	public String getCallTypeLabel() {

		int callType = this.varcallPrefs.getCallType(getActivity());
		String label = "";

		switch (callType) {
		case 0x01:
			label = getActivity().getString(R.string.scs_call_type_mvoip);
			break;
		case 0x02:
			label = getActivity().getString(R.string.scs_call_type_3sim);
			break;
		case 0x03:
			label = getActivity().getString(R.string.scs_call_type_pstn);
			break;
		}

		return label;

	}

	/**
	 * Long-pressing backspace or the back button clears the number and both match labels; these
	 * return false, leaving the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View view) {

		switch (view.getId()) {
		case R.id.btn_dialpad_back:
			this.nameText.setText("");
			this.phoneText.setText("");
			this.destNumberField.setText("");
			break;
		case R.id.btn_back:
			this.nameText.setText("");
			this.phoneText.setText("");
			this.destNumberField.setText("");
			break;
		// Returning true consumes the long press on the number field so the field's own long-press
		// handling does not run.
		case R.id.et_destno:
			return true;

		}

		return false;
	}

	/**
	 * Removes the one character just before the cursor and keeps the cursor at the same gap. For
	 * "01905" with the cursor at 3, the parts are "01" and "05", giving "0105" with the cursor at
	 * 2; both labels are then refreshed from the contacts.
	 */
	public void deleteDigit(String digits) {

		if (digits == null)
			return;
		if(digits.length() == 0)
			return;

		int cursorPosition = this.destNumberField.getSelectionStart();

		// With the cursor at the start there is nothing to the left to delete, and cursorPosition
		// - 1 would be -1.
		if (cursorPosition == 0)
			return;

		String afterDigits = digits.substring(0, cursorPosition - 1);
		String beforeDigits = digits.substring(cursorPosition, digits.length());

		String newDigits = afterDigits + beforeDigits;

		this.destNumberField.setText(newDigits);
		this.destNumberField.setSelection(cursorPosition - 1);

		String name = this.findNameFor(newDigits);
		this.nameText.setText(name);

		String number = this.findNumberFor(newDigits);
		this.phoneText.setText(number);

	}

	/**
	 * Inserts the pressed key at the cursor and moves the cursor past it. For "0105" with the
	 * cursor at 2 and key "9", the parts are "01" and "05", giving "01905" with the cursor at 3.
	 */
	public void appendDigit(String digits, String number) {

		// An empty or null field gets the key as its whole text, with the cursor at its end; the
		// contact labels are not refreshed in these two cases.
		if (digits == null) {
			this.destNumberField.setText(number);
			this.setCursorPosition(this.destNumberField.length());
			return;
		}

		if (digits.length() == 0) {
			this.destNumberField.setText(number);
			this.setCursorPosition(this.destNumberField.length());
			return;
		}

		int cursorPosition = this.destNumberField.getSelectionStart();

		String afterDigits = digits.substring(0, cursorPosition);
		String beforeDigits = digits.substring(cursorPosition, digits.length());

		String newDigits = afterDigits + number + beforeDigits;

		this.destNumberField.setText(newDigits);
		this.setCursorPosition(cursorPosition + 1);

		String name = this.findNameFor(newDigits);
		this.nameText.setText(name);

		String num = this.findNumberFor(newDigits);
		this.phoneText.setText(num);

	}

	public void setCursorPosition(int position) {
		this.destNumberField.setSelection(position);
	}

	/**
	 * Does nothing while a call is already in progress. An empty number does not place a call: it
	 * fills the field with the last number from the history database, or returns if there is none.
	 * Two service codes toggle debug mode or open the debug screen. Any other number is
	 * normalized, saved as the destination, announced with a custom toast, passed to the
	 * application object to place the call and written to the call log with the marker "s".
	 */
	public void dialNumber(String PhoneNumber) {

		if (this.varcallPrefs.isCalling(getActivity()))
			return;

		HistoryDb historyDb = new HistoryDb();
		HistoryDb.HistoryDbHelper conn = new HistoryDb.HistoryDbHelper(getActivity());
		SQLiteDatabase db = conn.getReadableDatabase();

		// with no number entered, the last dialed number is filled in instead
		if (PhoneNumber == null || "".equalsIgnoreCase(PhoneNumber)) {
			// The user has to press call again to dial the filled-in number, which goes through
			// the server check once more.
			String last_phone = historyDb.getLastPhone(db);
			if (last_phone.equalsIgnoreCase("")) {
				conn.close();
				db.close();
				return;
			}

			this.destNumberField.setText(last_phone);
			this.setCursorPosition(last_phone.length());

			conn.close();
			db.close();

			String name = this.findNameFor(last_phone);
			nameText.setText(name);

			String num = this.findNumberFor(last_phone);
			phoneText.setText(num);

			return;
		}
		// The database is only needed for the empty-number case, so it is closed before the other
		// paths go on.
		conn.close();
		db.close();

		// service codes: toggle debug mode or open the debug screen
		if (PhoneNumber.equalsIgnoreCase("**0706##")) {

			// accountPrefs is normally set by initServices; this guards against it being null when
			// called later from a dialog.
			if (this.accountPrefs == null)
				this.accountPrefs = new AccountPrefs();
			
			if (this.accountPrefs.isDebugMode(getActivity()) == false) {
				Toast.makeText(getActivity(), "Debug mode [ ON ]", Toast.LENGTH_SHORT).show();
				this.accountPrefs.setDebugMode(getActivity(), true);
			}
			else
			{
				Toast.makeText(getActivity(), "Debug mode [ OFF ]", Toast.LENGTH_SHORT).show();
				this.accountPrefs.setDebugMode(getActivity(), false);
			}

			return;
		} else if (PhoneNumber.equalsIgnoreCase("**0707##")) {

			startActivity(new Intent(getActivity(), Debug.class));

			return;
		}

		this.commonUtils.logDebug("Dialer.java", "in12312312");

		// The normalized form, not the typed text, is what gets stored, dialed and logged.
		PhoneNumber = this.commonUtils.normalizePhoneNumber(PhoneNumber);
		
		this.varcallPrefs.setDest(getActivity(), PhoneNumber);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) getActivity().findViewById(R.id.toast_Custom));
		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
		
		// The call itself is handed to ApplicationClass; this fragment only prepares the
		// destination and feedback.
		app.placeCall(getActivity(), PhoneNumber);
		
		
		this.commonUtils.saveCallLog(getActivity(), "s", PhoneNumber);
		
	}

	/**
	 * Returns "Wi-Fi" when the active network's type name contains wifi in either case, "3G" when
	 * a mobile subtype name contains one of the listed markers, and otherwise the raw subtype
	 * name, so a subtype such as "LTE" is shown as is.
	 */
	public String getNetworkType() {

		// A detached fragment has no Activity to ask for the system service, so it reports no
		// connection without touching preferences.
		if (getActivity() == null)
			return "Not-Connected";

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// No active network also marks the account as logged out in preferences.
		if (info == null) {
			this.accountPrefs.setLoggedIn(getActivity(), false);
			return "Not-Connected";
		}

		if (info.getTypeName().contains("wifi") == true || info.getTypeName().contains("WIFI") == true)
			return "Wi-Fi";
		else
		{
			if (info.getSubtypeName().contains("HSPA") == true || info.getSubtypeName().contains("hspa") == true)
				return "3G";
			
			if (info.getSubtypeName().contains("HSPA+") == true || info.getSubtypeName().contains("hspa+") == true)
				return "3G";
		
			if (info.getSubtypeName().contains("UMTS") == true || info.getSubtypeName().contains("umts") == true)
				return "3G";
			
			if (info.getSubtypeName().contains("CDMA") == true || info.getSubtypeName().contains("cdma") == true)
				return "3G";
			
			if (info.getSubtypeName().contains("WCDMA") == true || info.getSubtypeName().contains("wcdma") == true)
				return "3G";
			
			if (info.getSubtypeName().contains("UTRA") == true || info.getSubtypeName().contains("utra") == true)
				return "3G";
		}
		
		return info.getSubtypeName();
	}

	/**
	 * Reads every phone-number row from the contacts provider and groups consecutive rows with the
	 * same contact id into one ContactEntry. A null cursor leaves contacts as an empty list, so
	 * the lookups then find nothing.
	 */
	@SuppressWarnings("deprecation")
	public void loadContacts() {

		this.contacts = new ArrayList<ContactEntry>();

		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String _ID = "contact_id";
		String NAME = ContactsContract.Contacts.DISPLAY_NAME;
		String DATA = ContactsContract.CommonDataKinds.Phone.NUMBER;

		String[] PROJECTION = new String[] { _ID, NAME, DATA };

		// Sorting by contact id keeps all rows of one contact adjacent, which the grouping in
		// hasNextNumber depends on.
		String SORT_ORDER = _ID + " COLLATE LOCALIZED ASC";

		Cursor people = getActivity().getContentResolver().query(CONTENT_URI, PROJECTION, null, null, SORT_ORDER);

		if (people == null) {
			return;
		}

		// These indexes follow the order of PROJECTION: contact id, display name, number.
		int indexId = 0;
		int indexName = 1;
		int indexNumber = 2;
		String id = null;
		String name = null;
		ArrayList<String> nums = new ArrayList<String>();

		if (people.moveToFirst()) {
			do {
				// nums is reused for each contact, so it is cleared first; ContactEntry copies it,
				// so clearing does not change earlier entries.
				nums.clear();

				// collect all numbers of the rows that belong to the same contact
				do {
					nums.add(people.getString(indexNumber));
				} while (this.hasNextNumber(people));

				// Read after grouping, so id and name come from the last row of the group, which
				// has the same contact id as the rest.
				id = people.getString(indexId);
				name = people.getString(indexName);

				// Dashes are stripped so typed digits can match stored numbers; for example
				// "010-1234-5678" becomes "01012345678".
				for (int i = 0; i < nums.size(); i++) {
					nums.set(i, nums.get(i).replaceAll("-", ""));
				}

				ContactEntry entry = new ContactEntry(id, name, nums);
				this.contacts.add(entry);

			} while (people.moveToNext());
		}
		people.close();

	}

	// Moves to the next row if it belongs to the same contact; otherwise leaves the cursor in place.
	public boolean hasNextNumber(Cursor cr) {
		// On the last row there is no next row, which also ends the outer loop since moveToNext
		// then fails.
		if (cr.isLast()) {
			return false;
		}

		// Column 0 is the contact id in the projection used by loadContacts.
		String currentId = cr.getString(0);
		cr.moveToNext();

		String nextId = cr.getString(0);
		if (nextId.equalsIgnoreCase(currentId)) {
			return true;
		}

		cr.moveToPrevious();
		return false;
	}

	/**
	 * Returns the display name of the first contact, in list order, that has a number containing
	 * the typed text anywhere, so "1234" matches "01012345678"; with no match or empty input it
	 * returns an empty string.
	 */
	public String findNameFor(String number) {
		if (number == null)
			return "";

		if (number.equalsIgnoreCase(""))
			return "";

		String rv = "";

		for (int i = 0; i < this.contacts.size(); i++) {
			ArrayList<String> nums = this.contacts.get(i).getNumbers();
			for (int j = 0; j < nums.size(); j++) {
				String phone = nums.get(j);
				if (phone.contains(number) == true) {
					rv = contacts.get(i).getDisplayName();
					return rv;
				}
			}
		}

		return rv;
	}

	/**
	 * Same search as findNameFor, but returns the matching stored number, which the quick-view row
	 * can copy into the field.
	 */
	public String findNumberFor(String number) {
		if (number == null)
			return "";

		if (number.equalsIgnoreCase(""))
			return "";

		String rv = "";

		for (int i = 0; i < this.contacts.size(); i++) {
			ArrayList<String> nums = this.contacts.get(i).getNumbers();
			for (int j = 0; j < nums.size(); j++) {
				String phone = nums.get(j);
				if (phone.contains(number) == true) {
					rv = nums.get(j);
					return rv;
				}
			}
		}

		return rv;
	}

	/**
	 * Clears the field and both match labels together so the labels never describe a number that
	 * is no longer shown.
	 */
	public void clearInput() {
		this.destNumberField.setText("");
		this.nameText.setText("");
		this.phoneText.setText("");
	}

	public void reset() {
	}

	/**
	 * Bound to the main looper so refreshConnectionStatus can touch views even though the message
	 * comes from the Timer thread.
	 */
	final Handler updateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshConnectionStatus();
		}
	};

	/**
	 * Handles the reply of ConnectionCheckThread on the main thread. What 0 means the status
	 * contained "OK": the delay is shown and the call proceeds, with a warning dialog first on
	 * call type 1 when the delay is 600 or more and a number has been entered. Every other what
	 * value, including the negative ones sent on failed parsing, resets the call service and hides
	 * the ping label.
	 */
	final Handler pingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			String result = "";
			int timeout = 0;

			switch (msg.what) {
			case 0x00:

				result = (String) msg.obj;
				commonUtils.logDebug("Dialer", "Connection is OK Dialer " + result);

				// what 0 is sent only for text that contains "OK", so this check passes for those
				// messages.
				if (result.contains("OK") == true) {

					// This drops the first three characters and the last one, then removes "ms".
					// A bare "OK" is kept whole; a delay that can't be read counts as 0.
					if (result.length() > 3) {
						result = result.substring(3);
						result = result.substring(0, result.length() - 1);
					}

					pingText.setText(result);

					// For a value such as "OK(45ms)", the cuts above give "45ms", which is shown,
					// and removing "ms" leaves "45" for parsing.
					result = result.replace("ms", "");

					// on mVoIP, warn before dialing when the ping is 600 ms or more
					if (callType == 1) {

						// On a parse failure timeout stays 0, so the call goes ahead without the
						// warning.
						try {
							timeout = Integer.parseInt(result);
						} catch (NumberFormatException e) {
						}
						if (timeout >= 600) {

							// The dialog only appears when there is a number to call; with an
							// empty field dialNumber is called directly and only fills in the last
							// dialed number.
							if(destNumberField.getText().toString().length() > 0)
							{
								AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
								dialog.setMessage("데이터 연결상태가 원할하지 않아 연결이 안될 수 있습니다.");
								dialog.setPositiveButton("연결하기", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										String number = destNumberField.getText().toString();
										dialNumber(number);
									}
								});
								dialog.setNegativeButton("나중에 걸기", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
								dialog.show();
							}
							else
							{
								String number = destNumberField.getText().toString();
								dialNumber(number);
							}

						} else {
							String number = destNumberField.getText().toString();
							dialNumber(number);
						}
					} else {
						String number = destNumberField.getText().toString();
						dialNumber(number);
					}

				}

				break;
			// what 1 means the server answered without "OK": the call service is restarted with
			// sipSdk cleared, and no call is placed.
			case 1:
				
				commonUtils.logDebug("Dialer", "Connection is Failed Dialer");
				AppService.sipSdk = null;
				app.stopCallService();
				app.restartCallService();

				pingText.setText("UNKNOWN");
				pingText.setVisibility(View.GONE);

				break;
			// Reached by the negative codes from ConnectionCheckThread; handled the same way as
			// what 1.
			default:
				
				commonUtils.logDebug("Dialer", "Connection is FAILED Dialer");
				AppService.sipSdk = null;
				app.stopCallService();
				app.restartCallService();

				pingText.setText("UNKNOWN");
				pingText.setVisibility(View.GONE);

				break;
			}

		}
	};

	/**
	 * Runs the network request off the main thread and reports only through pingHandler messages:
	 * 0 when the parsed status contains "OK", 1 when it does not, and a negative code when the
	 * reply is missing or cannot be split.
	 */
	public class ConnectionCheckThread extends Thread {
		@Override
		public void run() {

			String url = commonUtils.buildVoipUrl(getActivity());

			// Adds a request code and the stored username from the "userinfo" preferences as the
			// account number.
			url = url + "req=05&accountno=";
			SharedPreferences pref = getActivity().getSharedPreferences("userinfo", 0);
			url = url + pref.getString("username", "");

			String result = commonUtils.fetchUrl(url);

			if (result == null) {
				// A null reply means the request failed; -1 lands in the default branch of
				// pingHandler.
				pingHandler.sendEmptyMessage(-1);
				return;
			}

			// Spaces are removed first so the markers match however the reply is spaced; a reply
			// "No Status: OK(45ms) Useragent ..." becomes "NoStatus:OK(45ms)Useragent...".
			result = result.replaceAll(" ", "");

			String[] split = result.split("NoStatus:");
			if (split == null) {
				pingHandler.sendEmptyMessage(-2);
				return;
			}

			// Fewer than two parts means "NoStatus:" was not in the reply.
			if (split.length < 2) {
				pingHandler.sendEmptyMessage(-3);
				return;
			}

			// Keeps only the text between "NoStatus:" and "Useragent"; if "Useragent" is absent,
			// the whole rest of the reply is kept.
			split = split[1].split("Useragent");
			if (split == null) {
				pingHandler.sendEmptyMessage(-4);
				return;
			}

			result = split[0];

			if (result == null) {
				pingHandler.sendEmptyMessage(-5);
				return;
			}

			commonUtils.logDebug("Dialer", result);

			// The status text itself goes with the message so pingHandler can read the delay from
			// it.
			if (result.contains("OK") == true) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = split[0];
				pingHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = split[0];
				pingHandler.sendMessage(msg);
			}

		}
	}

	/**
	 * A contact's id, display name and its numbers with dashes removed, as built by loadContacts.
	 */
	private class ContactEntry {

		private String displayName;
		private String contactId;
		private ArrayList<String> numbers;

		public ContactEntry(String contactId, String displayName, ArrayList<String> numbers) {
			// The numbers are copied into a list of its own because loadContacts clears and reuses
			// the list it passes in.
			this.numbers = new ArrayList<String>();
			this.contactId = contactId;
			this.displayName = displayName;

			for (int i = 0; i < numbers.size(); i++)
				this.numbers.add(numbers.get(i));
		}

		public String getDisplayName() {
			return this.displayName;
		}

		public ArrayList<String> getNumbers() {
			return this.numbers;
		}

	}

}
