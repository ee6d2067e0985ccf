package alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Wake-up alarms that also fire in doze: exact where the app may set exact alarms, inexact
 * otherwise.
 */
public final class AlarmHelper {

	@SuppressLint("NewApi")
	public static void setExact(AlarmManager alarmManager, long triggerAt, PendingIntent operation) {
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
	}

	@SuppressLint("NewApi")
	public static void setAlarm(AlarmManager alarmManager, long triggerAt, PendingIntent operation) {
		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
	}
}
