/*
 * Lets the user change the stored card number: the current one is prefilled, and on submit a
 * background req=01 request checks the typed number before AccountPrefs is updated and the screen
 * closes. The progress dialog is shown before the request and dismissed by the handler on every
 * path.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

public class SettingMyaccAccountno extends Activity implements View.OnClickListener {
    Button backButton;

    EditText cardNoInput;
    Button submitButton;

    ApplicationClass app;
    CommonUtils commonUtils;
    AccountPrefs accountPrefs;
    VarcallPrefs varcallPrefs;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.setting_myacc_accountno);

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

        cardNoInput = (EditText)findViewById(R.id.et_cardno);

        submitButton = (Button)findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        showCardNo();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_submit:
                submitCardNo(cardNoInput.getText().toString());
                break;
        }
    }

    public void showCardNo() {
        String cardNo = accountPrefs.getAccountNo(this);
        cardNoInput.setText(cardNo);
    }

    /**
     * Null and empty input are rejected with a toast before any request; input is not trimmed, so
     * whitespace-only text is sent as typed.
     */
    public void submitCardNo(String cardNo) {
        if (cardNo == null) {
            Toast.makeText(SettingMyaccAccountno.this , getString(R.string.acc_empty_card), Toast.LENGTH_SHORT).show();
            return;
        }
        if (cardNo.equalsIgnoreCase("")) {
            Toast.makeText(SettingMyaccAccountno.this , getString(R.string.acc_empty_card), Toast.LENGTH_SHORT).show();
            return;
        }
        app.showProgress(this, getString(R.string.loading));

        new CardRegisterThread(cardNo).start();
    }

    /**
     * Carries the number captured at submit time, so later edits to the field do not change what
     * the server checks.
     */
    public class CardRegisterThread extends Thread {
        private String cardNo;

        public CardRegisterThread(String cardNo) {
            this.cardNo = cardNo;
        }

        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyaccAccountno.this);
            String url = overall_url + "req=01&accountno=" + cardNo;
            String response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;
            responseHandler.sendMessage(msg);
        }
    }

    Handler responseHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String response = (String) msg.obj;
            // Dismissed before any check so every path clears it. Null, empty and ERR replies
            // leave the stored number unchanged; only an ERR containing 001 gets the invalid-card
            // alert.
            app.dismissProgress();

            if(response == null) {
                commonUtils.showAlert(SettingMyaccAccountno.this, getString(R.string.acc_not_response));
                return;
            }
            if (response.equalsIgnoreCase("")) {
                commonUtils.showAlert(SettingMyaccAccountno.this, getString(R.string.acc_not_response));
                return;
            }
            if(response.contains("ERR")) {
                if(response.contains("001"))
                    commonUtils.showAlert(SettingMyaccAccountno.this, getString(R.string.acc_invalid_card));
                return;
            }
            // Saves the field's current text rather than the value the thread sent; the two match
            // unless the field was edited while the request ran. When opened from SettingMyacc,
            // its onResume refresh then queries with the new number.
            accountPrefs.setAccountNo(SettingMyaccAccountno.this, cardNoInput.getText().toString());

            finish();
        }
    };
}
