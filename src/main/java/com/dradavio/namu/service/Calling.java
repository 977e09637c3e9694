/*
 * Runs the in-call screen for the session held in VarcallPrefs. onCreate wakes the device and
 * shows over the lock screen, takes audio focus, and loads phone contacts so the dialed number can
 * be shown with a contact name. It also starts a one-second clock that only advances once
 * VarcallPrefs reports the call connected. Button clicks go through onClick to speaker, keypad,
 * Bluetooth, DTMF and hang-up actions on AppService.sipSdk. The proximity sensor dims the screen
 * and blocks input. Hang-up clears the call state, blinks the caller label from a timer, then
 * finishes on the main thread; onDestroy cancels the timers and releases focus.
 */
package com.dradavio.namu.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.namu.R;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.func.RingtonePlayer;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.portsip.PortSipEnumDefine;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own proximity, click and touch listener, so all three callbacks share the
 * touchLocked flag.
 */
public class Calling extends Activity implements
		SensorEventListener, View.OnClickListener, View.OnTouchListener {
	SensorManager sensorManager;
	Sensor proximitySensor;

	CommonUtils commonUtils;
	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
	ApplicationClass app;

	WindowManager.LayoutParams layoutParams;
	Window window;
	/**
	 * Window brightness when the screen was created. Anything under 0.11, including the negative
	 * default that means "no override", is replaced by 1.0.
	 */
	float screenBrightness;

	TimerTask clockTask;
	Timer clockTimer;

	TimerTask blinkTask;
	Timer blinkTimer;
	
	LinearLayout layoutCall;
	
	/**
	 * Filled by loadContacts and scanned by lookupContactName. If the contacts query returns no
	 * cursor it stays empty, and every lookup then yields "".
	 */
	ArrayList<ContactEntry> contacts;
	Cursor contactCursor;
	public NotificationManager notificationManager;


	LinearLayout layoutEnd;
	LinearLayout layoutKeypad;
	LinearLayout layoutInfo;


	TextView numberText;
	TextView destText;
	TextView subDestText;
	TextView dest2Text;
	TextView subDest2Text;

	TextView hourText;
	TextView minuteText;
	TextView secondText;

	LinearLayout connectingLayout;
	ImageView connectingImage;
	AnimationDrawable connectingAnimation;

	Button btnCallEnd;
	Button btnSpeaker;
	Button btnKeypad;
	Button btnHeadset;

	Button btnPad1;
	Button btnPad2;
	Button btnPad3;
	Button btnPad4;
	Button btnPad5;
	Button btnPad6;
	Button btnPad7;
	Button btnPad8;
	Button btnPad9;
	Button btnPad0;
	Button btnPadStar;
	Button btnPadHash;

	/**
	 * When true, onDestroy asks the SDK to stop recording the current session before the call
	 * state is cleared.
	 */
	boolean recording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_trying);
		// Balanced by requestAudioFocus(false) in onDestroy, which must pass the same listener
		// object.
		requestAudioFocus(true);

		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Order matters. initServices creates varcallPrefs, bindViews finds the labels, and
		// loadContacts fills the list, all before updateCallerInfo reads each of them.
		initServices();
		bindViews();
		loadContacts();
		updateCallerInfo();

		commonUtils.logDebug("calling.java","lllllll");

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Ticks start immediately, but tickClock returns early until the call is connected.
		startClock();

		window = getWindow();
		layoutParams = window.getAttributes();
		screenBrightness = layoutParams.screenBrightness;

		if ( screenBrightness < 0.11f ) screenBrightness = 1.0f;

		// check whether bluetooth is on
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// TURNING_ON counts as on, so the headset icon matches what toggleHeadset will treat as
		// enabled.
		if (bluetoothAdapter != null && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON
				|| bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
			btnHeadset.setBackgroundResource(R.drawable.calling_headset_on);
		} else {
			btnHeadset.setBackgroundResource(R.drawable.calling_headset);
		}

		if (AppService.sipSdk == null) {
			commonUtils.logDebug("calling.java","lllllll");
		}
	}

	/**
	 * Registration here is balanced by unregisterListener in onPause, so the sensor only reports
	 * while the screen is in front.
	 */
	@Override
	protected void onResume() {
		// Register a listener for the sensor.
		super.onResume();

		// The listener is registered in onResume and removed in onPause.
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this, proximitySensor);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if( clockTimer != null ) {
			clockTimer.cancel();
			clockTimer = null;
		}

		if( clockTask != null ) { 
			clockTask.cancel();
			clockTask = null;
		}

		if( blinkTimer != null ) {
			blinkTimer.cancel();
			blinkTimer = null;
		}

		// Unregistered again in case the activity is destroyed without a matching onPause having
		// removed it.
		sensorManager.unregisterListener(this, proximitySensor);

		requestAudioFocus(false);

		if( AppService.sipSdk == null ) {
			commonUtils.logDebug("Calling.java","???");
		}

		if( AppService.sipSdk != null && recording ) {
			AppService.sipSdk.stopRecord(varcallPrefs.getSessionId(this));	
		}
		// Call state is cleared only after stopRecord, because stopRecord reads the session id
		// from varcallPrefs.
		varcallPrefs.clearCallState(this);

		if (notificationManager == null ) commonUtils.logDebug("Calling.java","33333333333");

		super.onDestroy();
	}

	/**
	 * Returning true consumes the touch while the proximity sensor has locked input; otherwise
	 * normal handling continues.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(touchLocked)	return true;
		return false;
	}

	@Override
	public void onClick(View view) {
		// touchLocked is set by setScreenBrightness when the sensor reports the phone held against
		// the face, so clicks are dropped then.
		if (touchLocked) return;

		// The current digits are read before the switch; each keypad case passes them to
		// appendDigit with its own character.
		String contactNumber = numberText.getText().toString();
		
		switch (view.getId()) {
		case R.id.btn_call_end:
			hangUp();
			break;

		case R.id.btn_speaker:
			toggleSpeaker();

			break;

		case R.id.btn_keypad:
			toggleKeypad();
			break;
			
		case R.id.btn_headset:
			toggleHeadset();
			break;
			
		case R.id.btn_pad_1:
			appendDigit(contactNumber, "1");
			break;
			
		case R.id.btn_pad_2:
			appendDigit(contactNumber, "2");
			break;
			
		case R.id.btn_pad_3:
			appendDigit(contactNumber, "3");
			break;
		
		case R.id.btn_pad_4:
			appendDigit(contactNumber, "4");
			break;
			
		case R.id.btn_pad_5:
			appendDigit(contactNumber, "5");
			break;
			
		case R.id.btn_pad_6:
			appendDigit(contactNumber, "6");
			break;
			
		case R.id.btn_pad_7:
			appendDigit(contactNumber, "7");
			break;
			
		case R.id.btn_pad_8:
			appendDigit(contactNumber, "8");
			break;
			
		case R.id.btn_pad_9:
			appendDigit(contactNumber, "9");
			break;
		case R.id.btn_pad_0:
			appendDigit(contactNumber, "0");
			break;
			
		case R.id.btn_pad_star:
			appendDigit(contactNumber, "*");
			break;
			
		case R.id.btn_pad_hash:
			appendDigit(contactNumber, "#");
			break;
		}
	}

	/**
	 * True only while the screen is dimmed to 0.1 by the proximity sensor.
	 */
	boolean touchLocked = false;

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is not handed to the superclass, so the default back handling that would close the
		// call screen is skipped; other keys behave normally.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first value is the distance; exactly 0 is taken as "near" (dim and lock), and any
		// other reading restores full brightness.
		float distance = event.values[0];
		if (distance == 0.0) {
			setScreenBrightness(0.1f);
		} else {
			setScreenBrightness(1.0f);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Applies the brightness to the window. Locking depends on an exact float match: only the
	 * literal 0.1f sets touchLocked, and any other value clears it.
	 */
	public void setScreenBrightness(float val) {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();

		layoutParams.screenBrightness = val;
		window.setAttributes(layoutParams);

		if(val == 0.1f) {
			touchLocked = true;
		} else {
			touchLocked = false;
		}
	}

	public void initServices() {
		commonUtils = new CommonUtils();
		varcallPrefs = new VarcallPrefs();
		app = (ApplicationClass) getApplicationContext();

		// Registers this screen statically with AppService so the service can reach the current
		// call activity.
		AppService.callActivity = this;

		accountPrefs = new AccountPrefs();
	}

	public void bindViews() {
		// CALL
		layoutCall = (LinearLayout) findViewById(R.id.ll_call);
		// CALL END
		layoutEnd = (LinearLayout) findViewById(R.id.ll_end);
		// CALL KEYPAD
		layoutKeypad = (LinearLayout) findViewById(R.id.ll_keypad);
		// CALL INFO
		layoutInfo = (LinearLayout) findViewById(R.id.ll_info);

		// CALL PAD DEST
		numberText = (TextView) findViewById(R.id.tv_number);
		destText = (TextView) findViewById(R.id.tv_dest);
		subDestText = (TextView) findViewById(R.id.tv_subdest);
		
		// CALL MENU DEST
		dest2Text = (TextView) findViewById(R.id.tv_dest2);
		subDest2Text = (TextView) findViewById(R.id.tv_subdest2);

		// Timer
		hourText = (TextView) findViewById(R.id.tv_time_hour);
		minuteText = (TextView) findViewById(R.id.tv_time_min);
		secondText = (TextView) findViewById(R.id.tv_time_sec);

		// CALLING AND CONNECTING
		connectingLayout = (LinearLayout) findViewById(R.id.ll_connecting);
		connectingImage = (ImageView) findViewById(R.id.iv_connecting);
		// The cast below requires loading_phonecall1 to be an animation-list drawable, or
		// getBackground returns a type that throws ClassCastException.
		connectingImage.setBackgroundResource(R.drawable.loading_phonecall1);
		connectingAnimation = (AnimationDrawable) connectingImage
				.getBackground();

		// Control Buttons
		btnCallEnd = (Button) findViewById(R.id.btn_call_end);
		btnCallEnd.setOnClickListener(this);

		btnSpeaker = (Button) findViewById(R.id.btn_speaker);
		btnSpeaker.setOnClickListener(this);

		btnKeypad = (Button) findViewById(R.id.btn_keypad);
		btnKeypad.setOnClickListener(this);

		btnHeadset = (Button) findViewById(R.id.btn_headset);
		btnHeadset.setOnClickListener(this);

		btnPad1 = (Button) findViewById(R.id.btn_pad_1);
		btnPad1.setOnClickListener(this);

		btnPad2 = (Button) findViewById(R.id.btn_pad_2);
		btnPad2.setOnClickListener(this);

		btnPad3 = (Button) findViewById(R.id.btn_pad_3);
		btnPad3.setOnClickListener(this);

		btnPad4 = (Button) findViewById(R.id.btn_pad_4);
		btnPad4.setOnClickListener(this);

		btnPad5 = (Button) findViewById(R.id.btn_pad_5);
		btnPad5.setOnClickListener(this);

		btnPad6 = (Button) findViewById(R.id.btn_pad_6);
		btnPad6.setOnClickListener(this);

		btnPad7 = (Button) findViewById(R.id.btn_pad_7);
		btnPad7.setOnClickListener(this);

		btnPad8 = (Button) findViewById(R.id.btn_pad_8);
		btnPad8.setOnClickListener(this);

		btnPad9 = (Button) findViewById(R.id.btn_pad_9);
		btnPad9.setOnClickListener(this);

		btnPad0 = (Button) findViewById(R.id.btn_pad_0);
		btnPad0.setOnClickListener(this);

		btnPadStar = (Button) findViewById(R.id.btn_pad_star);
		btnPadStar.setOnClickListener(this);

		btnPadHash = (Button) findViewById(R.id.btn_pad_hash);
		btnPadHash.setOnClickListener(this);
	}

	/**
	 * Fills both label pairs. If the dest is "821012345678" with no contact match, both main
	 * labels show "01012345678" and the sub-labels are hidden. If a contact matches, its name goes
	 * on the main labels and the normalized number below.
	 */
	public void updateCallerInfo() {
		String dest = findContactName(varcallPrefs.getDest(this));
		String display = normalizeNumber(varcallPrefs.getDest(this));

		if( dest.equalsIgnoreCase("") ) {
			destText.setText(display);
			subDestText.setVisibility(View.GONE);
			
			dest2Text.setText(display);
			subDest2Text.setVisibility(View.GONE);
		} else {
			destText.setText(dest);
			subDestText.setText(display);
			
			dest2Text.setText(dest);
			subDest2Text.setText(display);
		}	
	}

	/**
	 * Returns "" rather than null when no contact matches, which updateCallerInfo relies on when
	 * it calls equalsIgnoreCase.
	 */
	public String findContactName( String number ) {
		String returnDisplay = "";
		returnDisplay = lookupContactName(number);
		return returnDisplay;
	}

	boolean speakerOn = false;

	/**
	 * Requires AppService.sipSdk to be set. Switching back to the earpiece also sets channel 0's
	 * output volume scaling to 500; the speaker branch leaves scaling unchanged.
	 */
	public void toggleSpeaker() {
		if(speakerOn) {
			AppService.sipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
			AppService.sipSdk.setChannelOutputVolumeScaling(0, 500);
			btnSpeaker.setBackgroundResource(R.drawable.calling_speaker);
			speakerOn = false;
		} else {
			AppService.sipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
			btnSpeaker.setBackgroundResource(R.drawable.calling_speaker_on);
			speakerOn = true;
		}
	}

	/**
	 * Tracks which of the info and keypad panels is showing; it starts false, matching the info
	 * panel being shown first.
	 */
	boolean keypadShown = false;

	// show or hide keypad
	public void toggleKeypad() {
		if (keypadShown) {
			hideKeypad();
			keypadShown = false;
		} else {
			showKeypad();
			keypadShown = true;
		}
	}

	public void showKeypad() {
		layoutInfo.setVisibility(View.GONE);
		layoutKeypad.setVisibility(View.VISIBLE);
		
		Animation keypadAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		keypadAnimation.setStartOffset(20);
		layoutKeypad.startAnimation(keypadAnimation);
		
		btnKeypad.setBackgroundResource(R.drawable.calling_keypad_on);
	}

	/**
	 * Reverses showKeypad. The keypad is made visible to run the slide-out animation, then hidden
	 * with the info panel restored and the icon reset.
	 */
	public void hideKeypad() {
		layoutKeypad.setVisibility(View.VISIBLE);
		
		Animation keypadAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
		keypadAnimation.setStartOffset(20);
		layoutKeypad.startAnimation(keypadAnimation);
		
		layoutKeypad.setVisibility(View.GONE);
		layoutInfo.setVisibility(View.VISIBLE);
		
		btnKeypad.setBackgroundResource(R.drawable.calling_keypad);
	}
	
	/**
	 * Switches the whole Bluetooth adapter, not only audio routing. The icon is set right away
	 * because enable and disable complete asynchronously.
	 */
	public void toggleHeadset() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// A device without Bluetooth has no adapter and no headset to switch.
		if (bluetoothAdapter == null)
			return;

		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON
				|| bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			// Bluetooth is on so disable it
			btnHeadset.setBackgroundResource(R.drawable.calling_headset);
			bluetoothAdapter.disable();
		} else {
			btnHeadset.setBackgroundResource(R.drawable.calling_headset_on);
			bluetoothAdapter.enable();
		}
	}
	
	/**
	 * Plays a click, appends the key to the display and sends one DTMF tone for that key only. For
	 * example, "12" plus "3" shows "123" and sends 3. A null or empty number shows just the key.
	 */
	public void appendDigit(String number, String input) {
		RingtonePlayer click = new RingtonePlayer(this);
		click.playClickSound(this);
		click.stopPlaying();
		
		if (number == null) {
			numberText.setText(input);
			sendDtmf(input);
		} else {
			if (number.length() == 0) {
				numberText.setText(input); 
				sendDtmf(input);
			} else {
				numberText.setText(number + input);
				sendDtmf(input);
			}
		}
	}

	/**
	 * Maps "*" to 10, "#" to 11, and "0" to "9" to their integer values, then sends the tone on
	 * the stored session. Any other text would make parseInt throw, but onClick only passes these
	 * twelve keys.
	 */
	public void sendDtmf(String input) {
		int digit = 0;

		if (input.equalsIgnoreCase("*")) {
			digit = 10;
		} else if (input.equalsIgnoreCase("#")) {
			digit = 11;
		} else {
			digit = Integer.parseInt(input);
		}

		// send dtmf
		AppService.sipSdk.sendDtmf(varcallPrefs.getSessionId(this), 0, digit, 160, true);
	}

	/**
	 * The Timer thread cannot touch views, so each tick is posted here and tickClock runs on the
	 * main looper.
	 */
	Handler clockHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			tickClock();
		};
	};

	public void startClock() {
		clockTimer = new Timer();
		clockTask = new TimerTask() {
			@Override
			public void run() {
				clockHandler.sendEmptyMessage(0);
			}
		};
		// First tick fires at once, then every 1000 ms until onDestroy cancels the timer.
		clockTimer.schedule(clockTask, 0, 1000);
	}

	/**
	 * Reads the counter back from the three labels, so they must start as numeric text or parseInt
	 * throws. Seconds at 59 carry into minutes: 00:05:59 becomes 00:06:00.
	 */
	public void tickClock() {
		if(!varcallPrefs.isCallConnected(this)) {
			return;
		}

		// Hides the connecting indicator on the first connected tick; repeating it on later ticks
		// has no effect.
		connectingLayout.setVisibility(View.GONE);

		String hour = hourText.getText().toString();
		String min = minuteText.getText().toString();
		String sec = secondText.getText().toString();

		int ihr = Integer.parseInt(hour);
		int imin = Integer.parseInt(min);
		int isec = Integer.parseInt(sec);

		if (min.length() == 1) {
			min = "0" + min;
		}

		if (hour.length() == 1) {
			hour = "0" + hour;
		}

		if (isec == 59 && imin < 59) {
			String sIMin = Integer.toString(imin + 1);
			String sISec = Integer.toString(0);

			if (sIMin.length() == 1) {
				sIMin = "0" + sIMin;
			}

			if (sISec.length() == 1) {
				sISec = "0" + sISec;
			}

			minuteText.setText(sIMin);
			secondText.setText(sISec);
			return;
		}

		// After 59:59 the hour goes up, so 00:59:59 becomes 01:00:00.
		if (isec == 59) {
			String sIHr = Integer.toString(ihr + 1);
			String sIMin = Integer.toString(0);

			if (sIHr.length() == 1) {
				sIHr = "0" + sIHr;
			}

			if (sIMin.length() == 1) {
				sIMin = "0" + sIMin;
			}

			hourText.setText(sIHr);
			minuteText.setText(sIMin);
			secondText.setText("00");
			return;
		}

		// Plain step with zero-padding, so "08" becomes "09".
		String sISec = Integer.toString(isec + 1);
		if (sISec.length() == 1) {
			sISec = "0" + sISec;
		}

		secondText.setText(sISec);
	}

	/**
	 * Shows the end layout and hangs up with the session id, which is read before clearCallState
	 * wipes it. HangUpThread then blinks the label and closes the screen.
	 */
	public void hangUp() {
		layoutCall.setVisibility(View.GONE);
		layoutEnd.setVisibility(View.VISIBLE);

		if (AppService.sipSdk == null) {
			commonUtils.logDebug("Calling.java", "11111");
		} else {
			commonUtils.logDebug("Calling.java", "hangUp SessionId = " + varcallPrefs.getSessionId(this));
			AppService.sipSdk.hangUp(varcallPrefs.getSessionId(this));
		}

		varcallPrefs.clearCallState(this);
		HangUpThread hangUpThread = new HangUpThread();
		hangUpThread.start();
	}
	
	// blinks the caller label for a while, then closes the screen
	public class HangUpThread extends Thread {
		public void run() {
			super.run();
			
			startBlink();
			try {
				sleep(2000);
			} catch (InterruptedException e) {}
			
			finishHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Runs each blink step on the main thread, because blinkTimer fires on its own thread.
	 */
	Handler blinkHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			toggleLabelBlink();
		}
	};
	
	Handler finishHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			finish();
		}
	};
	
	public void startBlink() {
		blinkTimer = new Timer();
		blinkTask = new TimerTask() {
			@Override
			public void run() {
				blinkHandler.sendEmptyMessage(0);
			}
		};
		// Ticks at 0, 700 and 1400 ms fall inside the 2000 ms wait, so the label toggles about
		// three times before finish; onDestroy cancels this timer.
		blinkTimer.schedule(blinkTask, 0, 700);
	}
	
	/**
	 * Starts false, so the first blink step makes the labels visible.
	 */
	boolean labelVisible = false;
	public void toggleLabelBlink() {
		if(labelVisible) {
			dest2Text.setVisibility(View.INVISIBLE);
			subDest2Text.setVisibility(View.INVISIBLE);
			labelVisible = false;
		} else {
			dest2Text.setVisibility(View.VISIBLE);
			subDest2Text.setVisibility(View.VISIBLE);
			labelVisible = true;
		}
	}
	
	
	
	
	// Requests audio focus on the music stream, or gives it up when request is false.
	public void requestAudioFocus(boolean request) {

		AudioManager am = (AudioManager) getSystemService(
				Context.AUDIO_SERVICE);

		if (request) {
			am.requestAudioFocus(audioFocusListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);			
		} else {
			am.abandonAudioFocus(audioFocusListener);

		}

	}

	// ON AUDIO FOCUS CHANGE. Focus changes are ignored.
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		public void onAudioFocusChange(int focusChange) {

			switch (focusChange) {

			case AudioManager.AUDIOFOCUS_GAIN: 
				break;

			case AudioManager.AUDIOFOCUS_LOSS: 
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: 
				break;

			}
		}


	};
	

	
	// contacts related
	
	private class ContactEntry {
		//ArrayList for several numbers.
		private ArrayList<String> numbers = new ArrayList<String>();
		private String contactId;
		private String displayName;

		/**
		 * Copies the numbers into the entry's own list, because loadContacts clears and reuses one
		 * list for every contact.
		 */
		public ContactEntry(String cid, String cname, ArrayList<String> num) {
			contactId = cid;
			displayName = cname;

			for (int a=0; a < num.size(); a++) {
				numbers.add(num.get(a));
			}

		}

		public String getDisplayName() {
			return displayName;
		}

		public ArrayList<String> getNumbers() {
			return numbers;
		}
	}

	/**
	 * Queries every phone row sorted by contact id so each contact's rows are adjacent. Each group
	 * becomes one ContactEntry with dashes removed from its numbers. For example, rows
	 * (5,"010-1"), (5,"010-2") give one entry with "0101" and "0102".
	 */
	public void loadContacts() {
		contacts = null;
		contacts = new ArrayList<ContactEntry>();

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		//The columns we want to get from database.
		//contact_id is column number 0, display name column 1, number column 2.
		String[] projection={
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER};

		//The column read for each number.
		int[] columns={2};

		//Returning cursor with result.
		contactCursor = getContentResolver().query(
				//URI to get result from
				uri, 
				//Table coloumns to get
				projection,
				//SQL selection clause
				null,
				//SQL selection clause arguments
				null,
				//Sort order
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC");

		// A null cursor leaves the list empty, so every later lookup returns "".
		if(contactCursor==null)
			return;

		//ArrayList for numbers. Each row of the same contact adds a number to
		//numbersArrayList.
		ArrayList<String> numbersArrayList = new ArrayList<String>();

		if(contactCursor.moveToFirst()) {

			do {
				//Emptying the ArrayList cause we fill it every time again.
				numbersArrayList.clear();

				// Reads the current row's number, then keeps advancing while the next row has the
				// same contact id. The cursor is left on the group's last row, so the outer
				// moveToNext lands on the next contact.
				do {
					String number = contactCursor.getString(columns[0]);
					numbersArrayList.add(number);
				} while (advanceSameContact());

				// Read from the group's last row; every row in the group shares this contact id.
				String cnid = contactCursor.getString(0);
				String cname = contactCursor.getString(1);

				//Deleting the -. 123-456-789=123456789
				for(int numbArray=0; numbArray < numbersArrayList.size(); numbArray++) {
					numbersArrayList.set(numbArray, numbersArrayList.get(numbArray).replaceAll("-", ""));
				}

				ContactEntry c = new ContactEntry(cnid, cname, numbersArrayList);
				contacts.add(c);

			} while (contactCursor.moveToNext());
		}

		//Closing the cursor.
		if(!contactCursor.isClosed()) contactCursor.close();
	}

	// moves to the next row if it belongs to the same contact
	public boolean advanceSameContact() {		
		// The isLast check keeps moveToNext from stepping past the end. A row from a different
		// contact is stepped back over so the outer loop reads it next. For ids 5, 5, 7, the first
		// call returns true and the second returns false with the cursor back on the second row.
		if (contactCursor.isLast())
			return false;

		String nowcontact = contactCursor.getString(0);

		contactCursor.moveToNext();

		if (contactCursor.getString(0).equalsIgnoreCase(nowcontact)) {
			return true;
		} else {
			contactCursor.moveToPrevious();
			return false;
		}
	}

	/**
	 * Linear scan in which the first matching contact wins. Only the looked-up number is
	 * normalized; stored numbers just lose their dashes. So "821012345678" becomes "01012345678"
	 * and matches a stored "010-1234-5678".
	 */
	public String lookupContactName(String number) {
		String returnvalue = "";

		if(number == null) {
			return returnvalue;
		}

		if(number.equalsIgnoreCase("")) {
			return returnvalue;
		}

		number = normalizeNumber(number);

		//Goes through the contacts ArrayList.
		for(int count=0; count < contacts.size(); count++) {
			ArrayList<String> allnumber = contacts.get(count).getNumbers();

			//Goes through the all numbers list.
			for(int numbId=0; numbId < allnumber.size(); numbId++) {
				//If number exists in contact list.
				if( allnumber.get(numbId).equalsIgnoreCase(number) ) {
					return contacts.get(count).getDisplayName();
				}
			}
		}
		return returnvalue;
	}

	/**
	 * Replaces a leading "82" with "0", so "821012345678" becomes "01012345678"; null becomes ""
	 * and other numbers are returned unchanged.
	 */
	public String normalizeNumber(String number) {
		if(number == null) {
			return "";
		}

		if(number.startsWith("82")) {
			number = "0" + number.substring(2);
		}
		return number;
	}
}
