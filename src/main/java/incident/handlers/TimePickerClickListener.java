/*
 * Lets the user pick the incident's time of day in a 24-hour dialog. The choice is stored on the
 * activity as pendingCount, in seconds since midnight, and shown in timeEdit through
 * ApiClient.timeFormat. The same calendar serves both the dialog's opening and its OK handler, so
 * its date stays the day the dialog was opened.
 */
package incident.handlers;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import app.db.ApiClient;
import app.db.UiUtils;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

import java.util.Calendar;

public final class TimePickerClickListener implements android.view.View.OnClickListener {
	public final IncidentActivity activity;
	
	public TimePickerClickListener(final IncidentActivity activity)	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View v) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.time_dlg, null);
		final Calendar formatCalendar = Calendar.getInstance();
		// Clearing to midnight leaves the calendar holding only a time of day.
		formatCalendar.set(Calendar.HOUR_OF_DAY, 0); formatCalendar.set(Calendar.MINUTE, 0); formatCalendar.set(Calendar.SECOND, 0); formatCalendar.set(Calendar.MILLISECOND, 0);
		
		// Setting SECOND above 59 relies on the lenient Calendar rolling it over, e.g. 52200
		// seconds reads back as 14:30; when the count is 0 the picker starts at 00:00.
		if (activity.pendingCount > 0)
			formatCalendar.set(Calendar.SECOND, activity.pendingCount);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(formatCalendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(formatCalendar.get(Calendar.MINUTE));
		
		UiUtils.createViewDialog(activity, activity.getString(R.string.dispatch_time), view, R.string.ok, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Only whole minutes are stored, e.g. 9:05 gives 9 * 3600 + 5 * 60 = 32700.
				activity.pendingCount = timePicker.getCurrentHour() * 3600 + timePicker.getCurrentMinute() * 60;
				formatCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				formatCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				// The calendar is turned into epoch seconds and back into a date so that
				// ApiClient.timeFormat can render it.
				final int ts = ApiClient.toEpochSeconds(formatCalendar.getTime());
				activity.timeEdit.setText(ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(ts)));
			}
		}, null, true).show();
	}
}
