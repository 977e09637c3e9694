/*
 * Keeps the stored push token in step with Firebase and hands fresh tokens to AppService. onCreate
 * saves the current token before the base service starts. onTokenRefresh forwards each new token
 * to AppService through sendTokenToService and then stores it through FirebaseIdPrefs.
 */
package com.dradavio.namu.pushservice;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dradavio.namu.FirebaseIdPrefs;
import com.dradavio.namu.R;
import com.dradavio.namu.service.AppService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onCreate() {
		String firebaseInstanceId = FirebaseInstanceId.getInstance().getToken();

		String sPrefFirebaseInstanceId = FirebaseIdPrefs.loadInstanceId(getApplicationContext());
		String sPrefsDefIId = getApplication().getString(R.string.pref_firebase_instance_id_default_key);
		// A null token means none has been issued yet, so nothing is written. The save also needs
		// the stored value to differ, ignoring case, from the default-key string resource.
		if(firebaseInstanceId != null) {
			if(!sPrefFirebaseInstanceId.equalsIgnoreCase(sPrefsDefIId)) {
				FirebaseIdPrefs.saveInstanceId(getApplicationContext(), firebaseInstanceId);
			}
		}
		super.onCreate();
	}


    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", ":::- Refreshed token: " + refreshedToken);


        // Pass the token on to the app service.
		sendTokenToService(refreshedToken);

		// save token.
		FirebaseIdPrefs.saveInstanceId(getApplicationContext(), refreshedToken);

    }

	private void sendTokenToService(String token) {

		Intent serviceIntent = new Intent(this, AppService.class);
		serviceIntent.setAction("PortSip.AndroidSample.Test.PushToken");
		serviceIntent.putExtra("token", token);
		// From Android O an app in the background must use startForegroundService to launch a
		// service, so the call depends on the running version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}

	}
}
