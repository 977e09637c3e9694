/*
 * Shows the terms-of-service page in a WebView, with a loading bar until the page finishes, and
 * then lets the user agree or decline. Declining, either by the disagree button or by "no" in the
 * confirmation dialog, shows a toast and closes the screen. Agreeing depends on the stored account
 * number. With none stored, the flow continues to SetKMCCid. Otherwise ContractRequestThread
 * reports the agreement to the server and hands the reply to resultHandler on the main looper,
 * which opens Intro only when the reply is "Y". ContractChromeClient swaps the loading layout and
 * the WebView as load progress changes.
 */
package com.dradavio.namu.firstset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dradavio.namu.Intro;
import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

public class FirstContract extends Activity implements View.OnClickListener {

	ApplicationClass app;

	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
    CommonUtils commonUtils;

    Button disagreeButton;
    Button agreeButton;

    WebView webView;
    LinearLayout loadingLayout;
    ProgressBar progressBar;
    ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws when the
		// feature is added after the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.first_contract);

        // The helpers are created before any button gets this class as its click listener, because
        // onClick uses commonUtils and accountPrefs.
        initHelpers();
        initViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

    public void initHelpers() {
		this.commonUtils = new CommonUtils();
		this.accountPrefs = new AccountPrefs();
		this.varcallPrefs = new VarcallPrefs();
        app = (ApplicationClass) getApplicationContext();
	}

    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {
        disagreeButton = (Button) findViewById(R.id.btn_disagree);
        disagreeButton.setOnClickListener(this);

        agreeButton = (Button) findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(this);

        webView = (WebView)findViewById(R.id.wv_agreements);
        // A plain WebViewClient keeps links followed on the page inside this WebView instead of
        // passing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.loadUrl("http://www.voip-app.example/mvoip/agreements/namu_contract.html");

        // The WebView stays hidden until ContractChromeClient reports 100 percent progress.
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(new ContractChromeClient());

        loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar)findViewById(R.id.pb_loading);
    }

	@Override
	public void onClick(View view) {

        commonUtils.logDebug("FirstContract.java", String.valueOf(view.getId()));
        commonUtils.logDebug("FirstContract.java btnnext", String.valueOf(R.id.btn_next));

		// Only the agree and disagree buttons are registered with this listener; any other id
		// falls through the switch with no action.
		switch (view.getId()){
			case R.id.btn_agree:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage("약관에 동의하십니까?");
				alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

                            // An empty stored account number sends the user to SetKMCCid, and
                            // finish() drops this screen so back does not return to it.
                            if (accountPrefs.getAccountNo(FirstContract.this).equalsIgnoreCase("")) {
                                commonUtils.logDebug("FirstContract.java", "OK");
                                Intent intent = new Intent(FirstContract.this, SetKMCCid.class);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                commonUtils.logDebug("FirstContract.java", "NEW OK");
                                // When an account number exists, the agreement is sent on a
                                // background thread so the network fetch does not block the UI
                                // thread.
                                new ContractRequestThread().start();
                            }
                        }
					});
				alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // 아니오일 경우
                            Toast.makeText(FirstContract.this, "약관에 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                            finish();
                        }
					});
				alert.show();
				break;

			case R.id.btn_disagree:
                Toast.makeText(FirstContract.this, "약관에 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                finish();
				break;
		}
	}

	/* 최초실행 약관동의에 대한 요청쓰레드 */
	public class ContractRequestThread extends Thread {
        @Override
        public void run() {

            // The request is the base from buildVoipUrl followed by req=71, the stored account
            // number and kind=namu_contract.
            String url = commonUtils.buildVoipUrl(FirstContract.this) + "req=71&accountno=" + accountPrefs.getAccountNo(FirstContract.this) + "&kind=namu_contract";
            String result = commonUtils.fetchUrl(url);

            if (progressDialog != null)
                progressDialog.dismiss();

            // The reply goes through the handler because the Intro launch must run on the main
            // thread.
            Message msg = Message.obtain();
            msg.obj = result;
            resultHandler.sendMessage(msg);
        }
    }

    /* 약관동의 요청 응답에 대한 핸들러 */
    Handler resultHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            String response = (String)msg.obj;

            // Putting the literal first makes a null reply simply not match, so any reply other
            // than "Y", null included, leaves the user on this screen with no message.
            if("Y".equalsIgnoreCase(response)) {
                Intent intent = new Intent(FirstContract.this, Intro.class);
                startActivity(intent);
                finish();
            }
        }
    };

    public class ContractChromeClient extends WebChromeClient{
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Below 100 the loading layout shows and the page is hidden; at exactly 100 they swap.
            // For example, 40 keeps the spinner and sets the bar to 40.
            if(newProgress < 100){
                loadingLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }else if(newProgress == 100){
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }
    }

}
