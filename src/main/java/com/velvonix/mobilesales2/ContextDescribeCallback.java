/*
 * Handles the server's reply to a "describe" request for a company context. An error reply that
 * carries a list of contexts opens a picker instead of reporting the error. Any other error is
 * reported and processing stops. Otherwise the context fields are stored in the activity's
 * preferences, some sequence keys and the second-printer keys are removed, and the login screen
 * moves to its credentials page. When the returned short name differs from the one stored before,
 * every local table is cleared first.
 */
package com.velvonix.mobilesales2;

import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import app.db.ApiClient;
import app.db.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContextDescribeCallback extends ApiClient.ResponseCallback {
	public final ContextNameClickListener clickListener;

	public ContextDescribeCallback(ContextNameClickListener clickListener) {
		this.clickListener=clickListener;
	}

	@Override
	public void onResult(JSONObject json) throws JSONException {
		LoginActivity activity=clickListener.loginActivity;

		// An error reply that also lists contexts is not shown as an error; the user chooses one
		// of the listed contexts instead.
		if(json.has("error")) {
			if(json.has("contexts")) {
				activity.showContextPicker(json.getJSONArray("contexts"), R.string.cancel, null);
				return;
			}
		}

		boolean hasError=ApiClient.showErrorIfAny(activity, json, 2);
		if(hasError) return;

		boolean dropCurrentData=false;

		String printerAddress=activity.preferences.getString("printer.address", "");
		dropCurrentData=!json.getString("short_name").equals(activity.preferences.getString("context.short_name_old", ""));

		Editor prefEditor=activity.preferences.edit();
		prefEditor.putString("context.title", json.isNull("title")?"":json.getString("title"));
		prefEditor.putString("context.short_name", json.getString("short_name"));
		prefEditor.putString("context.short_name_old", json.getString("short_name"));
		prefEditor.putString("context.type", json.getString("type"));
		prefEditor.putString("context.url", json.isNull("url")?"":json.getString("url"));

		prefEditor.remove("sequence."+String.valueOf(1));
		prefEditor.remove("sequence."+String.valueOf(2));
		prefEditor.remove("sequence."+String.valueOf(3));
		prefEditor.remove("sequence."+String.valueOf(6));
		prefEditor.remove("sequence."+String.valueOf(31));

		// The placeholder "void" printer is written only when no primary printer address is
		// stored, so an existing primary printer is kept. The second-printer keys are removed in
		// every case.
		if(ApiClient.isEmpty(printerAddress)) {
			prefEditor.putString("printer.name", "Void");
			prefEditor.putString("printer.address", "void");
			prefEditor.putString("printer.type", "");
			prefEditor.putString("printer.type_description", activity.getString(R.string.none));
		}
		prefEditor.remove("printer2.name");
		prefEditor.remove("printer2.address");
		prefEditor.remove("printer2.type");
		prefEditor.remove("printer2.type_description");

		// The commit is synchronous, so the new context is on disk before the tables are wiped and
		// the page changes.
		prefEditor.commit();
		activity.contextShortName=json.getString("short_name");

		if(json.has("default_login") && json.has("default_password")) {
			activity.emailOrCodeEdit.setText(json.getString("default_login"));
			activity.passwordEdit.setText(json.getString("default_password"));
		}

		if(dropCurrentData) {
			// The database is opened only for the clearing and closed again right after.
			ApiClient.openDatabase(activity);
			DatabaseHelper.clearAllTables(ApiClient.database);
			ApiClient.closeDatabase();
			Toast.makeText(activity, R.string.database_erase_success, Toast.LENGTH_SHORT).show();
		}
		// Child 1 is the page LoginActivity also shows when a context short name is already
		// stored.
		activity.viewFlipper.setDisplayedChild(1);
	}
}
