/*
 * Each start command puts the service in the foreground with a notification that opens Main, then
 * starts AppService. START_NOT_STICKY keeps the system from recreating it after it is killed.
 * onBind returns null, so it can only be started, not bound.
 */
package com.dradavio.namu.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dradavio.namu.Main;
import com.dradavio.namu.R;

public class RestartService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** The foreground notification, also shown by AppService when it is started for a push token. */
    @SuppressWarnings("deprecation")
    static Notification foregroundNotification(Service service) {
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "default");
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(null);
		builder.setContentText(null);
		builder.setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, Main.class), 0));
		
		NotificationManager notificationManager = (NotificationManager)service.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("default", "기본 채널", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = foregroundNotification(this);
		// Notification id 9 ties this foreground state to the notification built above.
		startForeground(9, notification);

    	Intent i = new Intent(this, AppService.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startService(i);

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
