/*
 * Daily reminder. scheduleNotification sets a repeating RTC_WAKEUP alarm at
 * Global.notificationHour() that broadcasts to this receiver. onReceive then refreshes AppData and
 * posts a notification whose tap opens LandingActivity. The alarm's PendingIntent uses request
 * code 0 with FLAG_UPDATE_CURRENT, so scheduling again replaces the earlier alarm instead of
 * adding another.
 */
package com.velneza.freeappmagic.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import com.velneza.common.appdata.AppData;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;
import com.velneza.freeappmagic.activities.landing.LandingActivity;

import java.util.Calendar;

public class LocalNotification extends BroadcastReceiver {

	public static final String ACTION_NAME = "LOCALNOTIFICATION_ACTION";
	private IntentFilter intentFilter;

	public String TAG() {
		return "LocalNotification";
	}

	public LocalNotification() {
		super();
		intentFilter = new IntentFilter(ACTION_NAME);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppData.update();

		Utils.DLog.i(TAG(), "&&&LOCAL NOTIFICATION RECEIVED!!!");

		Intent launchSelfIntent = new Intent(context, LandingActivity.class);

		Notification myNotification = new Notification();

		// Tapping the notification launches LandingActivity through this PendingIntent, which uses
		// request code 0 and no flags.
		myNotification.contentIntent = PendingIntent.getActivity(context, 0,
				launchSelfIntent, 0);

		myNotification.defaults = Notification.DEFAULT_ALL;

		myNotification.tickerText = context
				.getString(R.string.LOCAL_REMINDER_MESSAGE_ANDROID);
		myNotification.icon = R.drawable.icon;
		myNotification.when = System.currentTimeMillis();

		// Builds the legacy Notification fields by hand, with a custom RemoteViews layout holding
		// the app icon and the same reminder text as the ticker.
		myNotification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.contentview);
		myNotification.contentView.setImageViewResource(
				R.id.contentview_image, R.drawable.icon);
		myNotification.contentView.setTextViewText(R.id.contentview_text,
				context.getString(R.string.LOCAL_REMINDER_MESSAGE_ANDROID));

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification is posted under id 0, so each new reminder replaces any earlier one
		// still showing.
		nm.notify(0, myNotification);

	}

	public static void scheduleNotification(Context context) {

		Utils.DLog.i("LocalNotification",
				"&&&Scheduling Notification for " + Global.notificationHour());

		// Time
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Global.notificationHour());
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// Intent
		Intent intent = new Intent(context, LocalNotification.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// AlarmManager
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Set calendar time to tomorrow if passed
		long calTime = calendar.getTimeInMillis();
		// If the chosen hour has already passed today, the first alarm moves one day ahead. For
		// example, at 15:10 with hour 9, today's 09:00:00 is past, so the first alarm fires
		// tomorrow at 09:00.
		if (calTime < System.currentTimeMillis()) {
			calTime += AlarmManager.INTERVAL_DAY;
		}

		am.setRepeating(AlarmManager.RTC_WAKEUP, calTime,
				AlarmManager.INTERVAL_DAY, pending);

		Utils.DLog.i("LocalNotification", "&&&Alarm set!");
	}
}
