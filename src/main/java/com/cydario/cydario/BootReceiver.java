/*
 * Relaunches MainActivity with a forceReload extra when the device finishes booting, reboots, or
 * this app's package is replaced. All three broadcasts take the same path.
 */
package com.cydario.cydario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ||
			action.equalsIgnoreCase(Intent.ACTION_REBOOT)) {
			doStartOnBoot(context, intent);
		}
		else if (action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			doStartOnBoot(context, intent);
		}
	}

	private void doStartOnBoot(Context context, Intent intent) {
		Intent restartIntent = new Intent(context, MainActivity.class);
		restartIntent.putExtra("forceReload", true);
		// A receiver's Context has no task of its own, so the activity must be started in a new
		// task.
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(restartIntent);
	}
}
