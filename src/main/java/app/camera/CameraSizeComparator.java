package app.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders sizes by pixel count, largest first, so sorting puts the highest resolution at index 0.
 */
public final class CameraSizeComparator implements Comparator<Camera.Size> {
	@Override
	public final int compare(Camera.Size a, Camera.Size b) {
		int aPixels = a.height * a.width;
		int bPixels = b.height * b.width;
		if(bPixels < aPixels) return -1;
		if(bPixels > aPixels) return 1;
		return 0;
	}
}
