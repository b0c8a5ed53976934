/*
 * Checks that the push-notification alarm exists once and is restored after boot. The
 * application's onCreate has already scheduled it. The test removes it as a reboot would, sends
 * BOOT_COMPLETED twice, and expects exactly one alarm that starts PushNotificationTaskService.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	@Test
	public void bootSetsUpOneAlarmForTheTaskService() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// MainApplication.onCreate set it up at the first launch; a reboot loses it.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		PendingIntent operation = scheduled.get(0).operation;
		// Both the alarm and the PendingIntent are cancelled; with the PendingIntent still alive,
		// ensureScheduler's FLAG_NO_CREATE check would find it and skip setting a new alarm.
		alarmManager.cancel(operation);
		operation.cancel();
		assertEquals(0, alarms.getScheduledAlarms().size());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric delivers the broadcast only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Two boots leave one alarm, since the second finds the PendingIntent the first created
		// and returns early.
		assertEquals(1, alarms.getScheduledAlarms().size());
		Intent started = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals(PushNotificationTaskService.class.getName(), started.getComponent().getClassName());
	}
}
