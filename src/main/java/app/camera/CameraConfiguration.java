package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the screen and camera resolutions and applies the preview settings of the scan camera.
 */
public final class CameraConfiguration {
	/** Preview sizes below this many pixels are too small to decode from. */
	private static final int MIN_PREVIEW_PIXELS = 480 * 320;

	public final Context context;
	public Point screenResolution;
	public Point cameraResolution;

	public CameraConfiguration(Context context) {
		this.context = context;
	}

	public final void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenResolution = size;
		cameraResolution = findBestPreviewSize(parameters, screenResolution);
	}

	/**
	 * The largest supported preview size whose shape is closest to the screen's (both taken in
	 * landscape); the camera's current preview size when it reports none.
	 */
	public static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
		Camera.Size current = parameters.getPreviewSize();
		List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
		if (supported == null || supported.isEmpty())
			return new Point(current.width, current.height);
		ArrayList<Camera.Size> sizes = new ArrayList<Camera.Size>(supported);
		Collections.sort(sizes, new CameraSizeComparator());
		double screenRatio = (double) Math.max(screen.x, screen.y) / Math.min(screen.x, screen.y);
		Camera.Size best = null;
		double bestDistortion = Double.MAX_VALUE;
		for (Camera.Size s : sizes) {
			if (s.width * s.height < MIN_PREVIEW_PIXELS)
				continue;
			double ratio = (double) Math.max(s.width, s.height) / Math.min(s.width, s.height);
			double distortion = Math.abs(ratio - screenRatio);
			if (distortion < bestDistortion) {
				best = s;
				bestDistortion = distortion;
			}
		}
		if (best == null)
			best = current;
		return new Point(best.width, best.height);
	}

	/**
	 * In safe mode only the preview size is set, leaving out the optional focus setting.
	 */
	public final void applyParameters(boolean safeMode, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null)
			return;
		if (!safeMode) {
			String focusMode = CameraUtils.chooseSupported(parameters.getSupportedFocusModes(),
					Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
			if (focusMode != null)
				parameters.setFocusMode(focusMode);
		}
		if (cameraResolution != null)
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
	}
}
