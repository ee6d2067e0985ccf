/*
 * Stand-in for firebase-messaging's notification analytics logger (renamed
 * events.NotificationEvents in the app's copy of FirebaseMessagingService). There is no analytics
 * service here: the event is written to the log.
 */
package events;

import android.content.Intent;
import android.util.Log;

public final class NotificationEvents {
	public static void log(Intent intent, String event) {
		Log.d("FirebaseMessaging", event + " " + intent.getStringExtra("google.c.a.c_id"));
	}
}
