/*
 * Shows the stored favourite contacts as a sorted list. The user can narrow the list by typing
 * into a search box, call a number with a button on each row, or delete an entry from a long-press
 * menu. onResume reloads allContacts from FavoriteDb each time the screen returns, and each
 * keystroke calls filterContacts, which builds filteredContacts from allContacts and swaps the
 * list adapter. Whether filteredContacts is null tells the delete handler which list a pressed
 * position refers to, so that field and the adapter on screen are kept in step.
 */
package com.dradavio.namu.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.FavoriteDb;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.func.HangulUtils;

import java.util.ArrayList;
import java.util.Collections;

public class Favorite extends Activity implements TextView.OnEditorActionListener {
	
	Button backButton;
	ListView listView;
	EditText searchField;
	
	CommonUtils commonUtils;
	AccountPrefs accountPrefs;
	VarcallPrefs varcallPrefs;
	ApplicationClass app;
	
	/**
	 * Every favourite read from the database, sorted; it is rebuilt on each loadContacts call.
	 */
	ArrayList<FavoriteItem> allContacts;
	/**
	 * Entries that match the current search, or null when no filter is active;
	 * onContextItemSelected checks for null to pick the list its position indexes.
	 */
	ArrayList<FavoriteItem> filteredContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Must come before setContentView, since window features cannot be requested once content
    	// is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.favorite);
        
        // Fills commonUtils and app, which each row's call button uses when pressed.
        initHelpers();
        initViews();
        registerForContextMenu(listView);
    }
    
    public void initHelpers() {
    	commonUtils = new CommonUtils();
    	varcallPrefs = new VarcallPrefs();
    	accountPrefs = new AccountPrefs();
    	// The application object is cast to ApplicationClass so that rows can start calls through
    	// placeCall.
    	app = (ApplicationClass) getApplicationContext();
    }
    
    public void initViews() {
    	backButton = (Button) findViewById(R.id.btn_back);
    	backButton.setOnClickListener(new Button.OnClickListener () {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});
        
        listView = (ListView) findViewById(R.id.listview);
    	registerForContextMenu(listView);
        
    	searchField = (EditText) findViewById(R.id.et_search);
    	// The text is cleared before the watcher is attached, so clearing it does not start a
    	// filter pass.
    	searchField.setText("");
    	searchField.setOnEditorActionListener(this);
    	searchField.addTextChangedListener(searchWatcher);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloading here picks up favourites added or removed while another screen was showing,
    	// and it resets any active filter.
    	loadContacts();
    }
    
    public void loadContacts() {
    	// Clearing the filter first makes onContextItemSelected index allContacts, the list whose
    	// adapter is set below.
    	filteredContacts = null;
    	allContacts = new ArrayList<FavoriteItem>();
    	
    	FavoriteDb favoriteDb = new FavoriteDb();
    	FavoriteDb.FavoriteDbHelper mDbHelper = new FavoriteDb.FavoriteDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		ArrayList<FavoriteDb.FavoriteEntry> entries = favoriteDb.loadFavorites(db);
		// All entries are copied into the list before the helper and database are closed.
		mDbHelper.close();
		db.close();
		// With no entries an empty list is set, so a deleted last favourite no longer shows.
		if(entries == null) {
			listView.setAdapter(new FavoriteAdapter(this, R.layout.contact_row, allContacts));
			return;
		}
		
		for(int i = 0; i < entries.size(); i++) {
			FavoriteItem contact  = new FavoriteItem(entries.get(i).getSeq(), entries.get(i).getName(), entries.get(i).getPhone());
			allContacts.add(contact);
		}

		// The sort goes through FavoriteItem.compareName, so names whose first character is above
		// U+0100, such as Hangul, come ahead of Latin ones.
		Collections.sort(allContacts);
		ListAdapter adapter = new FavoriteAdapter(this,
				 R.layout.contact_row, allContacts);
		listView.setAdapter(adapter);
    }
    
    public void filterContacts(String word) {
    	// Empty text restores the full list by reloading from the database, not by reusing
    	// allContacts.
    	if(word.equals("")) {
    		filteredContacts = null;
    		loadContacts();
    		return;
    	}
    	// Guards against a search typed before any load has filled allContacts.
    	if(allContacts == null) return;
    	filteredContacts = new ArrayList<FavoriteItem>();
    	// HangulUtils.matchChosung decides each match from the name and the typed word, and
    	// matches are copied into new items with the same id, name and number.
    	for(int i = 0; i < allContacts.size(); i++)
        	if(HangulUtils.matchChosung(allContacts.get(i).getName(), word)) {
        		FavoriteItem contact = new FavoriteItem(allContacts.get(i).getId(),
        				allContacts.get(i).getName(), allContacts.get(i).getNumber());
        		filteredContacts.add(contact);
        	}
    	Collections.sort(filteredContacts);
        ListAdapter adapter = new FavoriteAdapter(this,
                R.layout.contact_row, filteredContacts);
        listView.setAdapter(adapter);
    }
    
	@Override
    public boolean onContextItemSelected(MenuItem item) {   	
        // position is the row index in whichever adapter is set now, so it must be read against
        // the list that adapter holds; the menu item id is not checked, because the only item
        // added is delete.
        AdapterView.AdapterContextMenuInfo itemInfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
        String id;
        // For example, position 0 in a two-item filtered list means filteredContacts.get(0), not
        // allContacts.get(0).
        if(filteredContacts == null)
        	id = Integer.toString(allContacts.get(itemInfo.position).getId());
        else
        	id = Integer.toString(filteredContacts.get(itemInfo.position).getId());
        
     	FavoriteDb favoriteDb = new FavoriteDb();
    	FavoriteDb.FavoriteDbHelper mDbHelper = new FavoriteDb.FavoriteDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// The database seq stored as the item id is passed as a string to identify the row to
		// delete.
		favoriteDb.deleteFavorite(db, id);
		mDbHelper.close();
		db.close();
	
		// Reloading also resets filteredContacts, so the full list shows after a delete.
		loadContacts();
		
    	return super.onContextItemSelected(item);
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Group, item id and order are all 0; onContextItemSelected treats any selection as a
        // delete.
        menu.add(0,0,0,getString(R.string.del));
    }
    
    /**
     * Row model ordered by Collections.sort through compareTo; id carries the database seq used
     * for deletes.
     */
    private class FavoriteItem implements Comparable {

        private int id;
    	private String name;
        private String number;
        
        @Override
        public int compareTo(Object another){
            return compareName((FavoriteItem) another);
        }          
 
        public FavoriteItem(int id, String name, String number) {
            super();
            this.id = id;
            this.name = name;
            this.number = number;
        }
        
        public int getId() {
            return id;
        }
        
        public String getName() {
            return name;
        }
        
        public String getNumber() {
            return number;
        }

        // Names starting with a character below U+0100 sort after the others
        public int compareName(FavoriteItem obj2) {
        	int re = this.name.compareTo(obj2.name);
        	// Adding or subtracting 100000 outweighs the character difference from compareTo:
        	// comparing "Kim" with a Hangul name gives a negative base value, and adding 100000
        	// makes it positive, so "Kim" sorts after.
        	if(this.name.charAt(0) < 256 && obj2.name.charAt(0) > 256)
        		re += 100000;
        	else if(this.name.charAt(0) > 256 && obj2.name.charAt(0) < 256)
        		re -= 100000;
        	return re;
        }
       }
    
    /**
     * A ListAdapter.
     */
    private class FavoriteAdapter extends ArrayAdapter<FavoriteItem> {

        /**
         * The same list given to super, kept so getView can look items up by position.
         */
        private ArrayList<FavoriteItem> items;

        public FavoriteAdapter(Context context, int textViewResourceId,
                ArrayList<FavoriteItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused, and a new one is inflated from favorite_row only when
            // none is given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.favorite_row, null);
            }
            final FavoriteItem item = items.get(position);
            if (item != null) {
            	TextView nameView = (TextView) v.findViewById(R.id.tv_name);
            	TextView numberView = (TextView) v.findViewById(R.id.tv_dest);
            	Button btn_call = (Button) v.findViewById(R.id.btn_call);
            	
                if(nameView != null) nameView.setText(item.getName());
                if(numberView != null) numberView.setText(item.getNumber());
                // Keeping the button unfocusable lets the row itself still take the long press
                // that opens the delete menu.
                btn_call.setFocusable(false);
		  		// The listener is replaced on every bind, so a recycled row dials the item it now
		  		// shows.
		  		btn_call.setOnClickListener(new View.OnClickListener() {
		  			public void onClick(View v) {
			    		String dest = item.getNumber();
			    		
		    			// The number is normalized once and the same string is both dialled and
		    			// logged.
		    			dest = commonUtils.normalizePhoneNumber(dest);
			    		app.placeCall(Favorite.this, dest);
			    		commonUtils.saveCallLog(Favorite.this, "s", dest);
		  			}
		  		});
            }
            return v;
        }
    }
    
    /**
     * Filters on every keystroke through onTextChanged; the other two callbacks are required by
     * the interface and do nothing.
     */
    TextWatcher searchWatcher = new TextWatcher() {

    	public void onTextChanged(CharSequence s, int start, int before, int count)
    	{
    		filterContacts(s.toString());
    	}

    	public void afterTextChanged(Editable s)
    	{

    	}

    	public void beforeTextChanged(CharSequence s, int start, int count,
    			int after)
    	{
    	}
    };

	/**
	 * Returning false leaves editor actions to default handling, because searching is driven by
	 * the text watcher.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
}
