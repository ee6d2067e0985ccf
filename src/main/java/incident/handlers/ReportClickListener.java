/*
 * Sends the incident report. An incident whose incidentId is still 0 has not been created yet, so
 * the user must first confirm in a yes/no dialog. An incident that already has an id only has its
 * files uploaded.
 */
package incident.handlers;

import android.view.View;

import app.db.UiUtils;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

public final class ReportClickListener implements android.view.View.OnClickListener {
	public final IncidentActivity activity;

	public ReportClickListener(final IncidentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (activity.incidentId == 0) {
			UiUtils.createSimpleDialog(activity, activity.getString(R.string.report_incident), activity.getString(R.string.report_incident_confirm), R.string.yes, R.string.no, 
					new ReportConfirmListener(this), null, true).show();
		}
		else IncidentActivity.uploadFiles(activity);
	}

}
