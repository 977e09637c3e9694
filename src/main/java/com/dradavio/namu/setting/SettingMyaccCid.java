/*
 * Lets the user choose the caller ID sent for the account. Each onResume rebuilds the screen from
 * AccountPrefs: without a stored MyNo it redirects to SettingMyaccCidAuth1 and closes, with both
 * MyNo and KoreaNo it offers a spinner of the two, and with only MyNo it shows the non-focusable
 * manual field. Submit sends the chosen number as req=03 with a callerid parameter on a background
 * thread; the handler stores the server's reply as the caller ID and confirms with a dialog whose
 * button closes the screen.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

public class SettingMyaccCid extends Activity implements View.OnClickListener {
    Button backButton;

    LinearLayout manualCidLayout;
    EditText cidInput;
    LinearLayout spinnerLayout;
    Spinner cidSpinner;

    Button submitButton;

    ApplicationClass app;
    CommonUtils commonUtils;
    AccountPrefs accountPrefs;
    VarcallPrefs varcallPrefs;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.setting_myacc_cid);
    }

    /**
     * Setup runs on every resume rather than in onCreate, so the layout reflects numbers saved
     * since the screen was last shown; listeners are simply set again.
     */
    protected void onResume() {
        super.onResume();
        initHelpers();
        initViews();
    }

    public void initHelpers() {
        commonUtils = new CommonUtils();
        accountPrefs = new AccountPrefs();
        varcallPrefs = new VarcallPrefs();
        app = (ApplicationClass) getApplicationContext();
    }

    public void initViews() {
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        manualCidLayout = (LinearLayout)findViewById(R.id.ll_one);
        cidInput = (EditText)findViewById(R.id.et_myno);
        // Non-focusable, so the number cannot be typed in; the manual layout submits the stored
        // MyNo shown here.
        cidInput.setFocusable(false);
        spinnerLayout = (LinearLayout)findViewById(R.id.ll_two);
        cidSpinner = (Spinner)findViewById(R.id.sp_cid);
        submitButton = (Button)findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        showCid();
        setupSpinner();
        checkCidState();
    }

    public void showCid() {
        String mNo = accountPrefs.getMyNo(this);
        // An empty MyNo enables the field, but checkCidState then redirects to
        // SettingMyaccCidAuth1 before the screen is used.
        if (mNo.equalsIgnoreCase("")) {
            cidInput.setEnabled(true);
        }
        cidInput.setText(mNo);
    }

    public void setupSpinner() {
        // MyNo comes first, so the spinner defaults to it; an 8270-prefixed KoreaNo such as
        // "827012345678" appears as "070-1234-5678".
        String[] items = new String[] {
            accountPrefs.getMyNo(SettingMyaccCid.this),
            formatCid(accountPrefs.getKoreaNo(SettingMyaccCid.this))
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingMyaccCid.this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cidSpinner.setAdapter(adapter);
    }

    public void checkCidState() {
        // Both layouts start hidden, so after the checks below exactly one is visible unless the
        // method redirects.
        manualCidLayout.setVisibility(View.GONE);
        spinnerLayout.setVisibility(View.GONE);

        String mNo = accountPrefs.getMyNo(SettingMyaccCid.this);
        String gNo = accountPrefs.getKoreaNo(SettingMyaccCid.this);

        boolean mNoExists = true;
        boolean gNoExists = true;

        if (mNo == null) mNoExists = false;
        if (mNo.equalsIgnoreCase("")) mNoExists = false;
        if (gNo == null) gNoExists = false;
        if (gNo.equalsIgnoreCase("")) gNoExists = false;

        // Without MyNo neither layout is usable, so the flow moves to SettingMyaccCidAuth1 and
        // finish removes this screen from the back stack.
        if (!mNoExists) {
            startActivity(new Intent(this, SettingMyaccCidAuth1.class));
            finish();
            return;
        }

        // The spinner is offered only when a KoreaNo exists, since otherwise its second item would
        // be empty.
        if (gNoExists) {
            manualCidLayout.setVisibility(View.GONE);
            spinnerLayout.setVisibility(View.VISIBLE);
        } else {
            manualCidLayout.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_submit:
                String callerId;
                // The value depends on which layout checkCidState made visible; spinner items lose
                // their dashes, so "070-1234-5678" is sent as "07012345678".
                if (manualCidLayout.getVisibility() == View.VISIBLE)
                    callerId = cidInput.getText().toString();
                else
                    callerId = cidSpinner.getSelectedItem().toString().replaceAll("-", "");
                submitCid(callerId);
                break;
        }
    }

    public void submitCid(String cid) {
        app.showProgress(this, getString(R.string.loading));

        new CidRegisterThread(cid).start();
    }

    /**
     * Holds the number chosen at submit time and sends it with the stored account number.
     */
    public class CidRegisterThread extends Thread {
        private String cid;

        public CidRegisterThread(String cid) {
            this.cid = cid;
        }

        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyaccCid.this);

            String url = overall_url + "req=03&accountno=" + accountPrefs.getAccountNo(SettingMyaccCid.this) + "&callerid=" + cid;
            String response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;
            responseHandler.sendMessage(msg);
        }
    }

    /**
     * Same conversion as SettingMyacc.formatPhoneNumber: an 8270 prefix becomes dashed 070 form, a
     * 070 prefix becomes 82 form without dashes, null or empty gives "". An 8270 value shorter
     * than 12 characters makes substring throw.
     */
    public String formatCid(String number) {
        if (number == null) return "";
        if (number.equalsIgnoreCase("")) return "";
        if (number.startsWith("8270")) {
            String numberNew = number.substring(2);
            numberNew = "0" + numberNew;
            number = numberNew.substring(0, 3) + "-" +
                     numberNew.substring(3, 7) + "-" +
                     numberNew.substring(7, 11);
        } else if (number.startsWith("070")) {
            String numberNew = number.substring(1);
            numberNew = "82" + numberNew;
            number = numberNew.replaceAll("-", "");
        }
        return number;
    }

    Handler responseHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String response = (String) msg.obj;
            // Progress is dismissed first on every path. A null reply returns with no alert, and
            // only an ERR containing 001 shows the rejected-number alert.
            app.dismissProgress();
            if(response == null) {
                return;
            }
            if(response.contains("ERR")) {
                if(response.contains("001")) {
                    commonUtils.showAlert(SettingMyaccCid.this, getString(R.string.acc_caller_no_notok));
                }
                return;
            }
            // The server's reply, not the submitted number, is stored as the caller ID; the screen
            // closes only when the dialog's button is pressed.
            accountPrefs.setCid(SettingMyaccCid.this, response);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(SettingMyaccCid.this);
            builder.setMessage("성공하였습니다!");
            builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
    };
}
