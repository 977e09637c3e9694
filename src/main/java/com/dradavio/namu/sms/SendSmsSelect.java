/*
 * Shows the device's phone contacts in a list, filters them by the search text, and returns the
 * chosen name and number to the caller as "person" and "phone" extras. loadContacts runs on every
 * resume: it reads phone rows ordered by contact id, groups the adjacent rows of each contact with
 * hasNextPhone into ContactItem objects, and sorts them by name. contacts holds the full list, and
 * filteredContacts holds the current filter result, where null means no filter is active. Tapping
 * a row fills the detail panel (smsLayout2) with up to four numbers and slides it over the list
 * panel (smsLayout1). The back key and the options menu depend on which panel is visible, and the
 * menu edits or deletes the contact whose id is kept in contactIdView.
 */
package com.dradavio.namu.sms;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.func.HangulUtils;

import java.util.ArrayList;
import java.util.Collections;

public class SendSmsSelect extends ListActivity implements
		TextView.OnEditorActionListener, View.OnClickListener {

	/**
	 * Kept as a field so loadContacts can close the previous query and onDestroy can close the
	 * last one.
	 */
	Cursor cursor;

	ArrayList<ContactItem> contacts; // for holding contacts list
	/**
	 * Null means the list is showing contacts; onListItemClick uses this to pick the list that the
	 * clicked position indexes.
	 */
	ArrayList<ContactItem> filteredContacts = null;

	Button backButton;
	EditText searchEdit;

	LinearLayout smsLayout1, smsLayout2;
	LinearLayout phoneLayout1, phoneLayout2, phoneLayout3, phoneLayout4;

	TextView contactIdView, nameView, phoneView1, phoneView2, phoneView3,
			phoneView4;

	ImageButton msgButton1, msgButton2, msgButton3, msgButton4;

	// filters the list on every change of the search text
	TextWatcher searchWatcher = new TextWatcher() {
		// Each edit rebuilds the filtered list, and clearing the text reloads every contact from
		// the provider.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			filterContacts(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.send_sms_select);

		initViews();
	}

	public void initViews() {

		smsLayout1 = (LinearLayout) findViewById(R.id.lo_sms_1);
		smsLayout2 = (LinearLayout) findViewById(R.id.lo_sms_2);

		phoneLayout1 = (LinearLayout) findViewById(R.id.lo_phone1);
		// Each number row is clickable and has the same effect as its message button.
		phoneLayout1.setClickable(true);
		phoneLayout1.setOnClickListener(this);
		phoneLayout2 = (LinearLayout) findViewById(R.id.lo_phone2);
		phoneLayout2.setClickable(true);
		phoneLayout2.setOnClickListener(this);
		phoneLayout3 = (LinearLayout) findViewById(R.id.lo_phone3);
		phoneLayout3.setClickable(true);
		phoneLayout3.setOnClickListener(this);
		phoneLayout4 = (LinearLayout) findViewById(R.id.lo_phone4);
		phoneLayout4.setClickable(true);
		phoneLayout4.setOnClickListener(this);

		searchEdit = (EditText) findViewById(R.id.et_search);
		searchEdit.setOnEditorActionListener(this);
		searchEdit.addTextChangedListener(searchWatcher);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		// Built in code and never added to the layout; it only keeps the selected contact's id for
		// the edit and delete menu actions.
		contactIdView = new TextView(this);
		nameView = (TextView) findViewById(R.id.tv_name);
		phoneView1 = (TextView) findViewById(R.id.tv_phone_1);
		phoneView2 = (TextView) findViewById(R.id.tv_phone_2);
		phoneView3 = (TextView) findViewById(R.id.tv_phone_3);
		phoneView4 = (TextView) findViewById(R.id.tv_phone_4);
		msgButton1 = (ImageButton) findViewById(R.id.btn_msg1);
		msgButton1.setOnClickListener(this);
		msgButton2 = (ImageButton) findViewById(R.id.btn_msg2);
		msgButton2.setOnClickListener(this);
		msgButton3 = (ImageButton) findViewById(R.id.btn_msg3);
		msgButton3.setOnClickListener(this);
		msgButton4 = (ImageButton) findViewById(R.id.btn_msg4);
		msgButton4.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so contact changes made elsewhere (for example through
		// editContact) appear on return; this also drops any active filter.
		loadContacts();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_msg1:
			returnContact(nameView.getText().toString(), phoneView1.getText()
					.toString());
			break;
		case R.id.btn_msg2:
			returnContact(nameView.getText().toString(), phoneView2.getText()
					.toString());
			break;
		case R.id.btn_msg3:
			returnContact(nameView.getText().toString(), phoneView3.getText()
					.toString());
			break;
		case R.id.btn_msg4:
			returnContact(nameView.getText().toString(), phoneView4.getText()
					.toString());
			break;
		case R.id.lo_phone1:
			returnContact(nameView.getText().toString(), phoneView1.getText()
					.toString());
			break;
		case R.id.lo_phone2:
			returnContact(nameView.getText().toString(), phoneView2.getText()
					.toString());
			break;
		case R.id.lo_phone3:
			returnContact(nameView.getText().toString(), phoneView3.getText()
					.toString());
			break;
		case R.id.lo_phone4:
			returnContact(nameView.getText().toString(), phoneView4.getText()
					.toString());
			break;
		}
	}

	/**
	 * The caller reads these keys in its onActivityResult.
	 */
	public void returnContact(String Name, String Phone) {
		if (filteredContacts == null)
			filteredContacts = contacts;
		setResult(RESULT_OK, new Intent().putExtra("person", Name).putExtra(
				"phone", Phone));
		finish();
	}

	public void loadContacts() {
		filteredContacts = null;
		contacts = new ArrayList<ContactItem>();

		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		// The previous query is closed before it is replaced.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		// Ordering by contact id keeps each contact's number rows next to each other, which the
		// grouping loop below needs.
		cursor = getContentResolver().query(contactUri, projection, null,
				null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC");

		// Reused for each contact; ContactItem copies the numbers, so clear() leaves earlier items
		// intact.
		ArrayList<String> phoneList = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				phoneList.clear();
				// hasNextPhone advances while the next row has the same contact id and leaves the
				// cursor on that contact's last row. For example, rows with ids 5, 5, 7 give
				// contact 5 with two numbers, then the outer moveToNext starts contact 7.
				do {
					phoneList.add(cursor.getString(2));
				} while (hasNextPhone(cursor));

				String contactId = cursor.getString(0);
				String displayName = cursor.getString(1);

				ContactItem cont = new ContactItem(contactId, displayName,
						phoneList);

				contacts.add(cont);
			} while (cursor.moveToNext());
		}

		// Uses ContactItem.compareByName, so Hangul-initial names come before Latin-initial ones.
		Collections.sort(contacts);
		setListAdapter(new ContactAdapter(this, R.layout.send_sms_select_row,
				contacts));
	}

	protected void onDestroy() {
		if (!cursor.isClosed()) {
			cursor.close();
		}
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Looks one row ahead: on a new id it moves back, so the cursor always stays inside the
	 * current contact; on the last row it returns false without moving.
	 */
	public boolean hasNextPhone(Cursor aCursor) {
		if (aCursor.isLast())
			return false;
		String currentId = aCursor.getString(0);
		aCursor.moveToNext();
		if (aCursor.getString(0).equalsIgnoreCase(currentId)) {
			return true;
		} else {
			aCursor.moveToPrevious();
			return false;
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// When a filter is active, the position indexes the filtered list shown by the adapter.
		if (filteredContacts == null)
			filteredContacts = contacts;

		bindContact(filteredContacts.get(position).getContactId(),
				filteredContacts.get(position).getDisplayName(),
				filteredContacts.get(position).getPhones());

		showSmsPanel();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		return false;
	}

	/**
	 * The menu key is consumed while the list panel is visible and passed to the system while the
	 * detail panel is visible, so the options menu opens only there. Back closes the screen from
	 * the list and returns to the list from the detail panel. Any other key or event is consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				if (smsLayout1.getVisibility() == View.VISIBLE) {
					return true;
				} else if (smsLayout2.getVisibility() == View.VISIBLE) {
					return false;
				}
				break;

			case KeyEvent.KEYCODE_BACK:
				if (smsLayout1.getVisibility() == View.VISIBLE) {
					finish();
					return false;
				} else if (smsLayout2.getVisibility() == View.VISIBLE) {
					showContactPanel();
					return false;
				}
				break;
			}
		}
		return true;
	}

	/*
	 * 연락처 목록을 이름으로 필터링하여 filteredContacts 배열에 삽입한다.
	 */
	public void filterContacts(String s) {
		// An empty search reloads from the provider instead of reusing contacts.
		if (s.equals("")) {
			filteredContacts = null;
			loadContacts();
			return;
		}

		// Nothing can be filtered before the first load.
		if (contacts == null)
			return;

		filteredContacts = new ArrayList<ContactItem>();
		ContactItem cont;

		for (int i = 0; i < contacts.size(); i++) {
			// Matching is left to HangulUtils.matchChosung; each match is copied into a new item.
			if (HangulUtils.matchChosung(contacts.get(i).getDisplayName(),
					s.toString())) {
				cont = new ContactItem(contacts.get(i).getContactId(),
						contacts.get(i).getDisplayName(), contacts.get(i)
								.getPhoneList());
				filteredContacts.add(cont);
			}
		}

		Collections.sort(filteredContacts);
		setListAdapter(new ContactAdapter(this, R.layout.contact_row,
				filteredContacts));
	}

	public void bindContact(String contactId, String name,
			ArrayList<String> phones) {
		contactIdView.setText(contactId);
		nameView.setText(name);
		// Sizes 1 to 3 show that many rows; the default shows four rows and the first four
		// numbers. Items built by loadContacts always hold at least one number.
		switch(phones.size()){
		case 1:
			phoneLayout1.setVisibility(View.VISIBLE);
			phoneLayout2.setVisibility(View.GONE);
			phoneLayout3.setVisibility(View.GONE);
			phoneLayout4.setVisibility(View.GONE);
			phoneView1.setText(phones.get(0));
			break;
		case 2:
			phoneLayout1.setVisibility(View.VISIBLE);
			phoneLayout2.setVisibility(View.VISIBLE);
			phoneLayout3.setVisibility(View.GONE);
			phoneLayout4.setVisibility(View.GONE);
			phoneView1.setText(phones.get(0));
			phoneView2.setText(phones.get(1));
			break;
		case 3:
			phoneLayout1.setVisibility(View.VISIBLE);
			phoneLayout2.setVisibility(View.VISIBLE);
			phoneLayout3.setVisibility(View.VISIBLE);
			phoneLayout4.setVisibility(View.GONE);
			phoneView1.setText(phones.get(0));
			phoneView2.setText(phones.get(1));
			phoneView3.setText(phones.get(2));
			break;
		default:
			phoneLayout1.setVisibility(View.VISIBLE);
			phoneLayout2.setVisibility(View.VISIBLE);
			phoneLayout3.setVisibility(View.VISIBLE);
			phoneLayout4.setVisibility(View.VISIBLE);
			phoneView1.setText(phones.get(0));
			phoneView2.setText(phones.get(1));
			phoneView3.setText(phones.get(2));
			phoneView4.setText(phones.get(3));
			break;
		}
	}

	/**
	 * Both panels are made visible so each can play its animation, and then the list panel is set
	 * GONE, leaving the detail panel as the one onKeyDown sees.
	 */
	public void showSmsPanel() {
		smsLayout1.setVisibility(View.VISIBLE);
		smsLayout2.setVisibility(View.VISIBLE);
		Animation slideOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_to_left);
		Animation slideIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_from_right);

		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		smsLayout1.startAnimation(slideOut);
		smsLayout2.startAnimation(slideIn);
		smsLayout1.setVisibility(View.GONE);
	}

	/**
	 * The reverse of showSmsPanel: the list panel slides back in, and the detail panel ends up
	 * GONE.
	 */
	public void showContactPanel() {
		smsLayout1.setVisibility(View.VISIBLE);
		smsLayout2.setVisibility(View.VISIBLE);
		Animation slideOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_to_right);
		Animation slideIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_from_left);

		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		smsLayout1.startAnimation(slideIn);
		smsLayout2.startAnimation(slideOut);
		smsLayout2.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "수정").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 1, 0, "삭제").setIcon(android.R.drawable.ic_menu_delete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Acts on the id last set by bindContact.
			editContact(contactIdView.getText().toString());
			break;
		case 1:
			deleteContact(contactIdView.getText().toString());
			break;
		}
		return true;
	}

	public void editContact(String contactId) {
		Intent contactIntent = new Intent(Intent.ACTION_EDIT);
		Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contactId);
		contactIntent.setData(uri);
		startActivity(contactIntent);
	}

	public void deleteContact(String contactId) {
		// Removes every raw contact linked to the contact id, then closes the screen whether or
		// not any row was deleted.
		int deletedNum = getContentResolver().delete(
				ContactsContract.RawContacts.CONTENT_URI, "contact_id=?",
				new String[] { contactId });

		if (deletedNum == 0) {
			Toast.makeText(this, "삭제 실패", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "삭제 성공", Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/**
	 * Reuses the recycled row view when there is one and fills in only the display name.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactItem> {

		private ArrayList<ContactItem> items;

		public ContactAdapter(Context context, int textViewResourceId,
				ArrayList<ContactItem> messages) {
			super(context, textViewResourceId, messages);
			this.items = messages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.send_sms_select_row, null);
			}
			ContactItem item = items.get(position);
			if (item != null) {
				TextView displayName = (TextView) v
						.findViewById(R.id.send_sms_select_row_name);
				if (displayName != null) {
					displayName.setText(item.getDisplayName());
				}
			}
			return v;
		}
	}

	/**
	 * The constructor copies the given numbers into the item's own list; getPhones and
	 * getPhoneList return that same list.
	 */
	private class ContactItem implements Comparable {
		private String contactId;
		private String displayName;
		private ArrayList<String> phones = new ArrayList<String>();;

		public int compareTo(Object o) {
			return compareByName((ContactItem) o);
		}

		public ContactItem(String id, String name, ArrayList<String> p) {
			this.contactId = id;
			this.displayName = name;
			for(int i=0;i<p.size();i++){
				this.phones.add(p.get(i));
			}
		}

		public String getContactId() {
			return contactId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public ArrayList<String> getPhones() {
			return phones;
		}

		public ArrayList<String> getPhoneList() {
			return phones;
		}

		/**
		 * Starts from String.compareTo and adds or subtracts 100000 when one name's first char is
		 * below 256 and the other's is above. Because a char difference never exceeds 65535, this
		 * fixes the sign. For example, "Kim" against a Hangul name gives about -44533 + 100000,
		 * which is positive, so "Kim" sorts after it.
		 */
		public int compareByName(ContactItem other) {
			int diff = displayName.compareTo(other.displayName);
			if (displayName.charAt(0) < 256 && other.displayName.charAt(0) > 256)
				diff += 100000;
			else if (displayName.charAt(0) > 256 && other.displayName.charAt(0) < 256)
				diff -= 100000;

			return diff;
		}
	}
}
