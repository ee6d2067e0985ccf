/*
 * Fills the login activity's country list from a server reply, unless showErrorIfAny flags the
 * reply. It clears the adapter, then adds one OptionItem for each element of the records array.
 */
package app.handlers;

import com.velvonix.mobilesales2.LoginActivity;

import app.db.ApiClient;
import app.invoice.OptionItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordsResponseHandler extends ApiClient.ResponseCallback {

	private final LoginActivity activity;
	public RecordsResponseHandler(LoginActivity activity) {
        this.activity = activity;
    }

	public void onResult(JSONObject result) throws JSONException {
		if (ApiClient.showErrorIfAny(activity, result, 1))
			return;

    	activity.countriesAdapter.clear();
		JSONArray records = result.getJSONArray("records");
		// An empty records array leaves the adapter empty. A missing one makes getJSONArray throw
		// JSONException after the clear has already run.
		int level = records.length();
		for (int i = 0; i < level; ++i) {
			activity.countriesAdapter.add(new OptionItem(records.getJSONObject(i)));
		}
	}
}
