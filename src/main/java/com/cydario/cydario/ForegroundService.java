/*
 * Runs the JavaScript headless task named ForegroundService, passing it the start intent's extras.
 * When the start is to be redelivered, it also moves the service to the foreground with a quiet,
 * ongoing notification whose title and text come from the same extras. On destroy it sends
 * JavaScript a foregroundServiceDidStop event and removes the notification.
 */
package com.cydario.cydario;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class ForegroundService extends HeadlessJsTaskService {
	@Override
	protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A timeout of 0 lets the task run with no time limit, and true lets it run while the
			// app is in the foreground.
			return new HeadlessJsTaskConfig("ForegroundService", Arguments.fromBundle(extras), 0, true);
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		// The notification is posted only when the base class asks for redelivery. Any other
		// result returns without going to the foreground.
		if (result == Service.START_REDELIVER_INTENT) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
			);

			// From Android 8 a notification needs a channel; the lowest importance keeps it quiet.
			NotificationChannel channel = new NotificationChannel("ForegroundService", "Cydario", NotificationManager.IMPORTANCE_MIN);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
			Notification notification = new Notification.Builder(this, channel.getId())
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("text"))
				.setSmallIcon(R.mipmap.ic_notification)
				.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_MIN)
			.build();
			// 1034 is this notification's id. The stopForeground call in onDestroy removes it
			// again.
			startForeground(1034, notification);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ReactContext context = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
		if (context != null) {
			context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit("foregroundServiceDidStop", Arguments.createMap());
		}
		stopForeground(true);
	}
}
