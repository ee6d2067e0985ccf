/*
 * Stand-in for firebase-messaging's display-notification helper (renamed push.NotificationHelper
 * in the app's copy of FirebaseMessagingService): payload values by key (gcm.n.* or its
 * gcm.notification.* form), localized strings from *_loc_key/*_loc_args, resource checks, the
 * app's meta-data, request codes for PendingIntents and the reflected channel methods it caches.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.IllegalFormatException;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationHelper {
	public static NotificationHelper instance;

	public final Context context;
	public final AtomicInteger requestCodes = new AtomicInteger((int) System.currentTimeMillis());
	public Method getChannelMethod;
	public Method setChannelMethod;

	public NotificationHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static String getValue(Bundle bundle, String key) {
		String value = bundle.getString(key);
		if (value == null && key.startsWith("gcm.n."))
			value = bundle.getString("gcm.notification." + key.substring(6));
		return value;
	}

	public String getLocalizedString(Bundle bundle, String key) {
		String value = getValue(bundle, key);
		if (!TextUtils.isEmpty(value))
			return value;
		String locKey = getValue(bundle, key + "_loc_key");
		if (TextUtils.isEmpty(locKey))
			return null;
		Resources resources = context.getResources();
		int id = resources.getIdentifier(locKey, "string", context.getPackageName());
		if (id == 0)
			return null;
		String locArgs = getValue(bundle, key + "_loc_args");
		if (TextUtils.isEmpty(locArgs))
			return resources.getString(id);
		try {
			JSONArray array = new JSONArray(locArgs);
			Object[] args = new Object[array.length()];
			for (int i = 0; i < args.length; i++)
				args[i] = array.opt(i);
			return resources.getString(id, args);
		} catch (JSONException | IllegalFormatException e) {
			return null;
		}
	}

	public boolean isValidResource(int id) {
		try {
			context.getResources().getResourceName(id);
			return true;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public Bundle getMetaData() {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null)
				return metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return Bundle.EMPTY;
	}

	public static void copyExtras(Intent intent, Bundle bundle) {
		for (String key : bundle.keySet()) {
			if (key.startsWith("google.c."))
				intent.putExtra(key, bundle.getString(key));
		}
	}
}
