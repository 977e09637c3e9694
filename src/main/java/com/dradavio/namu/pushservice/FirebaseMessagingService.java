/*
 * Handles incoming Firebase messages by the command word they carry. "startcall" restarts
 * AppService and posts an incoming-call notification. "endcall" waits, asks the server for the
 * call's outcome on a RequestThread and shows the reply through a main-thread handler. "regi"
 * tears down the shared sipSdk object and broadcasts stop and start. Any other text is shown as a
 * push notification while the stored badge count grows. The sipSdk object and the service intent
 * are static fields of AppService, and AppReceiver resets the same fields.
 */
package com.dradavio.namu.pushservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dradavio.namu.Intro;
import com.dradavio.namu.R;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.BadgePrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * onMessageReceived runs on a background thread, which is why the endcall path can block and why
 * RequestThread hands its result to a main-looper handler.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

	private String lastBody;

	/**
	 * Holds the AppService intent being stopped or started in the startcall path. During the stop
	 * step it mirrors AppService.serviceIntent.
	 */
	private Intent serviceIntent;
	
	CommonUtils commonUtils = new CommonUtils();
	/**
	 * Used by RequestThread to put the account number into the server request.
	 */
	AccountPrefs accountPrefs = new AccountPrefs();
	
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("FirebaseMsgService", ":::- From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d("FirebaseMsgService", ":::- Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("FirebaseMsgService", ":::- Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

        String data = null;

        if (lastBody != null) lastBody = remoteMessage.getNotification().getBody();
        // A data payload's "msg" key wins over a notification payload. With neither, data is "",
        // which falls through to the push branch.
        if (remoteMessage.getData().get("msg") != null) {
            data = remoteMessage.getData().get("msg");
        } else if(remoteMessage.getNotification() != null) {
            data = remoteMessage.getNotification().getBody();
        } else {
            data = "";
        }

		commonUtils.logDebug("FirebaseMessagingService.java", "data = " + data);

        // Comparisons ignore case, so "StartCall" or "ENDCALL" pick the same branches. Any other
        // text, including "", is treated as a push.
        if(data.equalsIgnoreCase("startcall")) {
            VarcallPrefs varcallPrefs = new VarcallPrefs();
            // With no call in progress, the running AppService is stopped and a fresh one started.
            // During a call the same restart happens, but only after a restart broadcast.
            if(!varcallPrefs.isCalling(this)) {

                // stop service
                if(AppService.serviceIntent != null) {
                    serviceIntent = AppService.serviceIntent;
                    Log.d("FBM.java", ":::- )))))(((((((((((((((((((((((((()()()()()()()()");
                    stopService(serviceIntent);
                    serviceIntent = null;
                    AppService.serviceIntent = null;
                }
                Log.d("FBM.java", ":::- !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                // start service
                if(AppService.serviceIntent == null) {
                    Log.d("FBM.java", ":::- @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                    serviceIntent = new Intent(this, AppService.class);
                    Log.d("FBM.java",":::- ###################################################################################");
                    // A plain startService is used here, unlike sendTokenToService, which switches
                    // to startForegroundService on O and later.
                    startService(serviceIntent);
                    Log.d("FBM.java",":::- $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                } else {
                    AppService.serviceIntent = null;
                    serviceIntent = new Intent(this, AppService.class);
                    startService(serviceIntent);
                    Log.d("Main.java",":::- &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
                    serviceIntent = AppService.serviceIntent;
                }

            } else {

                // Sends the app's restart action as a broadcast before this code restarts the
                // service itself.
                sendBroadcast(new Intent("com.dradavio.namu.restartservice"));

                // stop service
                if(AppService.serviceIntent != null) {
                    serviceIntent = AppService.serviceIntent;
                    Log.d("FBM.java",":::- )999999999999999999999999999999");
                    stopService(serviceIntent);
                    // Unlike the path above, AppService.serviceIntent is left set here. When it
                    // was set, the else branch below clears it and starts the service.
                    serviceIntent = null;
                }

                // start service
                Log.d("FBM.java",":::- 888888888888888888888888888888888888888888888888888888888");
                if(AppService.serviceIntent == null) {
                    Log.d("FBM.java",":::- 7777777777777777777777777777777777777777777777777777777777");
                    serviceIntent = new Intent(this, AppService.class);
                    Log.d("FBM.java",":::- 666666666666666666666666666666666666666666666666666666666666666666666666666666666");
                    startService(serviceIntent);
                    Log.d("FBM.java",":::- 55555555555555555555555555555555555555555555555555555555555555");
                } else {
                    AppService.serviceIntent = null;
                    serviceIntent = new Intent(this, AppService.class);
                    startService(serviceIntent);
                    serviceIntent = AppService.serviceIntent;
                }

                varcallPrefs.getSessionId(this);
            }


            Intent intent = new Intent(getApplicationContext(), Intro.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent slot for every
            // incoming-call notification, updating it instead of making a new one.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(getApplicationContext(), 0, new Intent(
                                    getApplicationContext(), Intro.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // Title, text and ticker all show the ci_incoming string, with the default
            // notification sound. Auto-cancel removes the notice when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext())
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getString(R.string.ci_incoming))
                    .setContentText(getString(R.string.ci_incoming))
                    .setTicker(getString(R.string.ci_incoming))
                    .setAutoCancel(true).setContentIntent(pendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification id 0 is shared with the call-end and missed-call notices posted by
            // handler, so each one replaces the previous.
            notificationManager.notify(0, builder.build());

        } else if(data.equalsIgnoreCase("endcall")) {
			// Blocks the message thread for 10 000 ms before the server query is started.
			SystemClock.sleep(10000);
			// The server query runs on its own thread, and its result comes back through handler
			// on the main looper.
			Thread thread = new RequestThread();
			thread.start();

			commonUtils.logDebug("FirebaseMessagingService.Java", data);
        } else if(data.equalsIgnoreCase("regi")) {
			// stop server
			if(AppService.sipSdk != null) {
				AppService.sipSdk.unRegisterServer();
				AppService.sipSdk.DeleteCallManager();
				AppService.sipSdk = null;
			}

			// Stop is broadcast before start. AppReceiver checks for these action strings, and on
			// start it tears down any SDK again before restarting the service.
			sendBroadcast(new Intent("com.dradavio.namu.stopservice"));

			// start server
			sendBroadcast(new Intent("com.dradavio.namu.startservice"));

		} else {
			// push
			int badgeCount = 1;
			// With a data payload, "badge" holds the count to add. A missing or non-numeric value
			// adds 1.
			if(remoteMessage.getData().size() > 0) {
				try {
					badgeCount = Integer.parseInt(remoteMessage.getData().get("badge"));
				} catch (NumberFormatException e) {
				}
			}

			// The badge count is stored as a string. An empty value is first replaced by "0" so
			// that the parse below gets a number.
			BadgePrefs badgePrefs = new BadgePrefs();
			String currCnt = badgePrefs.getBadge(getApplicationContext());
			if(currCnt.equalsIgnoreCase("")) {
				badgePrefs.setBadge(getApplicationContext(), "0");
				currCnt = badgePrefs.getBadge(getApplicationContext());
			}
			int intCurrCnt = Integer.parseInt(currCnt);

			// Example: a stored "3" plus a payload badge of "2" gives 5, which is saved and then
			// sent to the launcher.
			int newCnt = intCurrCnt + badgeCount;
			commonUtils.logDebug("FirebaseMessageingService.java", Integer.toString(newCnt));
			String saveCnt = Integer.toString(newCnt);

			// save badge
			badgePrefs.setBadge(getApplicationContext(), saveCnt);
			updateBadge(getApplicationContext(), newCnt);

			try {
				// Percent escapes are decoded and "+" turns into a space. A text with a bare "%"
				// can't be decoded and is shown as it came.
				data = URLDecoder.decode(data, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(getApplicationContext(), Intro.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The request code is the new count, so the one-shot PendingIntent differs from the
			// previous push's whenever the count has changed.
			PendingIntent pendingIntent = PendingIntent
					.getActivity(getApplicationContext(), newCnt, new Intent(
									getApplicationContext(), Intro.class),
							PendingIntent.FLAG_ONE_SHOT);

			// badgeCount is reused here to pick the notification id. Counts of 9 and up give id 2,
			// and counts 0 to 8 give count + 3, ids 3 to 11, keeping clear of id 0 used by call
			// notices. For example, newCnt 4 gives id 7.
			if (newCnt >= 9) {
				badgeCount = 0;
			} else {
				badgeCount = newCnt + 1;
			}

			// The title is the app name and the text is the decoded message. Auto-cancel drops the
			// notice when it is tapped.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getApplicationContext())
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(data)
					.setTicker(data).setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(badgeCount + 2, builder.build());

		}

    }

	/**
	 * Broadcasts the count to the home launcher along with this package's name and its launcher
	 * activity class. When getLauncherClassName finds no such activity, the method logs and sends
	 * nothing.
	 */
	public static void updateBadge(Context context, int badgeCount) {

		String className = getLauncherClassName(context);
		if (className == null) {
			Log.e("classname", "null");
			return;
		}

		// 기본 런처의 BADGER_ACTION을 브로드캐스트합니다.
		Intent intent = new Intent(
				"android.intent.action.BADGE_COUNT_UPDATE");

		// 업데이트를 원하는 뱃지 카운트를 입력합니다.
		intent.putExtra("badge_count", badgeCount);

		// 패키지 명을 입력합니다.
		intent.putExtra("badge_count_package_name", context.getPackageName());

		// 런처 명을 입력합니다.
		intent.putExtra("badge_count_class_name", className);

		// 인텐트 전달
		context.sendBroadcast(intent);
	}

	/**
	 * Asks the package manager for every MAIN/LAUNCHER activity on the device. It returns the
	 * class name of the first one whose package equals this app's, ignoring case, and null when
	 * there is none.
	 */
	public static String getLauncherClassName(Context context) {

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				String className = resolveInfo.activityInfo.name;
				return className;
			}
		}
		return null;
	}

    /**
     * Non-static so it can use the service's commonUtils, accountPrefs and handler.
     */
    public class RequestThread extends Thread {

    	@Override
    	public void run() {
    		// The request is the VoIP base URL with "req=51&accountno=" and the account number
    		// appended directly. The base URL must therefore already end with "?" or "&".
    		String cmd = commonUtils.buildVoipUrl(getApplicationContext())+"req=51&"+
    				"accountno="+accountPrefs.getAccountNo(getApplicationContext());
    		
			String result = commonUtils.fetchUrl(cmd);
    		
    		// The raw server reply travels in msg.obj to handler, so the notification is built on
    		// the main thread.
    		Message msg = new Message();
    		msg.obj = result;
    		
    		handler.sendMessage(msg);
    	}
    }
     
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread no matter which thread sent
     * the message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            String body = (String) msg.obj;
            commonUtils.logDebug("GcmIntentService.java", body);
            // A reply containing "FAIL:001" posts the ct_end text, and any other reply posts the
            // ct_missed text. Both use id 0 and so replace the incoming-call notification.
            if(body.contains("FAIL:001")) {
            	Intent intent = new Intent(getApplicationContext(), Intro.class);    
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(getApplicationContext(), 0, new Intent(
                                        getApplicationContext(), Intro.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                                
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        getApplicationContext())
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(getString(R.string.ct_end))
                        .setContentText(getString(R.string.ct_end))
                        .setTicker(getString(R.string.ct_end))
                        .setAutoCancel(true).setContentIntent(pendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                
                notificationManager.notify(0, builder.build());
                                
            } else {	            
                Intent intent = new Intent(getApplicationContext(), Intro.class);    
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(getApplicationContext(), 0, new Intent(
                                        getApplicationContext(), Intro.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                                
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        getApplicationContext())
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(getString(R.string.ct_missed))
                        .setContentText(getString(R.string.ct_missed))
                        .setTicker(getString(R.string.ct_missed))
                        .setAutoCancel(true).setContentIntent(pendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                
                notificationManager.notify(0, builder.build());
            }
        }
    };  
    
}
