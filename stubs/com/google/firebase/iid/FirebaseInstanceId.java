/*
 * Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceId (the served one needs a
 * FirebaseApp and Google's servers): getInstance(), getInstanceId() as a completed play-services
 * Task holding this install's token, and deleteInstanceId(), after which a new token is made.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public synchronized Task<InstanceIdResult> getInstanceId() {
		if (token == null)
			token = UUID.randomUUID().toString();
		return Tasks.forResult(new InstanceIdResult(token));
	}

	public synchronized void deleteInstanceId() throws IOException {
		token = null;
	}
}
