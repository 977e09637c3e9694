/*
 * Lists stored text messages, each shown with its recipient, content and date. It also offers a
 * button that opens SendSms to compose a new message and a menu option that deletes every stored
 * message. loadMessages reads four separate columns from the station database and joins them by
 * index into SmsMessage rows. It runs on each onResume and again after the delete-all action
 * clears the table.
 */
package com.dradavio.namu.dialer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.StationDbHelper;
import com.dradavio.namu.sms.SendSms;

import java.util.ArrayList;

public class SmsList extends ListActivity implements View.OnClickListener {

	Button backButton;
	Button newMsgButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Must come before setContentView, since window features cannot be requested once content
    	// is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sms_list);
        initButtons();
    }
    
    public void initButtons() {
    	backButton = (Button) findViewById(R.id.btn_back);
    	backButton.setOnClickListener(this);
    	newMsgButton = (Button) findViewById(R.id.btn_newmsg);
    	newMsgButton.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs after onCreate and again when the user returns from SendSms, so new messages show
    	// up.
    	loadMessages();
    }

	public void onClick(View v) {
		// Both buttons share this listener and are told apart by view id.
		switch(v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_newmsg:
			Intent msgIntent = new Intent(SmsList.this, SendSms.class);
			startActivity(msgIntent);
			break;
		}
	}
	
	public void loadMessages() {
     	StationDbHelper stationDb = new StationDbHelper();
    	StationDbHelper.DatabaseHelper mDbHelper = new StationDbHelper.DatabaseHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		// Row i takes index i from each list, and the loop runs over numbers.size(), so the other
		// three lists must be at least as long and in the same row order.
		ArrayList<String> numbers = stationDb.loadNumbers(db);
		ArrayList<String> names = stationDb.loadNames(db);
		ArrayList<String> contents = stationDb.loadContents(db);
		ArrayList<String> dates = stationDb.loadDates(db);
		// The helper and database are closed only after all four lists have been read.
		mDbHelper.close();
		db.close();
		
		ArrayList<SmsMessage> smsMsgs = new ArrayList<SmsMessage>();
		
		// If any column comes back null, an empty adapter is still set, which replaces whatever
		// list was showing, for example after delete-all.
		if(numbers == null || names == null || contents == null || dates == null) {
			setListAdapter(new SmsAdapter(this, R.layout.sms_list_row , smsMsgs));
			return;
		}
		
		for(int i = 0; i < numbers.size(); i++) {
			smsMsgs.add(new SmsMessage(numbers.get(i), names.get(i), contents.get(i), dates.get(i)));
		}

		setListAdapter(new SmsAdapter(this, R.layout.sms_list_row , smsMsgs));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item id 0 is the value that onOptionsItemSelected switches on to clear everything.
	    menu.add(0, 0, 0, getString(R.string.all) + " " + getString(R.string.del))
	    	.setIcon(android.R.drawable.ic_menu_delete);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
     	StationDbHelper stationDb = new StationDbHelper();
    	StationDbHelper.DatabaseHelper mDbHelper = new StationDbHelper.DatabaseHelper(this);
		// The database is opened for every menu selection, including items the switch does not
		// handle, and closed afterwards.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		switch(item.getItemId()){    
		case 0:
			stationDb.clearAll(db);
			// The reload happens while this handle is still open; loadMessages opens and closes
			// its own helper.
			loadMessages();
			break;
		}
		
		mDbHelper.close();
		db.close();
		
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Holds one message row; its fields are set only in the constructor.
     */
    public class SmsMessage {

 		private String number;
        private String name;
        private String content;
        private String date;
        
        public SmsMessage(String number, String name, String content, String date) {
            super();
            this.number = number;
            this.name = name;
            this.content = content;
            this.date = date;
        }
        
        public String getNumber() {
            return number;
        }
        
        public String getName() {
            return name;
        }
        
        public String getDate() {
            return date;
        }
        
        public String getContent() {
            return content;
        }
    }
    
    /**
     * A ListAdapter.
     */
    private class SmsAdapter extends ArrayAdapter<SmsMessage> {

        private ArrayList<SmsMessage> items;

        public SmsAdapter(Context context, int textViewResourceId,
                ArrayList<SmsMessage> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new view is inflated from sms_list_row only when no recycled view is given.
                v = vi.inflate(R.layout.sms_list_row, null);
            }
            SmsMessage message = items.get(position);
            if (message != null) {
            	
            	TextView tv_dest = (TextView) v.findViewById(R.id.tv_dest);
                TextView tv_content = (TextView) v.findViewById(R.id.tv_content);
                TextView tv_date = (TextView) v.findViewById(R.id.tv_date);
                
                if(tv_dest != null)		{
                	// When the name equals the number, ignoring case, it is shown once, for
                	// example "TO : 1234" rather than "TO : 1234(1234)".
                	if(message.getNumber().equalsIgnoreCase(message.getName()))
                	 tv_dest.setText("TO : " + message.getName());
                	else
                	 tv_dest.setText("TO : " + message.getNumber() +
                				"(" + message.getName() + ")");
                }
                // Each field is filled only if the row layout contains that view.
                if(tv_content != null)	tv_content.setText(message.getContent());
                if(tv_date != null)		tv_date.setText(message.getDate());
            }
            return v;
        }

    }
}
