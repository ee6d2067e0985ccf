/*
 * Handles the server reply to the incident-creation request. When ApiClient reports an error it
 * stops there. Otherwise it shows any "info" text, stores the returned id as the activity's
 * incidentId and starts the file upload.
 */
package incident.handlers;

import android.widget.Toast;

import app.db.ApiClient;

import com.velvonix.mobilesales2.insurehero.IncidentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportResponseHandler extends ApiClient.ResponseCallback {
	public final ReportConfirmListener confirmListener;
	public ReportResponseHandler(final ReportConfirmListener confirmListener) {
		this.confirmListener = confirmListener; 
	}
	@Override
	public final void onResult(final JSONObject response) throws JSONException {
		if (ApiClient.showErrorIfAny(confirmListener.reportClickListener.activity, response, 2)) return;
		if (response.has("info"))
			Toast.makeText(confirmListener.reportClickListener.activity, response.getString("info"), Toast.LENGTH_LONG).show();
		// A non-zero id makes later report clicks skip the confirm dialog and go straight to
		// uploadFiles.
		confirmListener.reportClickListener.activity.incidentId = response.getInt("id");
		IncidentActivity.uploadFiles(confirmListener.reportClickListener.activity);
	}
}
