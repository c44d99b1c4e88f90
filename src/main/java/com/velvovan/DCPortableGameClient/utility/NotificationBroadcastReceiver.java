package com.velvovan.DCPortableGameClient.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a local notification scheduled by SysUtils.postLocalNotification when its alarm goes off.
 * It works from the Context it receives, since the game may not be running.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras fall back to id 0, count 0 and false flags; missing strings come through
		// as null.
		int notification_id = intent.getIntExtra("notification_id", 0);
		String content_title = intent.getStringExtra("content_title");
		String content_text = intent.getStringExtra("content_text");
		int event_count = intent.getIntExtra("event_count", 0);
		// Without "when", the time of receipt is used.
		long when = intent.getLongExtra("when", System.currentTimeMillis());
		String ticker_text = intent.getStringExtra("ticker_text");
		String userData = intent.getStringExtra("userData");
		boolean useVibrate = intent.getBooleanExtra("useVibrate", false);
		boolean useSound = intent.getBooleanExtra("useSound", false);
		// SysUtils stores the lights flag under "userLights".
		boolean useLights = intent.getBooleanExtra("userLights", false);

		// a tap opens the app's launch activity
		Intent notification_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SysUtils.postNotification(context, notification_intent, notification_id, content_title, content_text, when, ticker_text, userData, event_count, useVibrate, useSound, useLights);
	}
}
