package com.velvovan.DCPortableGameClient.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Posts a local notification scheduled by SysUtils.postLocalNotification when its alarm goes off.
 * It works from the Context it receives, since the game may not be running.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int notification_id = intent.getIntExtra("notification_id", 0);
		String content_title = intent.getStringExtra("content_title");
		String content_text = intent.getStringExtra("content_text");
		int event_count = intent.getIntExtra("event_count", 0);
		long when = intent.getLongExtra("when", System.currentTimeMillis());
		String ticker_text = intent.getStringExtra("ticker_text");
		String userData = intent.getStringExtra("userData");
		boolean useVibrate = intent.getBooleanExtra("useVibrate", false);
		boolean useSound = intent.getBooleanExtra("useSound", false);
		// SysUtils stores the lights flag under "userLights".
		boolean useLights = intent.getBooleanExtra("userLights", false);

		NotificationManager notification_mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// a tap opens the app's launch activity
		Intent notification_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setContentTitle(content_title);
		builder.setContentText(content_text);
		builder.setSmallIcon(icon);
		builder.setWhen(when);
		if(ticker_text!=null && ticker_text.length()>0)
			builder.setTicker(ticker_text);

		// set the user data so the app can parse it once it is opened
		if(userData!=null && userData.length()>0) {
			notification_intent.putExtra("NotifyUserData", userData);
		}

		if(event_count!=0)
			builder.setNumber(event_count);

		int settings = 0;
		if(useVibrate) { settings = settings | Notification.DEFAULT_VIBRATE; }
		if(useSound) { settings = settings | Notification.DEFAULT_SOUND; }
		if(useLights) { settings = settings | Notification.DEFAULT_LIGHTS; }

		if(settings!=0) {
			builder.setDefaults(settings);
		}

		PendingIntent content_intent = PendingIntent.getActivity(context, 0, notification_intent, 0);
		builder.setContentIntent(content_intent);

		Notification notification = builder.getNotification();
		notification_mgr.notify(notification_id, notification);
	}
}
