/*
 * Shows the settings menu, where each row opens its own settings screen, and a label that says
 * whether the stored account is logged in. On each resume, a Timer posts to statusHandler once a
 * second so the label is refreshed on the main thread. An AccountRefreshThread also runs two HTTP
 * requests for the stored account number. The thread saves the balance reply directly and hands
 * the first reply to accountHandler, which stores it as SIP username, password and server when it
 * splits into exactly three semicolon-separated parts. onPause cancels the timer, interrupts a
 * running refresh thread and dismisses any progress dialog.
 */
package com.dradavio.namu.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;

import java.util.Timer;
import java.util.TimerTask;

public class SettingFragment extends Fragment implements View.OnClickListener {
   
	ProgressDialog progressDialog;
	CommonUtils commonUtils; 
	AccountPrefs accountPrefs;
    VarcallPrefs varcallPrefs;
    ApplicationClass app;
    
	LinearLayout accountLayout;
	LinearLayout callSettingLayout;
	LinearLayout serviceLayout;
	LinearLayout joinLayout;
	LinearLayout buyCreditLayout;
	LinearLayout ratesLayout;
	LinearLayout languageLayout;
	LinearLayout centerLayout;
	LinearLayout voucherLayout;
	LinearLayout faqLayout;
	TextView accountStatusText;
	
	/**
	 * Created anew on every onResume and kept only so onPause can interrupt it.
	 */
	AccountRefreshThread accountThread;
	
	/**
	 * Replaced on each resume by startPollTimer(); onPause cancels it, and the field still points
	 * at the cancelled timer afterwards.
	 */
	Timer pollTimer;
    TimerTask pollTask;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		View rootView = inflater.inflate(R.layout.setting, null);
		
		/*
		 * Init
		 */
		initServices();
		// initServices() comes first because the handlers used later rely on accountPrefs, and
		// initViews() supplies accountStatusText; both exist before onResume starts polling.
		initViews(rootView);
		
		return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		startPollTimer();
		// The account number is read once here on the main thread and passed in, so a change to
		// the stored value while the thread runs is not seen by it.
		accountThread = new AccountRefreshThread(accountPrefs.getAccountNo(getActivity()));
		accountThread.start();
	}
	
	@Override
	public void onPause() {
		// Timer 종료
		if ( pollTimer != null )  {
			// A cancelled Timer cannot be scheduled again, which is why startPollTimer() builds a new
			// one on every resume.
			pollTimer.cancel();
		}
		
		// Account Thread
		if ( accountThread != null && accountThread.isAlive() ) {
			// run() never checks the interrupt flag, so unless a fetch reacts to it the thread
			// still finishes and posts to accountHandler, whose getUserVisibleHint() checks then
			// decide whether anything is saved.
			accountThread.interrupt();
		}
		
		// Progress Dialog
		if ( progressDialog != null ) {
			progressDialog.dismiss();
		}
		
		// Main Pause
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		
		// Maps each row id to one settings screen; an id not listed falls through the switch and
		// does nothing.
		switch (v.getId()) {
			case R.id.lo_namuacc: {
				startActivity(new Intent(getActivity(), SettingMyacc.class));
				break;
			}
			case R.id.lo_callsetting: {
				startActivity(new Intent(getActivity(), SettingCallSetting.class));
				break;
			}
			case R.id.lo_service: {
				startActivity(new Intent(getActivity(), SettingService.class));
				break;
			}
			case R.id.lo_join: {
				startActivity(new Intent(getActivity(), SettingJoin.class));
				break;
			}
			case R.id.lo_buycredit: {
				startActivity(new Intent( getActivity(), SettingInicis.class));
				break;
			} 
			case R.id.lo_voucher: {
				startActivity(new Intent( getActivity(), SettingVouchers.class));
				break;
			} 
			case R.id.lo_rates: {
				startActivity(new Intent( getActivity(), SettingRates.class));
				break;
			} 
			case R.id.lo_lang: {
				startActivity(new Intent( getActivity(), SettingLang.class));
				break;
			} 
			case R.id.lo_center: {
				startActivity(new Intent( getActivity(), SettingCenter.class));
				break;
			}
			case R.id.lo_faq: {
				startActivity(new Intent( getActivity(), SettingFAQ.class));
				break;
			}
		}
	}
	
	/**
	 * Must run while the fragment is attached, since it reads getActivity() and casts its
	 * application context to ApplicationClass.
	 */
	public void initServices() {
	    
		// Helper
		commonUtils = new CommonUtils();
		
		// Account Preferences
		accountPrefs = new AccountPrefs();
		
    	// Varcall Preferences
		varcallPrefs = new VarcallPrefs();
		
		// App
		app = (ApplicationClass) getActivity().getApplicationContext();
		
	}

    /**
     * Wires the ten clickable rows to onClick(View); accountStatusText gets no listener and is
     * only written by statusHandler.
     */
    public void initViews(View rootView) {
    	
    	accountLayout = (LinearLayout) rootView.findViewById(R.id.lo_namuacc);
    	accountLayout.setOnClickListener(this);
    	
    	callSettingLayout = (LinearLayout) rootView.findViewById(R.id.lo_callsetting);
    	callSettingLayout.setOnClickListener(this);
    	
    	serviceLayout = (LinearLayout) rootView.findViewById(R.id.lo_service);
    	serviceLayout.setOnClickListener(this);
    	
    	joinLayout = (LinearLayout) rootView.findViewById(R.id.lo_join);
    	joinLayout.setOnClickListener(this);
    	
    	buyCreditLayout = (LinearLayout) rootView.findViewById(R.id.lo_buycredit);
    	buyCreditLayout.setOnClickListener(this);
    	
    	voucherLayout = (LinearLayout) rootView.findViewById(R.id.lo_voucher);
    	voucherLayout.setOnClickListener(this);
    	
    	ratesLayout = (LinearLayout) rootView.findViewById(R.id.lo_rates);
    	ratesLayout.setOnClickListener(this);
    	
    	languageLayout = (LinearLayout) rootView.findViewById(R.id.lo_lang);
    	languageLayout.setOnClickListener(this);
    	
    	centerLayout = (LinearLayout) rootView.findViewById(R.id.lo_center);
    	centerLayout.setOnClickListener(this);
    	
    	faqLayout = (LinearLayout) rootView.findViewById(R.id.lo_faq);
    	faqLayout.setOnClickListener(this);
    	
    	accountStatusText  = (TextView) rootView.findViewById(R.id.tv_namu_acc);
    	
    }
    
    /**
     * Schedules pollTask with no initial delay and a 1000 ms period, so the label updates at once
     * and then every second. The task runs on the Timer's own thread, so it only sends an empty
     * message and leaves the view work to statusHandler.
     */
    public void startPollTimer() {
    	pollTimer = new Timer();
		pollTask = new TimerTask() {
			@Override
			public void run() {
				statusHandler.sendEmptyMessage(0);
			}
		};
		pollTimer.schedule(pollTask, 0, 1000);
    }
    
    /**
     * Bound to the main looper so it may touch views. It skips the update while
     * getUserVisibleHint() is false; otherwise it shows the registered text in blue or the
     * unregistered text in gray, based on AccountPrefs.isLoggedIn.
     */
    final Handler statusHandler = new Handler(Looper.getMainLooper()) { 
    	@Override
		public void handleMessage(Message msg) { 
    		super.handleMessage(msg);
    		if ( !getUserVisibleHint() ) {
    			return;
    		}
			
    		if ( accountPrefs.isLoggedIn(getActivity()) ) {
    			accountStatusText.setText(getString(R.string.set_acc_reg));
    			accountStatusText.setTextColor(Color.BLUE);
    		} else {
    			accountStatusText.setText(getString(R.string.set_acc_noreg));
    			accountStatusText.setTextColor(Color.GRAY);
    		}
    	} 
    }; 
	
    /**
     * Runs two blocking requests off the main thread. The first reply is handed to accountHandler
     * for parsing. The second reply is stored as the balance without any check.
     */
    public class AccountRefreshThread extends Thread {
    	private String accountNo;
    	
    	public AccountRefreshThread(String accountno) {
			accountNo = accountno;
		}
		
		@Override
		public void run() {
			String repBuffer = "";
	    	String base_url = commonUtils.buildVoipUrl(getActivity());
	    	
	    	String request = "req=" + "00"; 
        	// The account number is appended exactly as stored, with no URL encoding.
        	String url = base_url + request + "&accountno=" + accountNo;
        	/*
        	 * Acount 정보 취득
        	 */
        	repBuffer = commonUtils.fetchUrl(url);
			
        	/*
        	 * 잔액 질의
        	 */
        	request = "req=04";
        	url = base_url + request + "&accountno=" + accountNo;
        	// The balance reply is saved whatever it contains, including an empty or error string;
        	// only the first reply is filtered, and that happens in accountHandler.
        	String repBalance = commonUtils.fetchUrl(url);
        	
        	// 잔액 업데이트
        	accountPrefs.setBalance(getActivity(), repBalance);
        	
        	if ( progressDialog != null ) {
        		progressDialog.dismiss();
        	}
        	
        	// Message.obj carries the raw account reply to the main thread; accountHandler
        	// tolerates null and empty values.
        	Message msg = new Message();
        	msg.obj = repBuffer;
        	accountHandler.sendMessage(msg);
		}
    }
    
    /**
     * Parses the account reply on the main thread. It returns without saving when the fragment is
     * not visible, the reply is null or empty, the reply contains ERR together with 001 or 002, or
     * the reply does not split into exactly three fields. An ERR reply with another code reaches
     * the split. Example: "u;p;h" is stored as username u, password p and server h, while "u;p" is
     * dropped.
     */
    Handler accountHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}
			
			if ( !getUserVisibleHint() ) {
    			return;
    		}
			
			String rep = (String) msg.obj;
			
			// 응답이 없는 경우
			if ( rep == null ) {
				return;
			}
			
			// 결과가 없는 경우
			if ( rep.equalsIgnoreCase("") ) {
				return;
			}
			
			// 입력 값 에러가 발생 한 경우
			if ( rep.contains("ERR") ) {
				if ( rep.contains("001") ) {
					return;
				} else if ( rep.contains("002") ) {
					return;
				}
			}

			// SIP 계정 정보 저장
			String[] sip_infos = rep.split(";");
			if ( sip_infos == null ) {
				return;
			}
			if ( sip_infos.length != 3 ) {
				return;
			}
			
			if ( !getUserVisibleHint() ) {
    			return;
    		}
			String sip_username = sip_infos[0];
			String sip_password = sip_infos[1];
			String sip_server = sip_infos[2];
             
            accountPrefs.setUsername(getActivity(), sip_username);
            accountPrefs.setPassword(getActivity(), sip_password);
            accountPrefs.setSipServer(getActivity(), sip_server);
		}
	};
    
}
