package markers;

import app.db.ApiClient;
import app.map.overlay.TrackingMarkerOverlay;

import com.velvonix.mobilesales2.map.TrackingActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of getUsersLocations: replaces the users' markers with the returned "records" and redraws
 * the map.
 */
public final class UsersLocationsCallback extends ApiClient.ResponseCallback {
	public final TrackingActivity activity;

	public UsersLocationsCallback(TrackingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(JSONObject jsonResponse) throws JSONException {
		if (ApiClient.showErrorIfAny(activity, jsonResponse, 1)) return;
		TrackingMarkerOverlay overlay = activity.usersOverlay;
		overlay.markers.clear();
		JSONArray records = jsonResponse.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			// A record without a usable location gives no marker.
			try {
				overlay.markers.add(new TrackingMarkerOverlay.TrackingPoint(records.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
		activity.mapView.invalidate();
	}
}
