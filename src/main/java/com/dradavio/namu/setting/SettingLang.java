/*
 * Lets the user pick one of four display languages and applies the choice to the app's resources.
 * The radio buttons only show state: they reflect the current resource locale on start, and taps
 * go to the surrounding rows. Each row passes its label string resource to changeLanguage.
 * changeLanguage matches the label against the same resources, updates the radios, sets the locale
 * and then shows a dialog whose confirm button restarts at Main. A label that matches none of the
 * four shows a notice instead and changes nothing.
 */
package com.dradavio.namu.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dradavio.namu.Main;
import com.dradavio.namu.R;

import java.util.Locale;

public class SettingLang extends Activity implements View.OnClickListener {

	Button btnBack;
	LinearLayout llKo, llEn, llCn, llJa;
	RadioButton rbKo, rbEn, rbCn, rbJa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_language);

		initViews();
	}

	public void initViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		llKo = (LinearLayout) findViewById(R.id.ll_ko);
		// Rows take the taps because each radio below is made non-clickable and non-focusable, so
		// touches fall through to its row.
		llKo.setClickable(true); llKo.setOnClickListener(this);
		llEn = (LinearLayout) findViewById(R.id.ll_en);
		llEn.setClickable(true); llEn.setOnClickListener(this);
		llCn = (LinearLayout) findViewById(R.id.ll_cn);
		llCn.setClickable(true); llCn.setOnClickListener(this);
		llJa = (LinearLayout) findViewById(R.id.ll_ja);
		llJa.setClickable(true); llJa.setOnClickListener(this);

		rbKo = (RadioButton)findViewById(R.id.rb_ko);
		rbKo.setChecked(false); rbKo.setFocusable(false); rbKo.setClickable(false);
		rbEn = (RadioButton)findViewById(R.id.rb_en);
		rbEn.setChecked(false); rbEn.setFocusable(false); rbEn.setClickable(false);
		rbCn = (RadioButton)findViewById(R.id.rb_cn);
		rbCn.setChecked(false); rbCn.setFocusable(false); rbCn.setClickable(false);
		rbJa = (RadioButton)findViewById(R.id.rb_ja);
		rbJa.setChecked(false); rbJa.setFocusable(false); rbJa.setClickable(false);

		// Only the language code is compared, so ko and ko-KR both check the Korean radio. Chinese
		// is matched by zh, the same code changeLanguage sets. Any other language leaves every
		// radio unchecked.
		String language = getResources().getConfiguration().locale.getLanguage();
		if( language.equalsIgnoreCase("ko") ) {
			rbKo.setChecked(true);
		} else if( language.equalsIgnoreCase("en") ) {
			rbEn.setChecked(true);
		} else if( language.equalsIgnoreCase("zh") ) {
			rbCn.setChecked(true);
		} else if( language.equalsIgnoreCase("ja") ) {
			rbJa.setChecked(true);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		// The label resource sent here is the one changeLanguage compares against. If two labels
		// were equal ignoring case, the earlier branch there would win.
		case R.id.ll_ko:
			changeLanguage( getString(R.string.lang_ko) );
			break;
		case R.id.ll_en:
			changeLanguage( getString(R.string.lang_en) );
			break;
		case R.id.ll_cn:
			changeLanguage( getString(R.string.lang_cn) );
			break;
		case R.id.ll_ja:
			changeLanguage( getString(R.string.lang_ja) );
			break;
		}
	}

	public void changeLanguage(String lang) {
		
		if( lang.equalsIgnoreCase( getString(R.string.lang_ko) ) ) {
			rbKo.setChecked(true);
			rbEn.setChecked(false);	rbCn.setChecked(false);	rbJa.setChecked(false);
			
			// Only the locale is set on a fresh Configuration before it is applied with the
			// current display metrics.
			Configuration configKor = new Configuration();
			configKor.locale = Locale.KOREA;
			getResources().updateConfiguration(configKor, getResources().getDisplayMetrics());

		} else if( lang.equalsIgnoreCase( getString(R.string.lang_en) ) ) {
			rbKo.setChecked(false);
			rbEn.setChecked(true);
			rbCn.setChecked(false);	rbJa.setChecked(false);
			
			Configuration configEng = new Configuration();
			configEng.locale = Locale.ENGLISH;
			getResources().updateConfiguration(configEng, getResources().getDisplayMetrics());

		} else if( lang.equalsIgnoreCase( getString(R.string.lang_cn) ) ) {
			rbKo.setChecked(false);
			rbEn.setChecked(false);	rbCn.setChecked(true);	rbJa.setChecked(false);
			
			Configuration configChn = new Configuration();
			configChn.locale = new Locale("zh");
			getResources().updateConfiguration(configChn, getResources().getDisplayMetrics());

		} else if( lang.equalsIgnoreCase( getString(R.string.lang_ja) ) ) {
			rbKo.setChecked(false);
			rbEn.setChecked(false);	rbCn.setChecked(false);	rbJa.setChecked(true);
			
			Configuration configJpn = new Configuration();
			configJpn.locale = new Locale("ja");
			getResources().updateConfiguration(configJpn, getResources().getDisplayMetrics());

		} else {
			// Reached only when the label matches none of the four resources. The radios stay as
			// they were, and the early return skips the restart dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingLang.this);
			builder.setMessage("준비중 입니다..");
			builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			return;
		}

		// The locale is already applied at this point; this dialog only decides when to restart.
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingLang.this);
		builder.setMessage( getString(R.string.lang_restart) );
		builder.setPositiveButton( getString(R.string.submit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes this screen and starts Main with CLEAR_TOP, which removes any activities
				// above an existing Main so the app returns to it.
				finish();
				Intent intent = new Intent(SettingLang.this, Main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		builder.show();

	}	// changeLanguage
}	// SettingLang
