/*
 * Opens Map1Activity with the incident's current latitude and longitude as "lat" and "lon" extras,
 * and expects a result back under request code 4010 so the activity can tell it apart from its
 * other results.
 */
package incident.handlers;

import android.content.Intent;
import android.view.View;

import com.velvonix.mobilesales2.insurehero.IncidentActivity;
import com.velvonix.mobilesales2.insurehero.Map1Activity;

public final class MapClickListener implements android.view.View.OnClickListener {
	public final IncidentActivity activity;
	
	public MapClickListener(final IncidentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {
		final Intent intent = new Intent(activity, Map1Activity.class)
		.putExtra("lat", activity.latitude)
		.putExtra("lon", activity.longitude);
		activity.startActivityForResult(intent, 4010);
	}
}
