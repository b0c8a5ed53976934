/*
 * Makes sure push-notification scheduling is set up for every broadcast it receives, logging the
 * action and intent and then calling PushNotificationTaskService.ensureScheduler.
 */
package com.alberio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushNotificationEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("PushNotification", "onReceive: action=" + intent.getAction());
		Log.i("PushNotification", "onReceive: intent=" + intent.toString());

		// Make sure the scheduler is set up
		PushNotificationTaskService.ensureScheduler(context);
	}
}
