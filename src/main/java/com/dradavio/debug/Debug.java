/*
 * Shows a portrait debug screen listing stored log rows. When the screen is created it reads rows
 * through LogReader and copies each into a new LogEntry. It then binds the list to a ListView
 * through LogAdapter, which fills one row layout per entry with its message and date. The rows
 * appear in the order LogReader returns them, which is the reverse of its query order. If nothing
 * is stored, no adapter is set and the list stays blank.
 */
package com.dradavio.debug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

import java.util.ArrayList;

public class Debug extends Activity {

	//customObjects
	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	ApplicationClass app;
	ArrayList<LogEntry> logEntries;

	//view objects
	ListView logList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, and the layout has to be
		// set before initViews looks up views in it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.debug_log);

		// The helpers are set up here but are not used by the log list itself.
		initHelpers();
		initViews();
		loadLogs();
	}

	public void initHelpers() {
		commonUtils = new CommonUtils();
		varcallPrefs = new VarcallPrefs();
		accountPrefs = new AccountPrefs();
		app = (ApplicationClass) getApplicationContext();
	}

	public void initViews() {
		//initialize views
		logList = (ListView)findViewById(R.id.list);
	}

    public void loadLogs() {
		// The field is replaced on every call, so each load starts from an empty list.
		logEntries= new ArrayList<LogEntry>();

		LogReader reader = new LogReader();
		ArrayList<LogEntry> list = reader.readLogs(this);

		// LogReader returns null for an empty table, so the method returns before any adapter is
		// attached.
		if (list == null) {
			return;
		}

		for (int i =0; i < list.size(); i++) {
			// Each row is copied into a fresh LogEntry instead of reusing the reader's object.
			LogEntry oneEntry = new LogEntry(list.get(i).getMessage(), list.get(i).getDate());
			logEntries.add(oneEntry);
		}

    	LogAdapter adapter = new LogAdapter(this, R.layout.debug_log_row, logEntries);
    	logList.setAdapter(adapter);
    }
	/**
	 * Binds each LogEntry to a debug_log_row view, writing the message to tv_contents and the date
	 * to tv_date.
	 */
	private class LogAdapter extends ArrayAdapter<LogEntry> {

		private ArrayList<LogEntry> entries;

		public LogAdapter(Context context, int textViewResourceId, ArrayList<LogEntry> entries) {
			super(context, textViewResourceId, entries);
			this.entries = entries;
		}
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// A recycled row from the ListView is reused, and a new row is inflated only when none
			// is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.debug_log_row, null);
			}
			LogEntry entry = entries.get(position);
			if (entry != null) {
				TextView contents = (TextView) v.findViewById(R.id.tv_contents);
				TextView datetime = (TextView) v.findViewById(R.id.tv_date);
				// A text view missing from the row layout is skipped, so that field is simply not
				// shown.
				if (contents!=null) {
					contents.setText(entry.getMessage());
				}
				if (datetime!=null) {
					datetime.setText(entry.getDate());
				}
			}
			return v;
		}
	}
}
