/*
 * Runs the JS task PushNotificationTask in the background, without a UI. ensureScheduler, called
 * from MainApplication.onCreate, registers an inexact alarm that starts this service about every
 * fifteen minutes. getTaskConfig then hands the task an empty argument map.
 */
package com.alberio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class PushNotificationTaskService extends HeadlessJsTaskService {
	private static final String TASK_NAME = "PushNotificationTask";
	/**
	 * Milliseconds the headless JS task may run before it is stopped.
	 */
	private static final long TASK_TIMEOUT = 60000;

	/**
	 * Sets up the periodic start of this service, once: an alarm that is already set is kept.
	 */
	public static void ensureScheduler(Context context) {
		Intent intent = new Intent(context, PushNotificationTaskService.class);
		// FLAG_NO_CREATE returns an existing matching PendingIntent instead of making one; the
		// same context, request code 0 and intent are used below, so a non-null answer means setup
		// already ran and its PendingIntent was never cancelled.
		if(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
			return;
		}

		Log.i("PushNotification", "Setting up the scheduler");
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device; the first run comes
		// fifteen minutes after setup, then roughly every fifteen minutes, since the system may
		// batch inexact alarms.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}

	@Override
	protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
		// The last argument, true, lets the task run while the app is in the foreground as well.
		return new HeadlessJsTaskConfig(TASK_NAME, Arguments.createMap(), TASK_TIMEOUT, true);
	}
}
