/*
 * Shows one contact's name and up to four phone numbers taken from the launching Intent, with a
 * favorite, message and call button per number and an options menu to edit or delete the contact.
 * onCreate binds the views, starts a background thread that asks a VoIP server for the account's
 * link status, then fills the rows from the extras; onResume then hides favorite buttons for
 * numbers already stored in FavoriteDb. The thread posts a result code to a main-looper handler,
 * which either sets connected from the reported delay or restarts the call service. callNumber
 * reads connected and the saved call type to choose between dialing at once and asking first.
 */
package com.dradavio.namu.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.FavoriteDb;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.sms.SendSms;

import java.util.ArrayList;
import java.util.Locale;

public class ContactDetail extends Activity implements View.OnClickListener{

    /**
     * Filled from the "id" extra and passed to editContact and deleteContact; stays empty when the
     * Intent has no extras.
     */
    public String contactId = "";

    /**
     * Written only by the handler on the main thread and read by callNumber; it is false until a
     * status check reports a delay under 600ms, so an early call of type 1 always shows the
     * confirmation dialog.
     */
    boolean connected;
    AccountPrefs accountPrefs;
    ApplicationClass app;

    LinearLayout phoneLayout1;
    LinearLayout phoneLayout2;
    LinearLayout phoneLayout3;
    LinearLayout phoneLayout4;

    TextView nameText;
    TextView phoneText1;
    TextView phoneText2;
    TextView phoneText3;
    TextView phoneText4;
    ImageButton favButton1;
    ImageButton favButton2;
    ImageButton favButton3;
    ImageButton favButton4;
    ImageButton msgButton1;
    ImageButton msgButton2;
    ImageButton msgButton3;
    ImageButton msgButton4;
    ImageButton callButton1;
    ImageButton callButton2;
    ImageButton callButton3;
    ImageButton callButton4;
    Button backButton;

    public String language;
    CommonUtils commonUtils;
    VarcallPrefs varcallPrefs;
    /**
     * Cached from VarcallPrefs on every callNumber; only the value 1 makes dialing depend on
     * connected.
     */
    int callType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.contact_detail);

        // Objects come first because the check thread started below calls commonUtils and the
        // handler calls app.
        initObjects();

        // Views must be bound before populateFromExtras and the onResume favorite check, which
        // both read and write these fields.
        bindViews();

        // The result arrives asynchronously, so the rows are filled and shown before connected is
        // known.
        startStatusCheck();

        Locale current = getResources().getConfiguration().locale;
        language = current.getLanguage();
        // Runs after bindViews, so rows 2 to 4 are already hidden and only reappear if the list is
        // long enough.
        populateFromExtras();
    }

    public void initObjects() {
        commonUtils = new CommonUtils();
        varcallPrefs = new VarcallPrefs();
        accountPrefs = new AccountPrefs();
        app = (ApplicationClass) getApplicationContext();
    }

    public void bindViews() {
        phoneLayout1 = (LinearLayout)findViewById(R.id.lo_phone1);
        phoneLayout2 = (LinearLayout)findViewById(R.id.lo_phone2);
        phoneLayout3 = (LinearLayout)findViewById(R.id.lo_phone3);
        phoneLayout4 = (LinearLayout)findViewById(R.id.lo_phone4);

        // Row 1 keeps its layout visibility; the other rows start hidden and are shown one by one
        // as populateFromExtras finds numbers.
        phoneLayout2.setVisibility(View.GONE);
        phoneLayout3.setVisibility(View.GONE);
        phoneLayout4.setVisibility(View.GONE);

        nameText = (TextView)findViewById(R.id.tv_name);
        phoneText1 = (TextView)findViewById(R.id.tv_phone1);
        phoneText2 = (TextView)findViewById(R.id.tv_phone2);
        phoneText3 = (TextView)findViewById(R.id.tv_phone3);
        phoneText4 = (TextView)findViewById(R.id.tv_phone4);

        favButton1 = (ImageButton)findViewById(R.id.btn_fav1);
        favButton2 = (ImageButton)findViewById(R.id.btn_fav2);
        favButton3 = (ImageButton)findViewById(R.id.btn_fav3);
        favButton4 = (ImageButton)findViewById(R.id.btn_fav4);
        favButton1.setOnClickListener(this);
        favButton2.setOnClickListener(this);
        favButton3.setOnClickListener(this);
        favButton4.setOnClickListener(this);

        msgButton1 = (ImageButton)findViewById(R.id.btn_msg1);
        msgButton2 = (ImageButton)findViewById(R.id.btn_msg2);
        msgButton3 = (ImageButton)findViewById(R.id.btn_msg3);
        msgButton4 = (ImageButton)findViewById(R.id.btn_msg4);
        msgButton1.setOnClickListener(this);
        msgButton2.setOnClickListener(this);
        msgButton3.setOnClickListener(this);
        msgButton4.setOnClickListener(this);

        callButton1 = (ImageButton)findViewById(R.id.btn_call1);
        callButton2 = (ImageButton)findViewById(R.id.btn_call2);
        callButton3 = (ImageButton)findViewById(R.id.btn_call3);
        callButton4 = (ImageButton)findViewById(R.id.btn_call4);
        callButton1.setOnClickListener(this);
        callButton2.setOnClickListener(this);
        callButton3.setOnClickListener(this);
        callButton4.setOnClickListener(this);

        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    /**
     * Also runs right after onCreate, so the favorite check sees the numbers filled from the
     * extras, and again on return from the SMS or call screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateFavoriteButtons();
    }

    @Override
    public void onClick(View v) {
        // Each row's buttons pass that row's number text and the shared name, so the actions
        // depend on what populateFromExtras wrote into the rows.
        switch(v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_fav1:
                addFavorite(nameText.getText().toString(), phoneText1.getText().toString());
                break;
            case R.id.btn_fav2:
                addFavorite(nameText.getText().toString(), phoneText2.getText().toString());
                break;
            case R.id.btn_fav3:
                addFavorite(nameText.getText().toString(), phoneText3.getText().toString());
                break;
            case R.id.btn_fav4:
                addFavorite(nameText.getText().toString(), phoneText4.getText().toString());
                break;
            case R.id.btn_msg1:
                openSms(nameText.getText().toString(), phoneText1.getText().toString());
                break;
            case R.id.btn_msg2:
                openSms(nameText.getText().toString(), phoneText2.getText().toString());
                break;
            case R.id.btn_msg3:
                openSms(nameText.getText().toString(), phoneText3.getText().toString());
                break;
            case R.id.btn_msg4:
                openSms(nameText.getText().toString(), phoneText4.getText().toString());
                break;
            case R.id.btn_call1:
                callNumber(phoneText1.getText().toString());
                break;
            case R.id.btn_call2:
                callNumber(phoneText2.getText().toString());
                break;
            case R.id.btn_call3:
                callNumber(phoneText3.getText().toString());
                break;
            case R.id.btn_call4:
                callNumber(phoneText4.getText().toString());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void populateFromExtras() {
        // The list is replaced by the "phone" extra; the number of entries decides how many rows
        // are shown, e.g. two numbers make rows 1 and 2 visible and leave rows 3 and 4 hidden with
        // their layout text.
        ArrayList<String> phones = new ArrayList<String>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactId = extras.getString("id");
            nameText.setText(extras.getString("name"));
            phones = extras.getStringArrayList("phone");

            // Entries past the fourth are ignored because the screen has only four rows.
            if(phones.size() >= 1) {
                if(phoneLayout1.getVisibility() == View.GONE)
                    phoneLayout1.setVisibility(View.VISIBLE);
                phoneText1.setText(phones.get(0));
            }

            if(phones.size() >= 2) {
                if(phoneLayout2.getVisibility() == View.GONE)
                    phoneLayout2.setVisibility(View.VISIBLE);
                phoneText2.setText(phones.get(1));
            }

            if(phones.size() >= 3) {
                if(phoneLayout3.getVisibility() == View.GONE)
                    phoneLayout3.setVisibility(View.VISIBLE);
                phoneText3.setText(phones.get(2));
            }

            if(phones.size() >= 4) {
                if(phoneLayout4.getVisibility() == View.GONE)
                    phoneLayout4.setVisibility(View.VISIBLE);
                phoneText4.setText(phones.get(3));
            }

        }
    }

    /**
     * Opens the favorites database, loads every entry, and closes it before comparing, so the list
     * is a snapshot. Buttons are only hidden here, never shown again.
     */
    public void updateFavoriteButtons() {
        FavoriteDb favoriteDb = new FavoriteDb();
        FavoriteDb.FavoriteDbHelper dbHelper = new FavoriteDb.FavoriteDbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<FavoriteDb.FavoriteEntry> favorites = favoriteDb.loadFavorites(db);
        dbHelper.close();
        db.close();
        // A null list means nothing was loaded and every favorite button keeps its current
        // visibility.
        if(favorites == null)
            return;

        String phone1 = phoneText1.getText().toString();
        String phone2 = phoneText2.getText().toString();
        String phone3 = phoneText3.getText().toString();
        String phone4 = phoneText4.getText().toString();

        if(phone2 == null)
            phone2 = "";
        if(phone3 == null)
            phone3 = "";
        if(phone4 == null)
            phone4 = "";

        // For each stored entry, row 1 is always compared case-insensitively. When phone2 is empty
        // the entry skips rows 2 to 4; row 3 is compared only when phone2 is non-empty, and row 4
        // only when phone3 is non-empty as well.
        for(int i=0; i<favorites.size(); i++) {
            if(phone1.equalsIgnoreCase(favorites.get(i).getPhone()))
                favButton1.setVisibility(View.GONE);

            if("".equalsIgnoreCase(phone2))
                continue;

            if(phone2.equalsIgnoreCase(favorites.get(i).getPhone()))
                favButton2.setVisibility(View.GONE);

            if("".equalsIgnoreCase(phone3))
                continue;

            if(phone3.equalsIgnoreCase(favorites.get(i).getPhone()))
                favButton3.setVisibility(View.GONE);

            if("".equalsIgnoreCase(phone3))
                continue;

            if(phone4.equalsIgnoreCase(favorites.get(i).getPhone()))
                favButton4.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts the pair into FavoriteDb and reports the outcome with a toast built from string
     * resources.
     */
    public void addFavorite(String name, String phone) {
        FavoriteDb favoriteDb = new FavoriteDb();
        FavoriteDb.FavoriteDbHelper dbHelper = new FavoriteDb.FavoriteDbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean res = favoriteDb.insertFavorite(db, name, phone);
        if(res == false) {
            Toast.makeText(this, getString(R.string.add) + " " + getString(R.string.failed), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getString(R.string.add) + " " + getString(R.string.success), Toast.LENGTH_SHORT).show();
            // On success only the first row whose text matches the number loses its favorite
            // button, so when two rows hold the same number the later one stays visible until the
            // next onResume.
            if(phone.equalsIgnoreCase(phoneText1.getText().toString()))
                favButton1.setVisibility(View.GONE);
            else if(phone.equalsIgnoreCase(phoneText2.getText().toString()))
                favButton2.setVisibility(View.GONE);
            else if(phone.equalsIgnoreCase(phoneText3.getText().toString()))
                favButton3.setVisibility(View.GONE);
            else if(phone.equalsIgnoreCase(phoneText4.getText().toString()))
                favButton4.setVisibility(View.GONE);
        }
        // Closed on both outcomes after the insert has finished.
        dbHelper.close();
        db.close();
    }

    /**
     * Hands the name and number to SendSms as the "name" and "phone" extras; nothing is normalized
     * here.
     */
    public void openSms(String name, String phone) {
        Intent i = new Intent(this, SendSms.class);
        i.putExtra("name", name);
        i.putExtra("phone", phone);
        startActivity(i);
    }

    /**
     * Every dialing path does the same steps: normalize the number, show the centered custom
     * toast, place the call through the application object, and log it with type "s". Type 1 with
     * connected false first asks in a dialog; every other case dials at once.
     */
    public void callNumber(String phone) {
        callType = varcallPrefs.getCallType(this);

        if(callType == 1) {
            if(connected == false) {
                // The listener needs a final copy because phone is reassigned in the other
                // branches and so cannot be captured directly.
                final String dialNumber = phone;
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert  .setMessage("데이터 연결상태가 원할하지 않아 연결이 안될 수 있습니다.");
                dlgAlert.setPositiveButton("연결하기", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String num = dialNumber;
                        num = commonUtils.normalizePhoneNumber(num);

                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.toast_layout,
                                (ViewGroup) findViewById(R.id.toast_Custom));

                        Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();

                        app.placeCall(ContactDetail.this, num);
                        commonUtils.saveCallLog(ContactDetail.this, "s", num);
                    }
                });
                // Choosing this button only closes the dialog; no call is placed or logged.
                dlgAlert.setNegativeButton("나중에 걸기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlgAlert.show();
            }
            else {
                phone = commonUtils.normalizePhoneNumber(phone);

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        (ViewGroup) findViewById(R.id.toast_Custom));

                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                app.placeCall(this, phone);
                commonUtils.saveCallLog(this, "s", phone);
            }
        }
        else {
            phone = commonUtils.normalizePhoneNumber(phone);

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) findViewById(R.id.toast_Custom));

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();

            app.placeCall(this, phone);
            commonUtils.saveCallLog(this, "s", phone);
        }
    }

    /**
     * Item ids 0 and 1 are the keys that onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "수정").setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, 1, 0, "삭제").setIcon(
                android.R.drawable.ic_menu_delete);
        return true;
    }

    /**
     * Returns true for every item, including ids it does not handle.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                editContact(contactId);
                break;
            case 1:
                deleteContact(contactId);
                break;
        }
        return true;
    }

    /**
     * Opens the system contact editor for the row at CONTENT_URI plus "/" plus id, then finishes
     * so this screen is not left showing details from before the edit.
     */
    public void editContact(String id) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + id));
        startActivity(intent);
        finish();
    }

    /**
     * Deletes every raw contact whose contact id matches; a count of zero, such as for an empty or
     * unknown id, shows the failure toast. The screen closes either way.
     */
    public void deleteContact(String id) {
        int deletedRow = getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Data.CONTACT_ID + "=?", new String[] { String.valueOf(id) });
        if(deletedRow == 0) {
            Toast.makeText(this, getString(R.string.del) + " " + getString(R.string.failed), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getString(R.string.del) + " " + getString(R.string.success), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Performs one status request per start and reports back only through handler, since it runs
     * off the main thread and must not touch connected or views directly.
     */
    public class ConnectionCheckThread extends Thread {

        @Override
        public void run() {
            String voipUrl = commonUtils.buildVoipUrl(ContactDetail.this);
            // The account number comes from the "username" key in the "userinfo" preferences and
            // defaults to empty, which still sends a request.
            String req = voipUrl + "req=05&accountno=";
            SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            String accountno = sp.getString("username", "");
            req += accountno;

            String res = commonUtils.fetchUrl(req);
            if(res == null) {
                // -1 means the fetch returned null; the handler treats it like any failure and
                // restarts the call service.
                handler.sendEmptyMessage(-1);
                return;
            }

            // Spaces are stripped before splitting, so a reply like "NoStatus: OK (12 ms)
            // Useragent x" becomes "NoStatus:OK(12ms)Useragentx" and yields the state "OK(12ms)"
            // after the second split.
            String[] tokens = res.replaceAll(" ", "").split("NoStatus:");
            if(tokens == null) {
                handler.sendEmptyMessage(-2);
                return;
            }

            // -3 means the reply had no "NoStatus:" marker.
            if(tokens.length < 2) {
                handler.sendEmptyMessage(-3);
                return;
            }

            tokens = tokens[1].split("Useragent");
            if(tokens == null) {
                handler.sendEmptyMessage(-4);
                return;
            }

            // The state is everything between the marker and the first "Useragent", or the rest of
            // the reply if that word is absent.
            String state = tokens[0];
            if(state == null) {
                handler.sendEmptyMessage(-5);
                return;
            }

            commonUtils.logDebug("Dialer", state);

            // A state containing "OK" anywhere is sent as code 0 for delay parsing; anything else
            // is code 1.
            if(state.contains("OK")) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = tokens[0];
                handler.sendMessage(msg);
            }
            else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = tokens[0];
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs handleMessage on the main thread, so the check thread's result reaches connected and
     * the UI there. A state of 0 evaluates the delay. Any other value, including the negative
     * parse-failure codes, drops AppService.sipSdk and restarts the call service.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // Code 0 is sent only with a state already found to contain "OK", so the check
                    // below passes for messages from the check thread.
                    String response = (String) msg.obj;

                    commonUtils.logDebug("Dialer", "Connection is OK Dialer " + response);
                    if(response.contains("OK")) {
                        // Drops the first three characters and then the last one. For a state
                        // shaped like "OK(612ms)", that leaves "612ms", and the replace leaves
                        // 612. A state in another shape, such as a bare "OK", counts as 0.
                        // A delay of 600ms or more counts as a poor connection.
                        int intTime = 0;
                        try {
                            String time = response.substring(3);
                            intTime = Integer.parseInt(time.substring(0, time.length()-1).replace("ms", ""));
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        }
                        if(intTime >= 600) {
                            // With connected false, a later call of type 1 goes through the
                            // confirmation dialog.
                            connected = false;
                        }
                        else
                            connected = true;
                    }
                    break;
                case 1:
                    commonUtils.logDebug("Dialer", "Connection is Failed Dialer");
                    AppService.sipSdk = null;
                    app.stopCallService();
                    app.restartCallService();
                    break;
                default:
                    commonUtils.logDebug("Dialer", "Connection is FAILED Dialer");
                    AppService.sipSdk = null;
                    app.stopCallService();
                    app.restartCallService();
                    break;
            }
        }
    };


    /**
     * Called once from onCreate; later onResume calls start no new check, so connected reflects
     * only the first result.
     */
    public void startStatusCheck() {
        ConnectionCheckThread connectionCheckThread = new ConnectionCheckThread();
        connectionCheckThread.start();;
    }

}
