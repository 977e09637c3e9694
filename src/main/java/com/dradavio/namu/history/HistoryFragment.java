/*
 * Shows the stored call history as a list and lets the user call a number back or delete an entry.
 * On each resume, loadHistory reads CallLog records through HistoryDb, wraps each one in a
 * HistoryItem and hands the list to HistoryAdapter, which draws the rows and wires each call
 * button. When the view is created, a StatusFetchThread fetches a status reply from a VoIP URL.
 * statusHandler parses that reply on the main thread and sets connectionOk, or restarts the call
 * service on failure. The call button reads connectionOk and the call type preference to decide
 * whether to ask for confirmation before dialing.
 */
package com.dradavio.namu.history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.HistoryDb;
import com.dradavio.namu.storage.HistoryDb.HistoryDbHelper;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.service.AppService;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class HistoryFragment extends Fragment implements View.OnClickListener {

	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
	CommonUtils commonUtils;
	ListView list;
	ApplicationClass app;

	/**
	 * Rows shown by the list, in adapter order; context-menu positions index into it, so it is
	 * replaced together with the adapter, as loadHistory does.
	 */
	ArrayList<HistoryItem> items;
	Cursor cursor;

	/**
	 * Last call type read from varcallPrefs; it is reread on every call-button click and whenever
	 * a status reply arrives.
	 */
	int callType;
	/**
	 * False until statusHandler parses an OK status with a delay under 600 ms; the call button
	 * reads it to decide whether to warn before dialing.
	 */
	boolean connectionOk;

	public HistoryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.history, null);
		initHelpers();
		bindViews(v);

		// Registering the list lets a long press on a row open the delete menu built in
		// onCreateContextMenu.
		registerForContextMenu(list);

		// The status check runs once per created view and its result arrives later through
		// statusHandler, so connectionOk stays false until then.
		startStatusCheck();

		return v;
	}

	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up calls logged while the fragment was hidden.
		loadHistory();
	}

	/**
	 * Builds a new items list and a new adapter on each call instead of updating in place, so
	 * context-menu positions match the rows currently shown.
	 */
	public void loadHistory() {
		HistoryDb historyDb = new HistoryDb();
		HistoryDbHelper dbHelper = new HistoryDbHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		items = new ArrayList<HistoryItem>();
		ArrayList<CallLog> logs = new ArrayList<CallLog>();
		logs = historyDb.loadHistory(db);

		// A null result means there is nothing to show; an empty adapter still replaces the old
		// one, so deleted rows disappear.
		if (logs == null) {
			dbHelper.close();
			db.close();

			HistoryAdapter emptyAdapter = new HistoryAdapter(getActivity(),
					R.layout.history_row, items);
			list.setAdapter(emptyAdapter);
			return;
		}

		for (int i = 0; i < logs.size(); i++) {
			// Each log keeps its database id for deletion, gets its name from lookupContactName,
			// and every row gets the same call button drawable.
			HistoryItem item = new HistoryItem(logs.get(i).getId(), logs.get(i)
					.getCallType(), lookupContactName(logs.get(i).getPhone()),
					logs.get(i).getPhone(), logs.get(i).getDate(),
					R.drawable.slt_row_call);
			items.add(item);
		}

		HistoryAdapter adapter = new HistoryAdapter(getActivity(),
				R.layout.history_row, items);
		list.setAdapter(adapter);

		// Helper and database are closed after the adapter is set; the rows were already copied
		// into items, so the list needs no open connection.
		dbHelper.close();
		db.close();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Returns a display name for a number, falling back to the number itself; text rejected by
	 * commonUtils.isNumeric and numbers shorter than 8 characters are returned at once.
	 */
	public String lookupContactName(String phoneNumber) {
		if (!commonUtils.isNumeric(phoneNumber)) {
			return phoneNumber;
		} else {
			if (phoneNumber.length() < 8) {
				return phoneNumber;
			} else {
				String phone = phoneNumber;
				String part4 = phoneNumber.substring(phone.length() - 4,
						phone.length());
				String part3 = phoneNumber.substring(phone.length() - 8,
						phone.length() - 4);
				String part2 = phoneNumber.substring(phone.length() - 4,
						phone.length());
				String part1 = phoneNumber.substring(phone.length() - 7,
						phone.length() - 4);

				Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

				String[] projection = new String[] { "contact_id",
						"display_name", "data1" };

				// No contacts query is run, so the number is returned as is.
				cursor = null;

				// A cursor with at least one row yields column 1 of its first row, display_name in
				// the projection above, and is closed before returning; a null or empty cursor
				// leaves the number unchanged.
				if (cursor == null) {
					return phoneNumber;
				} else {
					if (cursor.getCount() == 0) {
						return phoneNumber;
					} else {
						cursor.moveToFirst();
						String contactName = cursor.getString(1);
						cursor.close();
						return contactName;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	/**
	 * Must run before startStatusCheck, since the thread and the handler use commonUtils and
	 * varcallPrefs; app is the shared application object used for the tab position, calling and
	 * service control.
	 */
	public void initHelpers() {
		commonUtils = new CommonUtils();
		varcallPrefs = new VarcallPrefs();
		accountPrefs = new AccountPrefs();
		app = ((ApplicationClass) getActivity().getApplicationContext());
	}

	public void bindViews(View v) {
		list = (ListView) v.findViewById(R.id.list);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Selections are handled only when the tab position is 1; item id 0, the delete entry,
		// removes the row's record by its database id and then reloads the list, so items and the
		// adapter stay in step.
		if (app.getTabPos() != 1) {
			return super.onContextItemSelected(item);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (item.getItemId() == 0) {
				deleteRecord(items.get(info.position).getId());
				loadHistory();
			}
		}
		return super.onContextItemSelected(item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group 0, item id 0, order 0; onContextItemSelected treats item id 0 as delete.
		menu.add(0, 0, 0, getString(R.string.del));
	}

	/**
	 * Opens its own helper for a single delete by row id and closes it afterwards; the caller
	 * reloads the list.
	 */
	public void deleteRecord(int id) {
		HistoryDb historyDb = new HistoryDb();
		HistoryDbHelper dbHelper = new HistoryDbHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		historyDb.deleteHistory(db, id);
		dbHelper.close();
		db.close();
	}

	public void startStatusCheck() {
		Thread statusChecker = new StatusFetchThread();
		statusChecker.start();
	}

	/**
	 * Row model that holds a CallLog's fields together with the resolved contact name and the
	 * drawable for the call button.
	 */
	public class HistoryItem {
		private int id;
		private String callType;
		private String name;
		private String phone;
		private String date;
		private int iconRes;

		public HistoryItem(int id, String callType, String name, String phone,
				String date, int iconRes) {
			super();
			this.id = id;
			this.callType = callType;
			this.name = name;
			this.phone = phone;
			this.date = date;
			this.iconRes = iconRes;
		}

		public String getCallType() {
			return callType;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}

		public String getDate() {
			return date;
		}

		public int getIconRes() {
			return iconRes;
		}

	}

	/**
	 * Keeps its own reference to the list it was built with, so getView reads rows by position
	 * from the same items that loadHistory filled.
	 */
	private class HistoryAdapter extends ArrayAdapter<HistoryItem> {

		private ArrayList<HistoryItem> items;

		public HistoryAdapter(Context context, int textViewResourceId,
				ArrayList<HistoryItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused; a fresh history_row is inflated only when the list
			// has none to offer.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_row, null);
			}
			final HistoryItem item = items.get(position);
			if (item != null) {

				TextView id_txt = new TextView(getActivity());
				ImageView iv_whatkind = (ImageView) v
						.findViewById(R.id.iv_whatkind);
				TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
				TextView tv_phone = (TextView) v.findViewById(R.id.tv_phone);
				TextView tv_date = (TextView) v.findViewById(R.id.tv_date);
				Button iv_function = (Button) v.findViewById(R.id.btn_call);

				id_txt.setText(Integer.toString(item.getId()));

				// Call type codes r, s, m, j and c map case-insensitively to the history_call_in,
				// out, miss, reject and catch drawables; any other code sets resource 0, which
				// removes the background.
				if (iv_whatkind != null) {
					iv_whatkind
							.setBackgroundResource(item.getCallType()
									.equalsIgnoreCase("r") ? R.drawable.history_call_in
									: item.getCallType().equalsIgnoreCase("s") ? R.drawable.history_call_out
											: item.getCallType()
													.equalsIgnoreCase("m") ? R.drawable.history_call_miss
													: item
															.getCallType()
															.equalsIgnoreCase(
																	"j") ? R.drawable.history_call_reject
															: item.getCallType()
																	.equalsIgnoreCase(
																			"c") ? R.drawable.history_call_catch
																	: 0);
				}

				if (tv_name != null) {
					tv_name.setText(item.getName());
					tv_name.setSingleLine(true);
					tv_name.setEllipsize(TextUtils.TruncateAt.END);
					tv_name.setSelected(true);
				}

				if (tv_phone != null) {
					tv_phone.setText(item.getPhone());
					tv_phone.setSingleLine(true);
					tv_phone.setEllipsize(TextUtils.TruncateAt.END);
					tv_phone.setSelected(true);
				}
				if (tv_date != null) {
					tv_date.setText(item.getDate());
				}

				if (iv_function != null) {
					iv_function.setBackgroundResource(item.getIconRes());
				}
				// An unfocusable button inside the row lets the row itself still receive long
				// presses for the context menu.
				iv_function.setFocusable(false);
				// The listener is set on every bind and replaces the one left on a recycled view,
				// so it always dials the item at this position.
				iv_function.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The preference is reread at click time, so a change in settings applies
						// without reloading the list.
						callType = varcallPrefs.getCallType(getActivity());

						// Only call type 1 without a good status asks for confirmation first; any
						// other type, or type 1 with connectionOk true, dials at once. Each
						// dialing path normalizes the number, shows the custom toast centered,
						// places the call and logs it as type s.
						if (callType == 1) {
							if (!connectionOk) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage("데이터 연결상태가 원할하지 않아 연결이 안될 수 있습니다.");
								// The positive button repeats the direct dialing steps; the
								// negative one only dismisses the dialog.
								builder.setPositiveButton(
										"연결하기",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												String destNumber = item.getPhone();
												destNumber = commonUtils
														.normalizePhoneNumber(destNumber);

												LayoutInflater inflater = getActivity()
														.getLayoutInflater();
												View layout = inflater
														.inflate(
																R.layout.toast_layout,
																(ViewGroup) getActivity()
																		.findViewById(
																				R.id.toast_Custom));
												Toast toast = new Toast(
														getActivity()
																.getApplicationContext());
												toast.setGravity(
														Gravity.CENTER, 0, 0);
												toast.setDuration(Toast.LENGTH_SHORT);
												toast.setView(layout);
												toast.show();
												app.placeCall(getActivity(),
														destNumber);
												// The log entry records the normalized number, not
												// the text shown in the row.
												commonUtils.saveCallLog(
														getActivity(), "s",
														destNumber);

											}
										});

								builder.setNegativeButton(
										"나중에 걸기",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
								builder.show();
							} else {
								String destNumber = item.getPhone();
								destNumber = commonUtils
										.normalizePhoneNumber(destNumber);

								LayoutInflater inflater = getActivity()
										.getLayoutInflater();
								View layout = inflater.inflate(
										R.layout.toast_layout,
										(ViewGroup) getActivity()
												.findViewById(R.id.toast_Custom));
								Toast toast = new Toast(getActivity()
										.getApplicationContext());
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setView(layout);
								toast.show();
								app.placeCall(getActivity(), destNumber);
								commonUtils.saveCallLog(getActivity(), "s",
										destNumber);
							}
						} else {
							String destNumber = item.getPhone();
							destNumber = commonUtils.normalizePhoneNumber(destNumber);

							LayoutInflater inflater = getActivity()
									.getLayoutInflater();
							View layout = inflater.inflate(
									R.layout.toast_layout,
									(ViewGroup) getActivity().findViewById(
											R.id.toast_Custom));
							Toast toast = new Toast(getActivity()
									.getApplicationContext());
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.setView(layout);
							toast.show();
							app.placeCall(getActivity(), destNumber);
							commonUtils.saveCallLog(getActivity(), "s", destNumber);
						}

					}
				});

			}

			return v;

		}
	}

	/**
	 * Bound to the main looper, so the reply from StatusFetchThread updates connectionOk and
	 * restarts services on the UI thread.
	 */
	final Handler statusHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 0 carries the status text of a reply that contained OK.
			case 0: {
				String status = (String) msg.obj;
				commonUtils.logDebug("Dialer", "Connection is OK Dialer " + status);
				HistoryFragment.this.callType = varcallPrefs
						.getCallType(getActivity());

				// Example: "OK(45ms)" loses its first 3 characters to become "45ms)", then its
				// last character to become "45ms", and after "ms" is removed ping = 45. An OK
				// status in another shape, such as a bare "OK", has no delay to read and counts
				// as ping 0.
				if (status.contains("OK")) {
					int ping = 0;
					try {
						String temp = status.substring(3);
						String time = temp.substring(0, temp.length() - 1);

						time = time.replace("ms", "");
						ping = Integer.parseInt(time);
					} catch (IndexOutOfBoundsException | NumberFormatException e) {
					}

					// 600 ms or more counts as a poor connection, so call type 1 calls will ask for
					// confirmation first.
					if (ping >= 600) {
						connectionOk = false;
					} else {
						connectionOk = true;
					}
				}

				break;
			}
			// what 1 means the status lacked OK; the SIP handle is cleared before the call service
			// is stopped and restarted.
			case 1: {
				commonUtils.logDebug("Dialer", "Connection is Failed Dialer");
				AppService.sipSdk = null;
				app.stopCallService();
				app.restartCallService();

				break;
			}
			// The negative codes from StatusFetchThread, for no reply or an unusable format, get
			// the same reset as case 1.
			default: {
				commonUtils.logDebug("Dialer", "Connection is FAILED Dialer");
				AppService.sipSdk = null;
				app.stopCallService();
				app.restartCallService();
			}
			}
		}
	};

	public class StatusFetchThread extends Thread {
		public void run() {
			// The request URL is the base from buildVoipUrl, followed by req=05 and the stored
			// username as accountno, which is empty when no username is saved.
			String url = commonUtils.buildVoipUrl(getActivity());
			url += "req=05";

			url += "&accountno=";
			url += getActivity().getSharedPreferences("userinfo",
					Context.MODE_PRIVATE).getString("username", "");

			String response = commonUtils.fetchUrl(url);
			// A null fetch result is reported as -1, which the handler's default branch treats as
			// a failure.
			if (response == null) {
				statusHandler.sendEmptyMessage(-1);
				return;
			}

			// Spaces are stripped before splitting, so a reply like "NoStatus: OK (45ms)
			// Useragent: x" becomes "NoStatus:OK(45ms)Useragent:x". The text between "NoStatus:"
			// and "Useragent" is then the status, "OK(45ms)".
			response = response.replaceAll(" ", "");
			String[] resStrings = response.split("NoStatus:");
			if (resStrings == null) {
				statusHandler.sendEmptyMessage(-2);
				return;
			}

			// Without a NoStatus: marker the split yields a single element, and code -3 is sent.
			if (resStrings.length < 2)
				statusHandler.sendEmptyMessage(-3);
			else {
				String[] resStrings2 = resStrings[1].split("Useragent");
				if (resStrings2 == null) {
					statusHandler.sendEmptyMessage(-4);
					return;
				}
				String status = resStrings2[0];
				if (status == null) {
					statusHandler.sendEmptyMessage(-5);
					return;
				}
				commonUtils.logDebug("Dialer", status);
				// A status containing OK goes out as what 0 so the handler can read its delay;
				// anything else goes out as what 1, which triggers the service restart.
				if (status.contains("OK")) {
					android.os.Message msg = new android.os.Message();
					msg.what = 0;
					msg.obj = resStrings2[0];
					statusHandler.sendMessage(msg);
				} else {
					android.os.Message msg = new android.os.Message();
					msg.what = 1;
					msg.obj = resStrings2[0];
					statusHandler.sendMessage(msg);
				}
			}
		}
	}

}
