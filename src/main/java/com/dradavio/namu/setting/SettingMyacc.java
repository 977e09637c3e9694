/*
 * Shows the account screen: card number, caller ID, a balance in USD with a converted amount, the
 * stored KoreaNo number, expiration date, phone and plan. Cached values from AccountPrefs are
 * drawn first. refresh then runs a chain of background requests against the URL from buildVoipUrl,
 * and each worker thread posts its raw reply to a main-looper Handler that stores it, redraws and
 * starts the next thread. The order is exchange rate and balance, card info with expiration date,
 * caller ID, account credentials, then plan; an error reply dismisses the progress dialog and ends
 * the chain.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;

public class SettingMyacc extends Activity implements View.OnClickListener {
    Button backButton;
    Button cardNoButton;
    Button rechargeButton;

    TextView cardNoView;
    TextView callerIdView;
    TextView balanceView;
    TextView balanceCurView;
    TextView phone070View;
    LinearLayout expDateLayout;
    TextView expDateView;
    TextView phoneNoView;
    TextView planView;

    /**
     * Created in initHelpers; every AccountPrefs call below passes this Activity as its first
     * argument.
     */
    ApplicationClass app;
    CommonUtils commonUtils;
    AccountPrefs accountPrefs;
    VarcallPrefs varcallPrefs;

    /**
     * initHelpers must run before initViews, because initViews immediately reads AccountPrefs and
     * CommonUtils through the show methods and PhoneNoThread.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.setting_myacc);

        initHelpers();
        initViews();
    }

    /**
     * Runs after onCreate and again whenever the screen comes back, for example after
     * SettingMyaccAccountno or SettingMyaccCid finishes, so the whole server chain re-runs with
     * the current card number.
     */
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public void initHelpers() {
        commonUtils = new CommonUtils();
        accountPrefs = new AccountPrefs();
        varcallPrefs = new VarcallPrefs();
        // The cast requires the application object to be ApplicationClass; its progress dialog and
        // call service are used by refresh and the handlers.
        app = (ApplicationClass) getApplicationContext();
    }

    public void initViews() {
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        cardNoView = (TextView)findViewById(R.id.tv_cardno);
        cardNoButton = (Button)findViewById(R.id.btn_cardno);
        cardNoButton.setOnClickListener(this);

        callerIdView = (TextView)findViewById(R.id.tv_cid);
        callerIdView.setOnClickListener(this);
        balanceView = (TextView)findViewById(R.id.tv_balance);
        balanceCurView = (TextView)findViewById(R.id.tv_balance_cur);
        rechargeButton = (Button)findViewById(R.id.btn_recharge);
        rechargeButton.setOnClickListener(this);
        phone070View = (TextView)findViewById(R.id.tv_070number);
        expDateLayout = (LinearLayout)findViewById(R.id.ll_expdate);
        expDateLayout.setOnClickListener(this);
        expDateView = (TextView)findViewById(R.id.tv_expdate);
        phoneNoView = (TextView)findViewById(R.id.tv_phoneno);
        planView = (TextView)findViewById(R.id.tv_plan);

        // The phone number request starts only here, once per onCreate, outside the refresh chain;
        // the show calls below draw cached values that refresh later replaces.
        new PhoneNoThread().start();

        showCardNo();
        showCallerId();
        showBalance();
        showPhone070();
        showExpDate();
        showPlan();
    }

    /**
     * Dispatches on view id; tv_cid and ll_expdate are a TextView and a LinearLayout made
     * clickable in initViews, not buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_cardno:
                startActivity(new Intent(this, SettingMyaccAccountno.class));
                break;
            case R.id.tv_cid:
                startActivity(new Intent(this, SettingMyaccCid.class));
                break;
            case R.id.ll_expdate:
                startActivity(new Intent(this, Setting070.class));
                break;
            // Recharge asks for a payment method: the positive button opens SettingVouchers, the
            // negative opens SettingInicis, and dismissing the dialog opens neither.
            case R.id.btn_recharge:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("원하시는 결제방법을 선택하세요.");
                builder.setPositiveButton("충전카드", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(SettingMyacc.this, SettingVouchers.class));
                    }
                });
                builder.setNegativeButton("일반결제", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(SettingMyacc.this, SettingInicis.class));
                    }
                });
                builder.show();
                break;

        }
    }

    public void showCardNo() {
        String cardNo = accountPrefs.getAccountNo(this);
        cardNoView.setText(cardNo);
    }

    public void showCallerId() {
        String cid = accountPrefs.getCid(this);
        // Null and empty caller IDs both fall back to the acc_caller_no_empty string, so the view
        // is not left blank.
        if (cid == null)
            cid = getString(R.string.acc_caller_no_empty);
        if (cid.equalsIgnoreCase(""))
            cid = getString(R.string.acc_caller_no_empty);
        callerIdView.setText(cid);
    }

    public void showBalance() {
        // Both views are cleared first, so when the stored balance contains ERR they stay empty
        // instead of showing an older value.
        balanceView.setText("");
        balanceCurView.setText("");

        String balance = accountPrefs.getBalance(this);
        // A null or empty balance, and below a null or empty rate, are treated as "0", which
        // displays as a zero balance.
        if (balance == null) balance = "0";
        if (balance.equalsIgnoreCase("")) balance = "0";
        if (balance.contains("ERR")) return;
        if (balance.equalsIgnoreCase("")) return;

        String currency = accountPrefs.getCurrency(this);
        if (currency == null) currency = "0";
        if (currency.equalsIgnoreCase("")) currency = "0";

        // A balance or rate that is not a number makes parseDouble throw NumberFormatException.
        double blval = Double.parseDouble(balance);
        double curval = Double.parseDouble(currency);
        // Converted amount is balance times the stored rate: balance "2.5" with rate "1200" gives
        // 3000.0, passed on as the string "3000.0".
        double blcur = blval * curval;

        String blcurString = Double.toString(blcur);
        commonUtils.logDebug("SettingMyacc.java", "blcur = " + blcurString);

        commonUtils.logDebug("SettingMyacc.java", "(" + commonUtils.formatCurrency(accountPrefs.getCurrencyCode(this), blcurString) + " " + accountPrefs.getCurrencyCode(this) + ")");

        // The balance itself is always labelled USD; only the bracketed line uses the stored
        // currency code.
        balanceView.setText(commonUtils.formatNumber(balance) + " USD");
        balanceCurView.setText("(" + commonUtils.formatCurrency(accountPrefs.getCurrencyCode(this), blcurString ) + " " + accountPrefs.getCurrencyCode(this)+ ")");
    }

    public void showPhone070() {
        String number = accountPrefs.getKoreaNo(this);

        // Goes through formatPhoneNumber, so an 8270-prefixed value appears in dashed 070 form.
        phone070View.setText(formatPhoneNumber(number));
    }

    public void showExpDate() {
        String expDate = accountPrefs.getExpirationDate(this);
        expDateView.setText(expDate);
    }

    public void showPhoneNo() {
        String phoneNo = accountPrefs.getPhone(this);
        phoneNoView.setText(phoneNo);
    }

    public void showPlan() {
        String plan = accountPrefs.getPlan(this);
        // Checks run in order and each later match overwrites the text, so a plan containing both
        // MONTH and YEAR shows the YEAR label, and a plan matching none leaves the previous text.
        if(plan.contains("OUT")) planView.setText("미가입");
        if(plan.contains("MONTH")) planView.setText("월플랜");
        if(plan.contains("YEAR")) planView.setText("년플랜");
    }

    public void refresh() {
        // The progress dialog stays up until a handler in the chain hits an error or
        // accountInfoHandler runs; only the card number is redrawn synchronously here.
        app.showProgress(this, getString(R.string.loading));
        showCardNo();
        new BalanceThread().start();
    }

    /**
     * Runs on BalanceThread because fetchUrl waits for the network. It requests req=13 for the
     * stored account and currency code and saves the reply as the rate; a reply containing ERR is
     * replaced by the fixed rate "1100" with code KRW, so showBalance still finds a numeric rate
     * and a code afterwards.
     */
    public void syncExchangeRate() {
        String overall_url = commonUtils.buildVoipUrl(this);
        String url;
        String response;

        String accountno = accountPrefs.getAccountNo(this);
        String currency = accountPrefs.getCurrencyCode(this);

        url = overall_url + "req=13&accountno=" + accountno + "&code=" + currency;
        response = commonUtils.fetchUrl(url);
        if (response.contains("ERR")) {
            response = "1100";
            currency = "KRW";
        }
        accountPrefs.setCurrencyCode(this, currency);
        accountPrefs.setCurrency(this, response);
    }

    /**
     * An 8270 prefix becomes dashed 070 form: "827012345678" becomes "07012345678" and then
     * "070-1234-5678"; such a value needs at least 12 characters or substring throws, and
     * characters past the eleventh are dropped. A 070 prefix goes the other way: "070-1234-5678"
     * becomes "8270-1234-5678" and then "827012345678". Null and empty give "", anything else is
     * returned unchanged.
     */
    public String formatPhoneNumber(String number) {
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


    /**
     * First link of the refresh chain: updates the exchange rate, then requests req=04 for the
     * balance and hands the raw reply to balanceHandler.
     */
    public class BalanceThread extends Thread {
        public BalanceThread() {

        }

        public void run() {
            syncExchangeRate();

            String overall_url = commonUtils.buildVoipUrl(SettingMyacc.this);
            String url = overall_url + "req=04&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            String response = commonUtils.fetchUrl(url);

            // Views may only be touched on the main thread, so the reply goes through the
            // main-looper Handler instead of being shown here.
            Message msg = new Message();
            msg.obj = response;
            balanceHandler.sendMessage(msg);

        }
    }

    /**
     * A reply containing ERR ends the chain, with the card-not-found alert only when 001 also
     * appears in it; otherwise the reply is cached as the balance, redrawn with the fresh rate,
     * and CardInfoThread starts.
     */
    Handler balanceHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String response = (String) msg.obj;
            if(response.contains("ERR")) {
                if(response.contains("001")) {
                    commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_cannot_find_cc_card));
                }
                app.dismissProgress();
                return;
            }
            accountPrefs.setBalance(SettingMyacc.this, response);
            showBalance();
            new CardInfoThread().start();
        }
    };

    public class CardInfoThread extends Thread {
        public CardInfoThread() {

        }

        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyacc.this);
            String url = overall_url + "req=11&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            String response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;

            url = overall_url + "req=39&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            // The expiration date is fetched and saved before the message is sent, so showExpDate
            // in cardInfoHandler already sees the new date.
            accountPrefs.setExpirationDate(SettingMyacc.this, commonUtils.fetchUrl(url));

            cardInfoHandler.sendMessage(msg);
        }
    }

    /**
     * A null reply alerts and stops, an ERR reply stops silently. The reply EMPTY, in any letter
     * case, is stored as an empty KoreaNo and anything else is stored as is; then number and date
     * are redrawn and CallerIdThread starts.
     */
    Handler cardInfoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String response = (String) msg.obj;
            if(response == null) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                app.dismissProgress();
                return;
            }
            if(response.contains("ERR")) {
                app.dismissProgress();
                return;
            }
            if (response.equalsIgnoreCase("EMPTY")) {
                accountPrefs.setKoreaNo(SettingMyacc.this, "");
            } else {
                accountPrefs.setKoreaNo(SettingMyacc.this, response);
            }
            showPhone070();
            showExpDate();
            new CallerIdThread().start();
        }
    };

    /* caller id */
    public class CallerIdThread extends Thread {
        public CallerIdThread() {

        }

        /**
         * req=03 carries no callerid parameter here, unlike the same request in SettingMyaccCid;
         * the reply is taken as the current caller ID.
         */
        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyacc.this);
            String url = overall_url + "req=03&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            String response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;
            callerIdHandler.sendMessage(msg);
        }
    }

    Handler callerIdHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String response = (String) msg.obj;
            if(response == null) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                app.dismissProgress();
                return;
            }
            if(response.contains("ERR")) {
                if(response.contains("001")) {
                    commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_invalid_card));
                }
                app.dismissProgress();
                return;
            }
            // cId is read from the view before showCallerId runs, so the log shows the value
            // displayed before this update.
            accountPrefs.setCid(SettingMyacc.this, response);
            String cId = callerIdView.getText().toString();
            commonUtils.logDebug("SettingMyacc.java", "123123123123123");
            commonUtils.logDebug("SettingMyacc.java105", cId);

            showCallerId();
            new AccountInfoThread().start();
        }
    };

    /* account info */
    public class AccountInfoThread extends Thread {
        public AccountInfoThread() {

        }

        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyacc.this);
            // req=00 returns the account credentials parsed by accountInfoHandler.
            String url = overall_url + "req=00&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            String response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;
            accountInfoHandler.sendMessage(msg);
        }
    }

    Handler accountInfoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed first on every path, since this is the last link
            // that holds it; both 001 and 002 in an ERR reply show the same invalid-card alert.
            app.dismissProgress();

            String response = (String) msg.obj;
            if(response == null) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                return;
            }
            if (response.equalsIgnoreCase("")) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                return;
            }
            if(response.contains("ERR")) {
                if(response.contains("001"))
                    commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_invalid_card));
                if(response.contains("002"))
                    commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_invalid_card));
                return;
            }
            String responseDivs[] = response.split(";");
            if(responseDivs == null) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                return;
            }
            // The reply must be exactly three ;-separated fields such as "u;p;h"; split drops
            // trailing empty strings, so "u;p;" yields two parts and is rejected.
            if(responseDivs.length != 3) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                return;
            }

            // PlanThread starts before the fields are saved; its handler updates only the plan.
            new PlanThread().start();

            // Fields are saved in order as username, password and SIP server, then the call
            // service is stopped and restarted.
            accountPrefs.setUsername(SettingMyacc.this, responseDivs[0]);
            accountPrefs.setPassword(SettingMyacc.this, responseDivs[1]);
            accountPrefs.setSipServer(SettingMyacc.this, responseDivs[2]);

            app.stopCallService();
            app.restartCallService();
        }
    };

    /**
     * Last link of the chain, started from accountInfoHandler; requests req=27 and posts the reply
     * to planHandler.
     */
    public class PlanThread extends Thread {
        public PlanThread() {

        }

        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyacc.this);
            String url = overall_url + "req=27&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            String response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;
            planHandler.sendMessage(msg);
        }
    }

    Handler planHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Runs after accountInfoHandler has already dismissed the progress dialog; on success
            // the plan is cached and showPlan maps it to a label.
            String response = (String) msg.obj;
            if(response == null) {
                commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_not_response));
                app.dismissProgress();
                return;
            }
            if (response.contains("ERR")) {
                if(response.contains("001")) {
                    commonUtils.showAlert(SettingMyacc.this, getString(R.string.acc_invalid_card));
                }
                app.dismissProgress();
                return;
            }
            accountPrefs.setPlan(SettingMyacc.this, response);
            showPlan();
        }
    };

    /**
     * Started only from initViews, not from refresh; requests req=33 and posts the reply to
     * phoneNoHandler.
     */
    public class PhoneNoThread extends Thread {
        public PhoneNoThread() {

        }

        public void run() {
            String overall_url = commonUtils.buildVoipUrl(SettingMyacc.this);
            String url;
            String response;

            url = overall_url + "req=33&accountno=" + accountPrefs.getAccountNo(SettingMyacc.this);
            response = commonUtils.fetchUrl(url);

            Message msg = new Message();
            msg.obj = response;
            phoneNoHandler.sendMessage(msg);
        }
    }
    Handler phoneNoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Unlike the other handlers, the reply is stored and shown as is, with no null or ERR
            // check.
            String response = (String) msg.obj;
            accountPrefs.setPhone(SettingMyacc.this, response);

            showPhoneNo();
        }
    };
}
