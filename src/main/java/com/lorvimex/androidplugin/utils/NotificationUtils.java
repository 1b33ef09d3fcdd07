package com.lorvimex.androidplugin.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Builds the pedometer service's foreground notification on its own channel, which the
 * constructor creates; it needs Android O, and PedometerService uses it only from O on.
 */
public class NotificationUtils extends ContextWrapper
{
	public static final String ANDROID_CHANNEL_ID = "com.lorvimex.androidsensor.pedometer";
	public static final String ANDROID_CHANNEL_NAME = "Pedometer";

	public NotificationUtils(Context base)
	{
		super(base);

		NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
	}

	public Notification.Builder getAndroidChannelNotification(String title, String body)
	{
		return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(body)
				.setSmallIcon(android.R.drawable.stat_notify_more)
				.setOngoing(true);
	}
}
