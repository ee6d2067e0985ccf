package androidx.fragment.app;

import android.database.Cursor;
import android.util.Log;

import app.db.ApiClient;
import config.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own one-line helpers shared by many classes (kept under the package its callers use;
 * not part of the fragment library).
 */
public final class CommonHelpers {
	/** Status code of a payment transaction: 1 to 3 as they are, anything else 4. */
	public static int paymentStatusCode(int status) {
		return status >= 1 && status <= 3 ? status : 4;
	}

	/** Data URI of the mPOS integration intents. */
	public static String mposIntegrationUri(int version) {
		return "mpos://integration/" + version;
	}

	/** Current time divided by divisor: currentTimeDividedBy(1000L) is now in epoch seconds. */
	public static long currentTimeDividedBy(long divisor) {
		return System.currentTimeMillis() / divisor;
	}

	/** Appends the customers' name column and tail to sql and returns the text. */
	public static String appendCustomerNameColumn(Preferences settings, StringBuilder sql, String tail) {
		return sql.append(settings.getCustomerNameColumn()).append(tail).toString();
	}

	public static String concat(String a, String b) {
		return a + b;
	}

	public static String appendBoth(StringBuilder sb, String a, String b) {
		return sb.append(a).append(b).toString();
	}

	/** Puts key=value into o and returns the text of column of c, to chain copies of columns. */
	public static String putAndGetString(JSONObject o, String key, String value, Cursor c, String column) throws JSONException {
		o.put(key, value);
		return c.getString(c.getColumnIndex(column));
	}

	public static StringBuilder builderOf(String a, String b) {
		return new StringBuilder().append(a).append(b);
	}

	public static void logServiceBinder(Object o) {
		Log.d("PrintManager", "service binder: " + o);
	}

	public static void logSupportedSizes(Object o) {
		Log.d("CameraUtils", "supported: " + o);
	}

	/** True when the column's text is null or empty. */
	public static boolean isColumnEmpty(Cursor c, String column) {
		return ApiClient.isEmpty(c.getString(c.getColumnIndex(column)));
	}
}
