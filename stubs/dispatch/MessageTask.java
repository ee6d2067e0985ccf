/*
 * Stand-in for firebase-messaging's task that reports a received message id back to Google Play
 * services (renamed dispatch.MessageTask in the app's copy of FirebaseMessagingService).
 */
package dispatch;

import android.os.Bundle;

public final class MessageTask {
	public final int id;
	public final Bundle data;
	public final int what;

	public MessageTask(int id, Bundle data, int what) {
		this.id = id;
		this.data = data;
		this.what = what;
	}
}
