/*
 * Lets JavaScript start ForegroundService only while the app is out of view. While the app is in
 * front, scheduleService and launchApplication store the options. The host's pause and destroy
 * callbacks then start the service with those options, and resume stops it. Each start first stops
 * any running instance and emits foregroundServiceWillStop to JavaScript.
 */
package com.cydario.cydario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ForegroundServiceModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
	private static String TAG = ForegroundService.class.getName();

	private boolean isAppInForeground = false;
	/**
	 * Options held until the host pauses or is destroyed. Null means nothing is scheduled.
	 */
	private ReadableMap scheduledOptions = null;

	ForegroundServiceModule(ReactApplicationContext reactContext) {
		super(reactContext);

		reactContext.addLifecycleEventListener(this);
	}

	@Override
	public String getName() {
		return "ForegroundServiceModule";
	}

	private void startService(ReadableMap options) {
		// Stopping first means each start begins from a stopped service that carries only the new
		// extras.
		stopService();

		Intent service = new Intent(getReactApplicationContext(), ForegroundService.class);
		service.putExtras(Arguments.toBundle(options));
		getReactApplicationContext().startService(service);
	}

	private void stopService() {
		getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
			.emit("foregroundServiceWillStop", Arguments.createMap());
		Intent service = new Intent(getReactApplicationContext(), ForegroundService.class);
		getReactApplicationContext().stopService(service);
	}

	@ReactMethod
	public void scheduleService(ReadableMap options) {
		if (isAppInForeground) {
			scheduledOptions = options;
		}
		else {
			startService(options);
		}
	}

	@ReactMethod
	public void cancelService() {
		scheduledOptions = null;
	}

	@ReactMethod
	public void launchApplication(ReadableMap options) {
		// The options are stored whether or not an activity gets started, so the next pause or
		// destroy runs them.
		scheduledOptions = options;
		Activity activity = getCurrentActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Intent intent = new Intent(getReactApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getReactApplicationContext().startActivity(intent);
		}
	}


	/** LifecycleEventListener */
	@Override
	public void onHostResume() {
		isAppInForeground = true;
		stopService();
	}
	@Override
	public void onHostPause() {
		PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
		// When the screen is off, a pause changes nothing: the app stays marked as in the
		// foreground and no service starts.
		boolean isScreenOn = false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			isScreenOn = pm.isInteractive();
		}
		else {
			isScreenOn = pm.isScreenOn();
		}
		if (isScreenOn) {
			isAppInForeground = false;

			if (scheduledOptions != null) {
				startService(scheduledOptions);
			}
		}
	}
	@Override
	public void onHostDestroy() {
		isAppInForeground = false;

		// Scheduled options are not cleared after starting, so a later pause or destroy starts the
		// service again.
		if (scheduledOptions != null) {
			startService(scheduledOptions);
		}
	}
}
