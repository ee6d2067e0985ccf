package config;

import android.content.Context;
import android.database.Cursor;

import app.db.ApiClient;

import java.util.HashMap;

/**
 * The user's settings as the server sends them in the synced tables: each config row gives
 * code -> value, each config_values row gives config_code + "." + code -> value (e.g.
 * "mobilvendor.enable_print"). Values are kept as text: the string value when there is one, else
 * the integer, else the double.
 */
public final class Preferences {
	public final HashMap<String, String> values = new HashMap<String, String>();

	public Preferences(Context context) {
		loadConfig(context);
	}

	/**
	 * Reads the settings again, e.g. after a sync changed the config tables.
	 */
	public final void loadConfig(Context context) {
		values.clear();
		ApiClient.openDatabase(context);
		try {
			Cursor cursor = ApiClient.database.rawQuery("select code,value_s,value_i,value_d from config", null);
			while (cursor.moveToNext()) {
				values.put(cursor.getString(0), valueOf(cursor, 1));
			}
			cursor.close();
			cursor = ApiClient.database.rawQuery("select config_code,code,v_s,v_i,v_d from config_values", null);
			while (cursor.moveToNext()) {
				values.put(cursor.getString(0) + "." + cursor.getString(1), valueOf(cursor, 2));
			}
			cursor.close();
		} finally {
			ApiClient.closeDatabase();
		}
	}

	private static String valueOf(Cursor cursor, int first) {
		if (!cursor.isNull(first)) return cursor.getString(first);
		if (!cursor.isNull(first + 1)) return String.valueOf(cursor.getLong(first + 1));
		if (!cursor.isNull(first + 2)) return String.valueOf(cursor.getDouble(first + 2));
		return null;
	}

	public final String getString(String key, String def) {
		String value = values.get(key);
		return value == null ? def : value;
	}

	/** "true", "yes" or a non-zero number are true. */
	public final boolean getBoolean(String key, boolean def) {
		String value = values.get(key);
		if (ApiClient.isEmpty(value)) return def;
		value = value.trim();
		if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) return true;
		try {
			return Double.parseDouble(value) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** NB: the default comes first. */
	public final int getInt(int def, String key) {
		String value = values.get(key);
		if (ApiClient.isEmpty(value)) return def;
		try {
			return (int) Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public final double getDouble(String key, double def) {
		String value = values.get(key);
		if (ApiClient.isEmpty(value)) return def;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The customers column shown as the customer's name: name, company_name or commercial_name. */
	public final String getCustomerNameColumn() {
		return getString("CUSTOMER_NAME_FIELD", "name");
	}

	public final String getNameColumn() {
		return getCustomerNameColumn();
	}
}
