/*
 * Stand-in for firebase-messaging's com.google.firebase.messaging.RemoteMessage: a received message
 * made from the intent extras, with getData() giving its string entries minus the keys the
 * messaging service reserves (google.*, gcm.*, from, message_type, collapse_key).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Bundle bundle;
	private Map<String, String> data;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		if (data == null) {
			data = new HashMap<String, String>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
						&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
					data.put(key, (String) value);
			}
		}
		return data;
	}
}
