package alarm;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Starts TrackingService from API 26 on, where a service started in the background must be a
 * foreground service.
 */
public final class AlarmPendingIntentHelper {

	/**
	 * Request code 2, as the plain service PendingIntent it replaces, so either one cancels the
	 * alarm.
	 */
	@SuppressLint("NewApi")
	public static PendingIntent createPendingIntent(Context context, Intent intent, int flags) {
		return PendingIntent.getForegroundService(context, 2, intent, flags);
	}

	@SuppressLint("NewApi")
	public static void startForegroundService(Context context, Intent intent) {
		context.startForegroundService(intent);
	}
}
