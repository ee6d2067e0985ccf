/*
 * Keeps the camera refocusing in a loop while its current focus mode is one of FOCUS_MODES. Each
 * autofocus completion schedules an AutoFocusTask that sleeps two seconds and then calls
 * startAutoFocus again. If camera.autoFocus throws, the same delayed task is scheduled as a retry.
 * The fields stopped, focusing and task are shared under this object's monitor, and stop() ends
 * the loop.
 */
package app.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class AutoFocusManager implements Camera.AutoFocusCallback {
	public AutoFocusTask task;
	public boolean stopped;
	public static final ArrayList<String> FOCUS_MODES;
	static {
		FOCUS_MODES = new ArrayList<String>(2);
		FOCUS_MODES.add("auto");
		FOCUS_MODES.add("macro");
	}
	public boolean focusing;
	public final boolean autoFocusSupported;
	public final Camera camera;
	
	public AutoFocusManager(Camera c) {
		camera = c;
		String mFocusMode = c.getParameters().getFocusMode();
		// Decided once from the mode at construction, so a later mode change does not turn the
		// loop on or off.
		autoFocusSupported = FOCUS_MODES.contains(mFocusMode);
		startAutoFocus();
	}
	
	@TargetApi(11)
	public final synchronized void startAutoFocusTask() {
		if (!stopped && task == null) {
			AutoFocusTask nTask = new AutoFocusTask();
			try {
				nTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Recorded only when the executor accepted the task; on rejection task stays null,
				// so a later call can try again.
				task = nTask;
			} catch (RejectedExecutionException ree) {}
		}
	}
	public final synchronized void cancelTask() {
		if (task != null) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
			task = null;
		}
	}
	public final synchronized void startAutoFocus() {
		if (autoFocusSupported) {
			// Runs from the finished task's background thread, so clearing task here lets the next
			// completion schedule a new one.
			task = null;
			if (!stopped && !focusing) {
				try {
					camera.autoFocus(this);
					focusing = true;
				} catch (RuntimeException re) {
					startAutoFocusTask();
				}
			}
		}
	}
	
	public final synchronized void stop() {
		stopped = true;
		if (autoFocusSupported) {
			cancelTask();
			try {
				camera.cancelAutoFocus();
			} catch (RuntimeException re) {}
		}
	}
	
	@Override
	public final synchronized void onAutoFocus(boolean success, Camera camera) {
		focusing = false;
		startAutoFocusTask();
	}
	
	public final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
		@Override
		public final Object doInBackground(Object... voids) {
			try {
				// cancel(true) interrupts this sleep, and startAutoFocus still runs afterwards,
				// but by then stopped is true so nothing refocuses.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
			}
			startAutoFocus();
			return null;
		}
	}
}
