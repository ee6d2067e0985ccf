/*
 * Stand-in for firebase-messaging's queue of intents waiting for the messaging service (renamed
 * dispatch.PendingIntentQueue in the app's copy of FirebaseMessagingService): the receiver adds
 * an intent, the service's b(Intent) takes the head.
 */
package dispatch;

import android.content.Intent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PendingIntentQueue {
	private static PendingIntentQueue instance;

	public final Queue<Intent> queue = new ConcurrentLinkedQueue<Intent>();

	public static synchronized PendingIntentQueue getInstance() {
		if (instance == null)
			instance = new PendingIntentQueue();
		return instance;
	}
}
