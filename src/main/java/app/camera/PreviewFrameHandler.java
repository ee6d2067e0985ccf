/*
 * Hands one camera preview frame at a time to a Handler as a message carrying previewMessage, the
 * camera resolution as arg1/arg2, and the raw bytes. Frames arriving with no handler set, or
 * before the resolution is known, are dropped.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public final class PreviewFrameHandler implements Camera.PreviewCallback {
	public Handler previewHandler;
	public int previewMessage;
	public final CameraConfiguration configManager;

	public PreviewFrameHandler(CameraConfiguration configManager) {
		this.configManager = configManager;
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = configManager.cameraResolution;
		Handler thePreviewHandler = previewHandler;
		if (cameraResolution != null && thePreviewHandler != null) {
			Message message = thePreviewHandler.obtainMessage(previewMessage,
					cameraResolution.x, cameraResolution.y, data);
			message.sendToTarget();
			// One-shot delivery: a handler must be set again before the next frame is forwarded.
			previewHandler = null;
		}
	}
}
