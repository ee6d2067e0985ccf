/*
 * Stand-in for firebase-iid's com.google.firebase.iid.InstanceIdResult: the token that
 * FirebaseInstanceId.getInstanceId() completes with.
 */
package com.google.firebase.iid;

public final class InstanceIdResult {
	private final String token;

	public InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
