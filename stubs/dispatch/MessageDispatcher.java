/*
 * Stand-in for firebase-messaging's client that sends MessageTasks to Google Play services
 * (renamed dispatch.MessageDispatcher in the app's copy of FirebaseMessagingService). There is no
 * Play services here, so each task completes at once; getSenderId() numbers the tasks.
 */
package dispatch;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class MessageDispatcher {
	private static MessageDispatcher instance;

	private int nextId = 1;

	public static synchronized MessageDispatcher getInstance(Context context) {
		if (instance == null)
			instance = new MessageDispatcher();
		return instance;
	}

	public synchronized int getSenderId() {
		return nextId++;
	}

	public Task<Void> enqueue(MessageTask task) {
		return Tasks.forResult(null);
	}
}
