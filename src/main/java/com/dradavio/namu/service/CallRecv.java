package com.dradavio.namu.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
 * 수신 통화 화면 액티비티
 * - 수신 통화 중일 때 필요한 동작들 처리
 *
 */
public class CallRecv extends Activity implements OnClickListener, OnTouchListener, SensorEventListener {
	CommonUtils commonUtils;
	VarcallPrefs varcallPrefs;
	AccountPrefs accountPrefs;
	ApplicationClass app;
	TimerTask refreshTask;
	Timer refreshTimer;

	LinearLayout keypadLayout;
	LinearLayout infoLayout;
	TextView numberView;
	TextView destView;
	TextView subdestView;
	TextView hourView;
	TextView minuteView;
	TextView secondView;
	Button callEndButton;
	Button speakerButton;
	Button keypadButton;
	Button headsetButton;
	Button pad1Button;
	Button pad2Button;
	Button pad3Button;
	Button pad4Button;
	Button pad5Button;
	Button pad6Button;
	Button pad7Button;
	Button pad8Button;
	Button pad9Button;
	Button pad0Button;
	Button padStarButton;
	Button padHashButton;

	SensorManager sensorManager;
	Sensor proximitySensor;

	boolean speakerOn = false;
	boolean keypadVisible = false;
	boolean pendingFlagA = false;
	boolean recording = false;
	boolean pendingFlagC = false;
	boolean screenDimmed = false;

	// 팝업 단말기의 정보를 담고 있는 ArrayList
	ArrayList<ContactEntry> contacts;
	Cursor contactCursor;

	// 팝업 단말기의 정보를 담고 있는 내부 클래스
	private class ContactEntry {
		private String id;
		private String name;
		private ArrayList<String> numbers = new ArrayList<String>();

		public ContactEntry(String id, String name, ArrayList<String> nums) {
			this.id = id;
			this.name = name;

			// Copies element by element because the caller reuses and clears the list it passes
			// in.
			for (int j = 0; j < nums.size(); j++) {
				this.numbers.add(nums.get(j));
			}
		}

		public String getName() {
			return this.name;
		}

		public ArrayList<String> getNumbers() {
			return this.numbers;
		}
	}

	// 통화시간을 업데이트시키는 핸들러
	Handler uiHandler = new Handler() {
		// The handler is created on the main thread with the activity, so this runs where views
		// may be changed.
		public void handleMessage(Message message) {
			updateElapsedTime();
		}
	};

	/** 레이아웃 및 기타 환경 설정 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 세로 모드로 고정
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_recv);

		setAudioFocus(true);

		// Lets the call screen turn the display on and appear over the lock screen for an incoming
		// call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// 각 클래스 인스턴스
		initServices();
		// 각 UI 컨트롤에 대한 참조 획득
		bindViews();

		// Must run before getContactName, which searches the list built here.
		loadContacts();

		// 통화 정보 설정
		String fullyName = getContactName(varcallPrefs.getDest(this));

		String effectiveDest = varcallPrefs.getDest(this);
		String effectiveNumber = normalizeNumber(effectiveDest);
		if (fullyName.equalsIgnoreCase("")) {
			destView.setText(effectiveNumber);
			subdestView.setVisibility(View.GONE);
		}
		else {
			destView.setText(fullyName);
			subdestView.setText(effectiveNumber);
		}

		// 센서 매니저와 근접 센서 인스턴스
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		// Fetched here so onResume can register the listener for it.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// 통화 시간 타이머 스타트
		startTimer();

		setCallVolumeMax();

		BluetoothAdapter bluetoothAdapter;
		// 블루투스가 켜져 있거나 켜지는 중이면 헤드셋 버튼을 활성 모양으로 표시
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter != null && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
			headsetButton.setBackgroundResource(R.drawable.calling_headset_on);
		} else {
			headsetButton.setBackgroundResource(R.drawable.calling_headset);
		}
	}

	/** 근접 센서 사용을 위해, 액티비티에 리스너를 등록함 */
	@Override
	protected void onResume() {
		super.onResume();
		// 근접 센서 활성화
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/** 화면을 떠나면 근접 센서를 멈추고, onResume 에서 다시 등록함 */
	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this, proximitySensor);
		super.onPause();
	}

	/** 액티비티가 Destroyed 되면 호출됨 */
	@Override
	protected void onDestroy() {
		// 액티비티가 종료될 때 반드시 타이머 태스크를 종료함
		if (refreshTimer != null) {
			// The timer thread keeps posting to uiHandler until cancelled, so it is stopped first.
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}

		sensorManager.unregisterListener(this, proximitySensor);	// 등록한 센서 리스너를 언레지스터함.
		setAudioFocus(false);

		// 현재 녹음중일 경우에는 녹음 종료
		if (recording) {
			// Must run before clearCallState below, because the session id is read from
			// varcallPrefs.
			AppService.sipSdk.stopRecord(varcallPrefs.getSessionId(this));
		}

		varcallPrefs.clearCallState(this);
		super.onDestroy();
	}

	/** 백키를 먹지 않게 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns without calling super, so the back key does not close the call screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		return false;

		return super.onKeyDown(keyCode, event);
	}

	/** 근접 센서 핸들링정 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// 근접 센서가 무언가와 근접한 상태일 때
		if (event.values[0] == 0)
		setScreenBrightness(0.1f);
		// 근접 센서에 인식되는 무언가 없을 때
		else
		setScreenBrightness(1.0f);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/** 송화구 근접/비근접 시에 화면 암전/복구를 위한 처리 */
	public void setScreenBrightness(float brightness){
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = brightness;
		window.setAttributes(lp);

		// brightness가 0.1f라는 것은 현재 화면이 암전시켜야 한다는 의미 따라서, 터치를 막는 플래그를 설정함
		if (brightness == 0.1f) 
		screenDimmed = true;
		// 화면이 정상적으로 보여져야 할 때는 암전처리를 제거함
		else 
		screenDimmed = false;
	}

	/** 터치 방지 */
	public boolean onTouch(View v, MotionEvent event) {
		if (screenDimmed)
			return true;
		return false;
	}

	/** 각 컨트롤에 대한 핸들링 처리 */
	public void onClick(View view) {
		// 전화가 뒷배경에서 오는 경우 대비, 근접센서에 방해가 되사 전화 끊기는 경우 방지
		if (screenDimmed)
			return;
		// Read before the switch so each keypad case appends to the digits already shown.
		String curr_digits = numberView.getText().toString();
		switch(view.getId()) {
		case R.id.btn_call_end:
			hangUp();
			break;
		case R.id.btn_speaker:
			toggleSpeaker();
			break;
		case R.id.btn_headset:
			toggleHeadset();
			break;
		case R.id.btn_keypad:
			toggleKeypad();
			break;
		case R.id.btn_pad_0:
			appendDigit(curr_digits, "0");
			break;
		case R.id.btn_pad_1:
			appendDigit(curr_digits, "1");
			break;
		case R.id.btn_pad_2:
			appendDigit(curr_digits, "2");
			break;
		case R.id.btn_pad_3:
			appendDigit(curr_digits, "3");
			break;
		case R.id.btn_pad_4:
			appendDigit(curr_digits, "4");
			break;
		case R.id.btn_pad_5:
			appendDigit(curr_digits, "5");
			break;
		case R.id.btn_pad_6:
			appendDigit(curr_digits, "6");
			break;
		case R.id.btn_pad_7:
			appendDigit(curr_digits, "7");
			break;
		case R.id.btn_pad_8:
			appendDigit(curr_digits, "8");
			break;
		case R.id.btn_pad_9:
			appendDigit(curr_digits, "9");
			break;
		case R.id.btn_pad_star:
			appendDigit(curr_digits, "*");
			break;
		case R.id.btn_pad_hash:
			appendDigit(curr_digits, "#");
			break;
		}
	}

	/** 클래스 인스턴스를 받아오고, 다른 액티비티에서 통화 화면에 접근할 수 있도록 조치 */
	public void initServices() {
		commonUtils = new CommonUtils();
		varcallPrefs = new VarcallPrefs();
		accountPrefs = new AccountPrefs();
		app = (ApplicationClass)getApplicationContext();

		// 다른 액티비티에서 call_recv 액티비티에 접근할 수 있도록 해당 액티비티 레퍼런스를 전달
		AppService.callActivity = this;
	}

	/** 레이아웃 컨트롤에 대한 참조를 얻고, 각 컨트롤에 대한 클릭 이벤트를 설정함 */
	public void bindViews() {
		keypadLayout = (LinearLayout) findViewById(R.id.ll_keypad);
		infoLayout = (LinearLayout) findViewById(R.id.ll_info);
		numberView = (TextView) findViewById(R.id.tv_number);
		destView = (TextView) findViewById(R.id.tv_dest);
		subdestView = (TextView) findViewById(R.id.tv_subdest);
		hourView = (TextView) findViewById(R.id.tv_time_hour);
		minuteView = (TextView) findViewById(R.id.tv_time_min);
		secondView = (TextView) findViewById(R.id.tv_time_sec);
		callEndButton = (Button) findViewById(R.id.btn_call_end);
		callEndButton.setOnClickListener(this);
		speakerButton = (Button) findViewById(R.id.btn_speaker);
		speakerButton.setOnClickListener(this);
		keypadButton = (Button) findViewById(R.id.btn_keypad);
		keypadButton.setOnClickListener(this);
		headsetButton = (Button) findViewById(R.id.btn_headset);
		headsetButton.setOnClickListener(this);
		pad1Button = (Button) findViewById(R.id.btn_pad_1);
		pad1Button.setOnClickListener(this);
		pad2Button = (Button) findViewById(R.id.btn_pad_2);
		pad2Button.setOnClickListener(this);
		pad3Button = (Button) findViewById(R.id.btn_pad_3);
		pad3Button.setOnClickListener(this);
		pad4Button = (Button) findViewById(R.id.btn_pad_4);
		pad4Button.setOnClickListener(this);
		pad5Button = (Button) findViewById(R.id.btn_pad_5);
		pad5Button.setOnClickListener(this);
		pad6Button = (Button) findViewById(R.id.btn_pad_6);
		pad6Button.setOnClickListener(this);
		pad7Button = (Button) findViewById(R.id.btn_pad_7);
		pad7Button.setOnClickListener(this);
		pad8Button = (Button) findViewById(R.id.btn_pad_8);
		pad8Button.setOnClickListener(this);
		pad9Button = (Button) findViewById(R.id.btn_pad_9);
		pad9Button.setOnClickListener(this);
		pad0Button = (Button) findViewById(R.id.btn_pad_0);
		pad0Button.setOnClickListener(this);
		padStarButton = (Button) findViewById(R.id.btn_pad_star);
		padStarButton.setOnClickListener(this);
		padHashButton = (Button) findViewById(R.id.btn_pad_hash);
		padHashButton.setOnClickListener(this);
	}

	/** 통화 종료 */
	public void hangUp() {
		// The session id is read before clearCallState wipes the call state.
		AppService.sipSdk.hangUp(varcallPrefs.getSessionId(this));
		varcallPrefs.clearCallState(this);
		finish();
	}

	/** 최대 볼륨으로 통화 볼륨 설정 */
	public void setCallVolumeMax() {
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
	}

	/** 팝업 단말기 전화번호부 데이터에서 해당 전화번호와 일치하는 사람을 찾고, 그 사람의 전화번호부 상 이름을 리턴함 */
	public String getContactName(String phNumber) {
		return findContactName(phNumber);
	}

	/** 스피커 온/오프 토글 */
	public void toggleSpeaker() {
		if (speakerOn) {
			// 스피커 끄기
			AppService.sipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
			AppService.sipSdk.setChannelOutputVolumeScaling(0, 500);	// 스피커 볼륨을 원래대로 복구
			speakerButton.setBackgroundResource(R.drawable.calling_speaker);
			speakerOn = false;
		}
		else {
			// 스피커 켜기
			AppService.sipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
			speakerButton.setBackgroundResource(R.drawable.calling_speaker_on);
			speakerOn = true;
		}
	}

	/** 키패드를 온/오프 함 */
	public void toggleKeypad() {
		// The flag is flipped after the view change, so it always names the state now shown.
		if (keypadVisible) {
			hideKeypad();
			keypadVisible = false;
		} else {
			showKeypad();
			keypadVisible = true;
		}
	}

	/** 키패드 보여줌 */
	public void showKeypad() {
		infoLayout.setVisibility(View.GONE);
		keypadLayout.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		anim.setStartOffset(20);
		keypadLayout.startAnimation(anim);
		keypadButton.setBackgroundResource(R.drawable.calling_keypad_on);		
	}

	/** 키패드 닫기 */
	public void hideKeypad() {
		keypadLayout.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
		anim.setStartOffset(20);
		keypadLayout.startAnimation(anim);
		keypadLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
		keypadButton.setBackgroundResource(R.drawable.calling_keypad);	
	}

	/** 헤드셋 온/오프 토글: 블루투스 어댑터를 켜거나 끄고 버튼 모양을 바꿈 */
	public void toggleHeadset() {
		BluetoothAdapter bluetoothAdapter;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter and no headset to switch.
		if (bluetoothAdapter == null)
			return;

		// The button image is chosen from the state before enable or disable, so it shows the
		// requested state, not the final one.
		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			// 비활성화
			headsetButton.setBackgroundResource(R.drawable.calling_headset);
			bluetoothAdapter.disable();
		} else {
			// 활성화
			headsetButton.setBackgroundResource(R.drawable.calling_headset_on);
			bluetoothAdapter.enable();
		}
	}

	/** 키패드 버튼을 눌렀을 때, 각 버튼별 공통으로 사용되는 처리 */
	public void appendDigit(String dialed, String digit) {
		RingtonePlayer player = new RingtonePlayer(this);
		player.playClickSound(this);
		player.stopPlaying();
		// Null and empty text both start the display with the new digit; in every branch the digit
		// is also sent as DTMF.
		if (dialed == null) {
			numberView.setText(digit);
			sendDtmfDigit(digit);
		}
		else {
			if (dialed.length() == 0) {
				numberView.setText(digit);
				sendDtmfDigit(digit);
			}
			else {
				numberView.setText(dialed + digit);
				sendDtmfDigit(digit);
			}
		}
	}

	/** DTMF 톤을 전송 */
	public void sendDtmfDigit(String digit) {
		// DTMF Code : 0 ~ 9 are the digits, 10 means '*', 11 means '#'
		int dtmfCode = 0;
		// Maps "*" to 10 and "#" to 11; any other text goes through parseInt, which throws on
		// anything but a number.
		if (digit.equalsIgnoreCase("*")) {
			dtmfCode = 10;
		} else if (digit.equalsIgnoreCase("#")){
			dtmfCode = 11;
		} else {
			dtmfCode = Integer.parseInt(digit);
		}
		AppService.sipSdk.sendDtmf(varcallPrefs.getSessionId(this), 0, dtmfCode, 160, true);
	}

	/** 주어진 1000/1초 간격으로 uiHandler를 통해 통화시간 업뎃 */
	public void startTimer() {
		// new Timer
		refreshTimer = new Timer();

		// new TimerTask
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so it only posts a message and the
				// view update happens in uiHandler.
				uiHandler.sendEmptyMessage(0);
			}
		};

		// Timer.schedual(Task, 지연, 반복간격) 방식으로 초기화함
		refreshTimer.schedule(refreshTask, 0, 1000);
	}

	/** 화면상에서 현재 몇시간, 몇분, 몇초 경과했는지 실시간으로 보여주기 위한 업데이트 함수 */
	public void updateElapsedTime() {
		// Nothing counts until the call is connected, so time spent ringing is not shown. The
		// displayed text is the only counter state, so each time view must hold an integer string
		// or parseInt throws.
		if (!varcallPrefs.isCallConnected(this)) {
			return;
		}

		String hourStr = hourView.getText().toString();
		String minStr = minuteView.getText().toString();
		String secStr = secondView.getText().toString();

		int hours = Integer.parseInt(hourStr);
		int minutes = Integer.parseInt(minStr);
		int seconds = Integer.parseInt(secStr);

		// 한자리수는 앞에 0을 붙여줌
		if (minStr.length() == 1)
			minStr = "0" + minStr;
		if (hourStr.length() == 1)
			hourStr = "0" + hourStr;

		// Example: 00:05:59 becomes minutes "06" and seconds "00", and 00:59:59 becomes 01:00:00.
		if (seconds == 59 && minutes < 59) {
			// 59초에서 60초가 되면 그 다음에는 분이 하나 늘어나는 것이므로 별도로 처리함
			String newMin = Integer.toString(minutes + 1);
			String newSec = Integer.toString(0);

			// 한 자리수는 앞에 0을 붙임
			if (newMin.length() == 1)
				newMin = "0" + newMin;
			if (newSec.length() == 1)
				newSec = "0" + newSec;

			minuteView.setText(newMin);
			secondView.setText(newSec);
		} else if (seconds == 59) {
			// 59분 59초 다음에는 시간이 하나 늘어나고 분과 초는 0이 됨
			String newHour = Integer.toString(hours + 1);
			String newMin = Integer.toString(0);

			// 한 자리수는 앞에 0을 붙임
			if (newHour.length() == 1)
				newHour = "0" + newHour;
			if (newMin.length() == 1)
				newMin = "0" + newMin;

			hourView.setText(newHour);
			minuteView.setText(newMin);
			secondView.setText("00");
		} else {
			// 그 외의 경우에는 초만 하나 추가해줌
			String newSec = Integer.toString(seconds + 1);

			// 한 자리수는 앞에 0을 붙임
			if (newSec.length() == 1)
				newSec = "0" + newSec;

			secondView.setText(newSec);
		}
	}

	/** 국제코드와 함께 들어온 전화번호의 경우, 국제코드를 없애고 국내 번호 포맷으로 통일한 번호를 생성 */
	public String normalizeNumber(String numberSrc) {
		if (numberSrc == null)
			return "";
		else if( numberSrc.startsWith("82") ){	//한국 국가 코드 '82'로 시작되면 도착지 전화번호를 '0'으로 시작되는 거로 변경한다
			// Example: "8221234567" becomes "021234567". A number that happens to start with "82"
			// without a country code is rewritten as well.
			return "0"+numberSrc.substring(2);
		}
		else
			return numberSrc;
	}
	
	
	// deprecated API 사용에 따른 경고 방지 설정
	@SuppressWarnings("deprecation")
	public void setAudioFocus(boolean bFocus) {
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (bFocus)
			am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		else
			am.abandonAudioFocus(audioFocusListener);
	}

	// 오디오 포커스 변화를 받는 리스너
	// 현재는 별도로 작동하는 것이 없음
	OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener () {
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
	
	public void loadContacts() {
		contacts = null;
		contacts = new ArrayList<ContactEntry>();

		// 기본 정보 URI, contact_id, display_name, data1과 함께 쿼리 시행
		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String projection[] = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		// Sorting by contact id keeps all phone rows of one contact adjacent, which the duplicate
		// grouping in hasNextDuplicate depends on.
		String projectionSet = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";
		contactCursor = getContentResolver().query(contactUri, projection, null, null, projectionSet);
		// A null cursor leaves contacts as an empty list, not null, so findContactName still works
		// and simply finds no name.
		if (contactCursor == null)	//접근 권한이 없어 정보를 받아오지 못했을 경우는 그냥 리턴
			return;

		ArrayList<String> sub_num_list = new ArrayList<String>();

		// 각 계정별로 중복되는 정보(하나의 계정이
		// 여러개의 번호를
		// 갖고 있을 경우)를 하나로 묶어 넣기 위해, 중복 체크를 하는 작업
		// 중복 체크를 해서 중복되는 정보는 각각의 번호를 갖고 있는 List 타입 멤버에 번호를
		// 저장하고 pure 하고 완전한 contactEntry를 생성
		// 처음 받아오는 커서의 값이 비어 있는 경우에는 처리할 내용이 없기 때문에 move 하지 않고, 비어 있는
		// 상황인지 아닌지를 체크만 함.
		if (contactCursor.moveToFirst()) {
			do {
				sub_num_list.clear();
				// The first number is always added before any duplicate check, so every contact
				// gets at least one number.
				do {
					sub_num_list.add(contactCursor.getString(2));
				} while (hasNextDuplicate());
				String id = contactCursor.getString(0);
				String name = contactCursor.getString(1);

				for (int i = 0; i < sub_num_list.size(); i++) {
					// Hyphens are stripped so stored numbers can be compared character for
					// character with the lookup number in findContactName.
					String newNum = sub_num_list.get(i).replaceAll("-", "");
					sub_num_list.set(i, newNum);
				}

				// 값이 모였으면 이걸 바탕으로 entry를 하나 생성해서 contact list에 넣어줌
				ContactEntry newEntry = new ContactEntry(id, name, sub_num_list);
				contacts.add(newEntry);

			} while (contactCursor.moveToNext());
		}

		if (!contactCursor.isClosed())
			contactCursor.close();
	}
	
	/**
	 * Walks the rows of one contact, relying on the cursor being sorted by contact id. If the next
	 * row has the same id, the cursor stays on it and true is returned, so the caller reads its
	 * number. Otherwise the cursor is moved back, so the outer moveToNext lands on the next
	 * contact's first row. For ids 7,7,9 this returns true, then false.
	 */
	public boolean hasNextDuplicate() {
		if (contactCursor.isLast())
			return false;
		else {
			String capture_id = contactCursor.getString(0);
			contactCursor.moveToNext();

			if (contactCursor.getString(0).equalsIgnoreCase(capture_id))
				return true;
			else {
				contactCursor.moveToPrevious();
				return false;
			}
		}
	}
	
	/**
	 * Returns "" when nothing matches or the input is null or empty; onCreate checks for "" to
	 * show only the number. The comparison is an exact string match, so a stored number with
	 * spaces or a plus sign does not match. contacts must already be filled by loadContacts, or
	 * the loop dereferences null.
	 */
	public String findContactName(String phoneNumber) {
		String finding_contact_name = "";
		if (phoneNumber == null)
			return "";
		else if (phoneNumber.equalsIgnoreCase(""))
			return "";
		else if( phoneNumber.startsWith("82") ){	// 국제코드가 붙어 있으면 국내 전화번호 포맷으로 교체
			// A leading "82" is replaced with "0", e.g. "821012345678" becomes "01012345678", the
			// same rule as normalizeNumber.
			phoneNumber = "0"+phoneNumber.substring(2);
		}
		
		for (int i = 0; i < contacts.size(); i++) {
			ArrayList<String> nums = contacts.get(i).getNumbers();
			for (int j = 0; j < nums.size(); j++) {
				String address_info = nums.get(j);
				if (address_info.equalsIgnoreCase(phoneNumber))
					return contacts.get(i).getName();
			}
		}
	
		return finding_contact_name;
	}
}
