/*
 * Picks the first goal, in the caller's order of preference, that the supported list contains, or
 * returns null when none matches or the list is null.
 */
package app.camera;

import androidx.fragment.app.CommonHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class CameraUtils {
	
	public static final int DEFAULT_VALUE = 0;

	static {
		Pattern.compile(";");
	}

	public static String chooseSupported(List<String> supported, String... goals) {
		Arrays.toString(goals);
		CommonHelpers.logSupportedSizes(supported);
		if (supported != null) {
			for (String goal : goals) {
				if (supported.contains(goal)) {
					return goal;
				}
			}
		}
		return null;
	}

}
