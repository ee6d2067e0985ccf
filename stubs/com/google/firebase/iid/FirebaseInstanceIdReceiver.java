/*
 * Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceIdReceiver: receives the
 * messaging broadcasts (a message, or a notification open/dismiss wrapped in "wrapped_intent"),
 * queues the intent in the messaging service's pending-intent queue and starts the app's service
 * for com.google.firebase.MESSAGING_EVENT.
 */
package com.google.firebase.iid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dispatch.PendingIntentQueue;

public class FirebaseInstanceIdReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent wrapped = intent.getParcelableExtra("wrapped_intent");
		PendingIntentQueue.getInstance().queue.add(wrapped != null ? wrapped : intent);
		context.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()));
	}
}
