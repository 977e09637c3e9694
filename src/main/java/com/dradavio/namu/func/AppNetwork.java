/*
 * Reacts to connectivity-change broadcasts: when the system reports a Wi-Fi interface but no
 * active network, it shows a dialog whose confirm button opens the Intro screen and finishes the
 * activity passed to the constructor, restarting the app's flow.
 */
package com.dradavio.namu.func;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dradavio.namu.Intro;

public class AppNetwork extends BroadcastReceiver {
	/**
	 * Activity that is restarted from the dialog; only the one-argument constructor sets it.
	 */
	private Activity activity;

	/**
	 * Constructor.
	 */
	public AppNetwork() {
	}

	public AppNetwork(Activity activity) {
		this.activity = activity;
	}

	/**
	 * BroadcastReceiver method.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts with any other action are ignored.
		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			try {
				ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nwInfo = conManager.getActiveNetworkInfo();
				NetworkInfo nwInfoWiFi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// The condition holds exactly when a Wi-Fi NetworkInfo exists and
				// getActiveNetworkInfo returned null, meaning no network is connected.
				if (nwInfoWiFi != null && (nwInfoWiFi == null || nwInfo == null)) {
					//네트워크 끊어짐
					AlertDialog.Builder al_builder = new AlertDialog.Builder(context);
					al_builder.setMessage("네트워크 연결상태를 확인해주시기 바랍니다. 앱을 재시작합니다.");
					al_builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(context, Intro.class));
							activity.finish();
						}
					});
					al_builder.show();
				}
			} catch (Exception e) {
				Log.i("ULNetworkReceiver", e.getMessage());
			}
		}
	}
}
