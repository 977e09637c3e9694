/*
 * Restarts the app's call service in response to broadcasts: the app's own stop and start actions,
 * boot completion, a persistent-service restart action and connectivity changes. Every restarting
 * action first tears down AppService.sipSdk. On Android O and later it then starts RestartService
 * in the foreground. On older versions it starts AppService, stopping it first when
 * isServiceRunning finds it already running. Each action is compared with equalsIgnoreCase except
 * the connectivity one, which uses equals.
 */
package com.dradavio.namu.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dradavio.namu.func.CommonUtils;

public class AppReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		CommonUtils commonUtils = new CommonUtils();
		// The stop action only stops AppService and leaves sipSdk untouched.
		if(intent.getAction().equalsIgnoreCase("com.dradavio.namu.stopservice")) {

			commonUtils.logDebug("AppReceiver.java", "stop service");
			context.stopService(new Intent(context, AppService.class));

		} else if(intent.getAction().equalsIgnoreCase("com.dradavio.namu.startservice")) {
			commonUtils.logDebug("AppReceiver.java", "start service " + isServiceRunning(context));

			// Unregister, delete the call manager, then drop the static reference. The same three
			// steps open every restarting branch.
			if (AppService.sipSdk != null) {
				AppService.sipSdk.unRegisterServer();
				AppService.sipSdk.DeleteCallManager();
				AppService.sipSdk = null;
			}

			if (!isServiceRunning(context)) {
				Intent intentService = null;
					// On O and later RestartService is started whether or not AppService is
					// running, because a foreground start is how a receiver may launch a service
					// on those versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						intentService = new Intent(context, AppService.class);
						intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(intentService);
					}
			} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Intent intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						// Below O an already running AppService is stopped before the new start.
						// It is then created again rather than only receiving another start
						// command.
						context.stopService(new Intent(context, AppService.class));
						Intent serviceIntent = new Intent(context, AppService.class);
						serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(serviceIntent);
					}
			}

		} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			// Boot and the persistent-restart action below repeat the start action's steps.
			commonUtils.logDebug("AppReceiver.java", "start service " + isServiceRunning(context));
			if (AppService.sipSdk != null) {
				AppService.sipSdk.unRegisterServer();
				AppService.sipSdk.DeleteCallManager();
				AppService.sipSdk = null;
			}

			if (!isServiceRunning(context)) {
				Intent intentService = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						intentService = new Intent(context, AppService.class);
						intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(intentService);
					}
			} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Intent intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						context.stopService(new Intent(context, AppService.class));
						Intent serviceIntent = new Intent(context, AppService.class);
						serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(serviceIntent);
					}
			}
		} else if (intent.getAction().equalsIgnoreCase("ACTION.Restart.PersistentService")) {
			commonUtils.logDebug("AppReceiver.java", "start service " + isServiceRunning(context));
			if (AppService.sipSdk != null) {
				AppService.sipSdk.unRegisterServer();
				AppService.sipSdk.DeleteCallManager();
				AppService.sipSdk = null;
			}

			if (!isServiceRunning(context)) {
				Intent intentService = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						intentService = new Intent(context, AppService.class);
						intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(intentService);
					}
			} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Intent intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						context.stopService(new Intent(context, AppService.class));
						Intent serviceIntent = new Intent(context, AppService.class);
						serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(serviceIntent);
					}

			}
		}

		// This check stands apart from the else-if chain above. Below O it starts AppService
		// without stopping it first, so a running instance only gets another start command.
		if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// Connectivity change
			commonUtils.logDebug("AppReceiver.java", "network changed");
			if (AppService.sipSdk != null) {
				AppService.sipSdk.unRegisterServer();
				AppService.sipSdk.DeleteCallManager();
				AppService.sipSdk = null;
			}

			if (!isServiceRunning(context)) {
				Intent intentService = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						intentService = new Intent(context, AppService.class);
						intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(intentService);
					}
			} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Intent intentService = new Intent(context, RestartService.class);
						context.startForegroundService(intentService);
					} else {
						Intent serviceIntent = new Intent(context, AppService.class);
						serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(serviceIntent);
					}
			}
		}
	}
	
	/**
	 * Looks for AppService by its fully qualified name among the running services ActivityManager
	 * reports. Renaming or moving that class means changing this string.
	 */
	private boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if ("com.dradavio.namu.service.AppService".equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
}
