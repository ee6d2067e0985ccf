/*
 * Once the user confirms, builds an insurehero.createIncident request from the activity's form
 * fields and sends it through ApiClient, with ReportResponseHandler taking the reply.
 */
package incident.handlers;

import android.content.DialogInterface;

import app.db.ApiClient;
import app.invoice.IdItem;

import com.velvonix.mobilesales2.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportConfirmListener implements DialogInterface.OnClickListener {
	public final ReportClickListener reportClickListener;
	
	public ReportConfirmListener(final ReportClickListener reportClickListener) {
		this.reportClickListener = reportClickListener;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// If any put throws JSONException, the empty catch drops it, and no request is sent and no
		// message is shown.
		try {
			final JSONObject send = new JSONObject().put("action", "insurehero.createIncident");
			final IdItem item = (IdItem) reportClickListener.activity.typeSpinner.getSelectedItem();
			// With no type selected, the id sent is 0.
			send.put("incident_type_id", item == null ? 0 : item.id);
			send.put("details", reportClickListener.activity.description.getEditableText().toString());
			send.put("date", reportClickListener.activity.dateEdit.getEditableText().toString());
			// The "time" value is pendingCount, the seconds since midnight chosen in
			// TimePickerClickListener; e.g. 14:30 is sent as 52200.
			send.put("time", reportClickListener.activity.pendingCount);
			send.put("lat", reportClickListener.activity.latitude);
			send.put("lon", reportClickListener.activity.longitude);
			ApiClient.sendRequest(send, R.string.sending_data_ell, reportClickListener.activity, new ReportResponseHandler(this) );
		} catch (final JSONException e) {}
	}
}
