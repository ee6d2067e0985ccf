/*
 * Owns the single Camera, opens it lazily and applies CameraConfiguration settings to it. It also
 * computes a centred scan rectangle in screen pixels and that rectangle scaled into preview-frame
 * pixels. Both rectangles are cached until closeDriver clears them or setManualFramingRect
 * replaces them. A manual size requested before the first openDriver is stored and applied once
 * the configuration knows the screen resolution.
 */
package app.camera;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
	public final CameraConfiguration configManager;
	public Camera camera;
	public Rect framingRect;
	public Rect framingRectInPreview;
	public boolean initialized;
	public final PreviewFrameHandler previewCallback;
	public int requestedHeight;
	public int requestedWidth;
	public boolean invertColors;
	public AutoFocusManager autoFocusManager;

	public CameraManager(Application application) {
		configManager = new CameraConfiguration(application);
		previewCallback = new PreviewFrameHandler(configManager);
	}

	public final synchronized void openDriver(SurfaceHolder holder) throws IOException {
		Camera theCamera = camera;
		if (theCamera == null) {
			theCamera = Camera.open();
			if (theCamera == null) {
				// Camera.open() returns null when the device has no back-facing camera.
				throw new IOException();
			}
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);
		// First open only: screen and camera resolutions must be known before a deferred manual
		// rectangle can be centred.
		if (!initialized) {
			initialized = true;
			configManager.initFromCameraParameters(theCamera);
			int width = requestedWidth;
			int height = requestedHeight;
			if (width > 0 && height > 0) {
				setManualFramingRect(width, height);
				requestedWidth = 0;
				requestedHeight = 0;
			}
		}
		Camera.Parameters parameters = theCamera.getParameters();
		// Snapshot of the working parameters, so a failed applyParameters can be rolled back and
		// retried with true as its first argument.
		String parametersFlattened = parameters == null ? null : parameters.flatten(); // Save these, temporarily
		try {
			configManager.applyParameters(false, theCamera);
		} catch (RuntimeException re) {
			// Reset:
			if (parametersFlattened != null) {
				parameters = theCamera.getParameters();
				parameters.unflatten(parametersFlattened);
				try {
					theCamera.setParameters(parameters);
					configManager.applyParameters(true, theCamera);
				} catch (RuntimeException re2) {
					// Well, darn. Give up
				}
			}
		}
	}

	public final synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			framingRect = null;
			framingRectInPreview = null;
		}
	}

	public final synchronized Rect getFramingRect() {
		if (framingRect == null) {
			if (camera == null) {
				return null;
			}
			Point screenResolution = configManager.screenResolution;
			if (screenResolution == null) {
				return null;
			}
			// 扫描框居中
			int width = screenResolution.x * 5 / 8;
			if (width < 240) {
				width = 240;
			} else if (width > 1200) {
				width = 1200;
			}
			int height = screenResolution.y * 5 / 8;
			if (height < 240) {
				height = 240;
			} else if (height > 675) {
				height = 675;
			}
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
			framingRect.toString();
		}
		return framingRect;
	}

	public final synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect framingRect = getFramingRect();
			if (framingRect == null) {
				return null;
			}
			Rect rect = new Rect(framingRect);
			CameraConfiguration cameraConfig = configManager;
			Point cameraResolution = cameraConfig.cameraResolution;
			Point screenResolution = cameraConfig.screenResolution;
			if (cameraResolution == null || screenResolution == null) {
				return null;
			}
			// Scales each edge by camera/screen resolution with integer truncation. For example,
			// left 202 with camera width 1920 and screen width 1080 gives 202*1920/1080=359.
			rect.left = rect.left * cameraResolution.x / screenResolution.x;
			rect.right = rect.right * cameraResolution.x / screenResolution.x;
			rect.top = rect.top * cameraResolution.y / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.y / screenResolution.y;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}

	/**
	 * Only an upper bound is applied (the screen size), and the rectangle is centred. Before
	 * initialization the size is only remembered.
	 */
	public final synchronized void setManualFramingRect(int width, int height) {
		if (initialized) {
			Point screenResolution = configManager.screenResolution;
			if (width > screenResolution.x) {
				width = screenResolution.x;
			}
			if (height > screenResolution.y) {
				height = screenResolution.y;
			}
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
			framingRect.toString();
			// Forces getFramingRectInPreview to rescale from the new rectangle.
			framingRectInPreview = null;
		} else {
			requestedWidth = width;
			requestedHeight = height;
		}
	}
}
