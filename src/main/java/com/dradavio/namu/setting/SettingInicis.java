// Billing stand-in for the card-payment screen: the payment service is not rebuilt here, so this
// screen shows what would be paid for and answers unpaid. The balance, the plan and the 070 line
// stay as they were.
package com.dradavio.namu.setting;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dradavio.namu.R;

public class SettingInicis extends Activity {

	Button backButton;
	TextView contentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_inicis);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String goods = getIntent().getStringExtra("goods");
		if (goods == null) goods = "나무 충전";
		contentText = (TextView) findViewById(R.id.tv_content);
		contentText.setText(goods + "\n결제가 완료되지 않았습니다.");
	}
}
