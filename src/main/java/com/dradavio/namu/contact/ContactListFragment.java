/*
 * Shows the device's phone contacts in a searchable list and lets the user open, add, edit, delete
 * or call them. loadContacts reads phone rows from the contacts provider, folds rows sharing a
 * contact id into one Contact, sorts them and hands them to ContactAdapter. filterContacts builds
 * a second list from that one as the search text changes, and a null filteredContacts means the
 * full list is on screen, so clicks and context-menu actions index whichever list is shown. A
 * background StatusCheckThread queries a server when the view is created and posts its result to a
 * main-thread handler, which sets the connected flag the call button reads or restarts the call
 * service.
 */
package com.dradavio.namu.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.func.HangulUtils;
import com.dradavio.namu.service.AppService;

import java.util.ArrayList;
import java.util.Collections;

public class ContactListFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    static final String TAG = "GetContact";

	CommonUtils commonUtils;
	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
	ApplicationClass app;

	ListView listView;
	/**
	 * Full list from the last loadContacts; filteredContacts is null whenever this list is the one
	 * shown.
	 */
	ArrayList<Contact> contacts;
	ArrayList<Contact> filteredContacts;
	/**
	 * Stays open after loadContacts until the next load or onPause closes it.
	 */
	Cursor cursor;
	Button addButton;
	EditText searchField;
	/**
	 * Holds -999 until a row is long-pressed; the listener in getView then stores that row's
	 * position.
	 */
	int longClickPosition = -999;
	int status;
	/**
	 * Starts false, so a call-type-1 call made before the status check answers shows the
	 * weak-connection dialog.
	 */
	boolean connected; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.contact, null);
		initServices();
		bindViews(view);
		startStatusCheck();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		searchField.setOnEditorActionListener( this);
		searchField.addTextChangedListener( searchWatcher);
		// Clearing the text resets the search, and loadContacts then rebuilds the full list.
		searchField.setText("");
		loadContacts();
		commonUtils.logDebug(TAG, "onResumt view " + getUserVisibleHint());
	}
	
	@Override
	public void onPause() {
        // Hides the keyboard so it does not stay up after the fragment leaves the screen.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(),0);
		if (cursor != null && !cursor.isClosed())
            cursor.close();
		// onResume adds the watcher again.
		searchField.removeTextChangedListener(searchWatcher);
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.btn_add:
				Intent addcontactintent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
				startActivity(addcontactintent);
				break;
			default:
				break;
		}
	}

	// 이 액티비티가 사용할 주요 서비스들을 미리 초기화해 놓음
	public void initServices(){
		commonUtils = new CommonUtils();
		accountPrefs = new AccountPrefs();
		varcallPrefs = new VarcallPrefs();		
		app = (ApplicationClass)getActivity().getApplicationContext();
	}
	
	// 이 액티비티에서 사용할 뷰들을 미리 초기화해 놓음.
	public void bindViews(View rootView){
		listView = (ListView)rootView.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		searchField = (EditText)rootView.findViewById(R.id.et_search);
		addButton = (Button)rootView.findViewById(R.id.btn_add);
		addButton.setOnClickListener(this);
	}

    // ListView 에 전화번호부의 연락처를 뿌려줌 
	public void loadContacts(){
		// Resetting this marks the full list as the one on screen.
		filteredContacts = null;
		contacts = new ArrayList<Contact>();
		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME,Phone.NUMBER};
		String[] selections = null;
        
		// Closes the previous query's cursor before replacing it, since each resume or cleared
		// search queries again.
		if (cursor != null && !cursor.isClosed())
            cursor.close();
		// Sorting by contact id keeps every phone row of one contact next to the others, which
		// hasNextSameId depends on to group them.
		cursor =  getActivity().getContentResolver().query(uri, projection, null, selections, Phone.CONTACT_ID + " COLLATE LOCALIZED ASC");
		
		if (cursor == null) {
            return;
		}

		ArrayList<String> numbers = new ArrayList<String>();
		
		// The outer loop starts one contact per group. The inner do-while adds the current row's
		// number and keeps going while the next row has the same id, leaving the cursor on the
		// group's last row, so the outer moveToNext lands on the next contact.
		if(cursor.moveToFirst()){
			do{
				// One list is reused for every contact; the Contact constructor copies it, so
				// clearing it here does not change contacts already built.
				numbers.clear();
				do{
					numbers.add(cursor.getString(2));
				}while(hasNextSameId());

				String id = cursor.getString(0);
				String name = cursor.getString(1);

				// Strips dashes in place, so "010-1234-5678" becomes "01012345678".
				for(int i=0; i<numbers.size(); i++){
					String number = numbers.get(i);
					numbers.set(i, number.replaceAll("-", ""));
				}

				Contact contact = new Contact(id,name,numbers);
				contacts.add(contact);
			}while(cursor.moveToNext());
		}

		Collections.sort(contacts);
		ContactAdapter adapter = new ContactAdapter(getActivity(),R.layout.contact_row, contacts);
		listView.setAdapter(adapter);
	}

	// 한 사람의 이름에 전화번호가 여러개 달려있는 경우 이름과 연결된 전화번호가 주저리주저리 달리겠끔 함.
	public boolean hasNextSameId() {
			// Without this check, moveToNext would step past the end and the following getString
			// would fail.
			if(cursor.isLast())
				return false;
			String id = cursor.getString(0);
			cursor.moveToNext();
			String nextId = cursor.getString(0);
			if(nextId.equalsIgnoreCase(id))
				return true;
			else{
				// Steps back so the cursor again sits on the current group's last row, ready for
				// the outer loop's moveToNext.
				cursor.moveToPrevious();
				return false;
			}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// With no filter active, positions index the full list; after this, filteredContacts
		// points at the same list as contacts.
		if(filteredContacts == null){
		    filteredContacts = contacts;
		}

		Intent intent = new Intent(getActivity(), ContactDetail.class);

		intent.putExtra("id", filteredContacts.get(position).getId());
		intent.putExtra("name", filteredContacts.get(position).getName());
		intent.putStringArrayListExtra("phone", filteredContacts.get(position).getPhones());

		startActivity(intent);
	}

	// 검색 필드에 글씨를 입력할 때 마다 이 리스너가 실행됨.
	private TextWatcher searchWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,int count) {
			filterContacts(s.toString());
		}
	};
	
    // 검색필드에 입력된 글씨대로 전화번호부를 필터링함.
	public void filterContacts(String s){
		// An empty query drops the filter and reloads from the provider instead of filtering.
		if( s.equals("")){
			filteredContacts = null;
			loadContacts();
			return;
		}

		if(contacts == null)
			return;

		filteredContacts = new ArrayList<Contact>();

		// A contact matches on its name first; only if that fails is its first phone number
		// checked as a substring. Each match is copied into the new list.
		for(int i=0;i< contacts.size();i++){
		    if(HangulUtils.matchChosung(contacts.get(i).getName(), s)){ // 연락처 필터링
		
				Contact contact = new Contact(
						contacts.get(i).getId(),
						contacts.get(i).getName(),
						contacts.get(i).getPhones()
						);

				filteredContacts.add(contact);
		    } else if(contacts.get(i).getFirstPhone().contains(s)){ // 전화번호 필터링
				Contact contact = new Contact(
						contacts.get(i).getId(),
						contacts.get(i).getName(),
						contacts.get(i).getPhones()
						);
				filteredContacts.add(contact);
			}
		}

		Collections.sort(filteredContacts);

		ContactAdapter adapter = new ContactAdapter(getActivity(),R.layout.contact_row, filteredContacts);
		listView.setAdapter(adapter);
	}

	// 삭제된 행이 없으면 true 를 반환함
	public boolean deleteContact(String id){
		// Deletes every raw contact linked to the id; onContextItemSelected treats a true result
		// (zero rows deleted) as failure.
		return getActivity().getContentResolver().delete(RawContacts.CONTENT_URI,RawContacts.CONTACT_ID+"="+id,null)==0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        // Item id 0 is the one onOptionsItemSelected checks to open the system add-contact screen.
        menu.add(Menu.NONE, 0, Menu.NONE, "추가").setIcon(android.R.drawable.ic_menu_add);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
    		case 0:
    			Intent addcontactintent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
    			startActivity(addcontactintent);
    			break;
        }
        return super.onOptionsItemSelected(item);
	}

	// ListView 의 각 항목에서 나타나는 풀다운 메뉴에서 특정 메뉴를 선택했을 때의 이벤트 핸들러 
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are handled only when the app reports tab position 2; otherwise the menu event
		// passes to the superclass.
		if(app.getTabPos() != 2)
            return super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;
		String name;
		String id;

		// Resolves the long-pressed row against whichever list the adapter shows, as onItemClick
		// does.
		if(filteredContacts == null){
		    name = contacts.get(position).getName() ;
		    id =  contacts.get(position).getId();
		}else{
		    name = filteredContacts.get(position).getName() ;
		    id =  filteredContacts.get(position).getId();
		}

		switch(item.getItemId())
		{
    		// Ids 0 and 1 match the items added in onCreateContextMenu.
    		case 0: // 삭제
    			if(deleteContact(id)){
                    Toast.makeText(getActivity(),"[ "+ name+" ] " + getString(R.string.del) +" " + getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    return super.onContextItemSelected(item);
    			}
                Toast.makeText(getActivity(),"[ "+ name+" ] " + getString(R.string.del) +" " + getString(R.string.success), Toast.LENGTH_SHORT).show();
                // Reloads after a delete, which also drops any active filter.
                loadContacts();
                break;
    
    		case 1: // 연락처 편집
    			Intent intent = new Intent(Intent.ACTION_EDIT);
    			// Builds the contact's URI by appending its id to the contacts content URI, e.g.
    			// ".../contacts/42" for id 42.
    			Uri uri = Uri.parse(Contacts.CONTENT_URI + "/" + id);
    			intent.setData(uri);
    			startActivity(intent);
    			break;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0,0,0,getString(R.string.del));
		menu.add(0,1,1,getString(R.string.mod));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	/**
	 * Renders one row per Contact with its name, first number and a call button; items is the same
	 * list passed to the superclass.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> {


        private ArrayList<Contact> items;
		
		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Installed again on every getView call; returning false lets the long press go on to
			// open the context menu.
			listView.setOnItemLongClickListener(new OnItemLongClickListener(){
 				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					longClickPosition = position;
					return false;
				}
			});

			View v = convertView;
			// Inflates a row only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi =(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contact_row, null);
			}

			final Contact contact = items.get(position);

			if (contact != null) {

				TextView name = (TextView) v.findViewById(R.id.tv_name);
				TextView phone = (TextView) v.findViewById(R.id.tv_dest);
				if (name != null) {
					name.setText(contact.getName());
				}
				if (phone != null) {
					phone.setText(contact.getFirstPhone());
				}

				ImageButton callButton = (ImageButton) v.findViewById(R.id.btn_call);
				// A focusable button inside a row would stop the list from receiving row clicks,
				// so focus is turned off.
				callButton.setFocusable(false);

				callButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Re-read at every click, so a call-type change in preferences takes
						// effect on the next call.
						status = varcallPrefs.getCallType(getActivity());

						// Only call type 1 depends on the connection check; when not connected,
						// the user is warned and decides whether to call. The remaining paths call
						// straight away.
						if( status == 1) {
						    if(!connected) {
		    					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		    					alertBuilder.setMessage("데이터 연결상태가 원할하지 않아 연결이 안될 수 있습니다.");
		    					alertBuilder.setPositiveButton("연결하기",new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog, int which) {
		    					    	String dest =  contact.getFirstPhone();
		    						    String formattedNumber = commonUtils.normalizePhoneNumber(dest);
		    						    View toastView = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup)getActivity().findViewById(R.id.toast_Custom));
		    							Toast tempToast = new Toast(getActivity().getApplicationContext());
		    							tempToast.setGravity(Gravity.CENTER,0,0);
		    							tempToast.setDuration(Toast.LENGTH_SHORT);
		    							tempToast.setView(toastView);
		    							tempToast.show();
		    						    // Each call path does the same steps: normalize the first
		    						    // number, show the custom toast, place the call, then log
		    						    // it as "s".
		    						    app.placeCall(getActivity(), formattedNumber);
		    						    commonUtils.saveCallLog(getActivity(), "s", formattedNumber);
		    						}
		    					});
		    					alertBuilder.setNegativeButton("나중에 걸기",new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog, int which) {
		    						}
		    					});
		    					alertBuilder.show();
		    			    }else {
            			    	String dest =  contact.getFirstPhone();
                			    String formattedNumber = commonUtils.normalizePhoneNumber(dest);
                			    View toastView = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup)getActivity().findViewById(R.id.toast_Custom));
                     			Toast tempToast = new Toast(getActivity().getApplicationContext());
                     			tempToast.setGravity(Gravity.CENTER,0,0);
                     			tempToast.setDuration(Toast.LENGTH_SHORT);
                     			tempToast.setView(toastView);
                     			tempToast.show();
                    		    app.placeCall(getActivity(), formattedNumber);
                    		    commonUtils.saveCallLog(getActivity(), "s", formattedNumber);
	    			    	}
		    			} else {
					    	String dest =  contact.getFirstPhone();
    					    String formattedNumber = commonUtils.normalizePhoneNumber(dest);
    					    View toastView = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup)getActivity().findViewById(R.id.toast_Custom));
    						Toast tempToast = new Toast(getActivity().getApplicationContext());
    						tempToast.setGravity(Gravity.CENTER,0,0);
    						tempToast.setDuration(Toast.LENGTH_SHORT);
    						tempToast.setView(toastView);
    						tempToast.show();
    					    app.placeCall(getActivity(), formattedNumber);
    					    commonUtils.saveCallLog(getActivity(), "s", formattedNumber);
						}
						
					}
				});
			}

			return v;
		}
	}

	private class Contact implements Comparable{
		private String id;
		private String name;
		private ArrayList<String> phones;

		@Override
		public int compareTo(Object another) {
			// Sorting uses compareName alone; the id and the phone numbers play no part in the
			// order.
			return compareName((Contact)another);
		}

		public Contact(String id,String name,ArrayList<String> phones){
			// Copies the phones into its own list so callers can reuse or change the list they
			// passed in.
			this.phones = new ArrayList<String>();
			this.id = id;
			this.name = name;
			for(int i=0;i<phones.size();i++)
				this.phones.add(phones.get(i));
		}

		public String getId(){
			return id;
		}

		public String getName(){
			return name;
		}

		public String getFirstPhone(){
			return phones.get(0);
		}
		public ArrayList<String>getPhones(){
			return phones;
		}

		// 라틴 문자로 시작하는 이름을 한글 이름 뒤로 보냄
		public int compareName(Contact another) {
			int result =  name.compareTo(another.name);
			// The offset of 100000 outweighs any character difference, so script decides first.
			// For "Kim" versus "김", 'K' is 75, below 256, while '김' is above it, so the result
			// becomes positive and "Kim" sorts after "김". A first character of exactly 256 falls
			// into neither branch.
			if(name.charAt(0)<256&&another.name.charAt(0)>256)
				result +=100000;
			else if(name.charAt(0)>256&&another.name.charAt(0)<256)
				result -=100000;

			return result;
		}
	}

	// 서버에 요청을 보내서 다이얼러 접속 가능여부 확인하는 스레드
	public void startStatusCheck() {
		// Runs on a separate thread because fetchUrl goes over the network; the result comes back
		// through handler.
		new StatusCheckThread().start();
	}

	public class StatusCheckThread extends Thread {
		@Override
		public void run() {
			String voipUrl = commonUtils.buildVoipUrl(getActivity());
			// Uses the stored username as the account number, or an empty string if none is saved.
			String accountno =  getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username","");
			String str = commonUtils.fetchUrl(voipUrl+"req=05&accountno="+accountno);
			String inStr[];
			if( null == str)
				handler.sendEmptyMessage(-1);
			else {
    			// After spaces are removed, the text after "NoStatus:" and before "Useragent" is
    			// taken as the status. Contains "OK" posts 0, anything else posts 1, and a missing
    			// "NoStatus:" part posts -3.
    			str = str.replaceAll(" ", "");
    			inStr = str.split("NoStatus:");
    
    			if( null == inStr) {
    				handler.sendEmptyMessage(-2);
    			} else if ( 2 > inStr.length) {
    				handler.sendEmptyMessage(-3);
    			} else {
    				inStr = inStr[1].split("Useragent"); 
    	
    				if( null == inStr) {
    				    handler.sendEmptyMessage(-4);
    				}
    				else{
    					String status = inStr[0];
    
    					if( null == status)
    						handler.sendEmptyMessage(-5);
    					else {

    	                    commonUtils.logDebug("Dialer", status);

    						if( status.contains("OK")){
    							Message msg = new Message();
    							msg.what = 0;
    							msg.obj = inStr[0];
    							handler.sendMessage(msg);
    						} else {
    							Message msg = new Message();
    							msg.what = 1;
    							msg.obj = inStr[0];
    							handler.sendMessage(msg);
    						}
    					}
    				}
    			}
			}	
		}
	}

	/**
	 * Bound to the main looper, so connected and the service restarts change only on the UI
	 * thread, even though StatusCheckThread posts from its own thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch(msg.what) {
    			case 0 : 
    				String strVal = (String) msg.obj;
				    commonUtils.logDebug("Dialer", "Connection is OK " + "Dialer " + strVal);
    				if( strVal.contains("OK")) {
					    // 응답 시간(ms)이 600 이상이면 연결상태가 좋지 않은 것으로 봄
					    // A bare "OK" or another shape has no delay to read and counts as 0.
					    int i = 0;
					    try {
						    // Skips the first three characters, drops the last one and removes
						    // "ms"; a value such as "OK(120ms)" gives "120", which is below 600
						    // and sets connected to true.
						    String delay = strVal.substring(3);
						    delay = delay.substring(0,delay.length()-1);
						    delay = delay.replace("ms", "");
						    i = Integer.parseInt(delay);
					    } catch (IndexOutOfBoundsException | NumberFormatException e) {
					    }
					    if( i >= 600) { 
						    connected = false;
						} else {
					        connected = true;	
					    }
					}
					break;
			    case 1 :
				    commonUtils.logDebug("Dialer", "Connection is Failed " + "Dialer");
			    	// Code 1 and every negative code (-1 to -5) clear the SIP instance and restart
			    	// the call service.
			    	AppService.sipSdk = null;
					app.stopCallService();
					app.restartCallService();
					break;
			    default :
			    	commonUtils.logDebug("Dialer", "Connection is FAILED " + "Dialer");
			    	AppService.sipSdk = null;
					app.stopCallService();
					app.restartCallService();
					break;
			}
		}
	};

}
