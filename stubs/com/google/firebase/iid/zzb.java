/*
 * Stand-in for firebase-iid's com.google.firebase.iid.zzb, the Service base of the app's copy of
 * FirebaseMessagingService (firebase-iid 21 has no such class and needs Google Play services).
 * Each start command takes the intent to handle from b(Intent); c(Intent) may handle it on the
 * calling thread, otherwise d(Intent) runs on one background thread and the start id is stopped
 * when it returns.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class zzb extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public Intent b(Intent intent) {
		return intent;
	}

	public boolean c(Intent intent) {
		return false;
	}

	public abstract void d(Intent intent);

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, final int startId) {
		final Intent work = b(intent);
		if (work == null) {
			stopSelfResult(startId);
			return START_NOT_STICKY;
		}
		if (c(work)) {
			stopSelfResult(startId);
			return START_NOT_STICKY;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					d(work);
				} finally {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							stopSelfResult(startId);
						}
					});
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
}
