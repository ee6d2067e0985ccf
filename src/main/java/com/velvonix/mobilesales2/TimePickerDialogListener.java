/*
 * Applies the time chosen in the dispatch-time dialog: it stores the hour and minute as seconds
 * past midnight in the activity's dispatchOffset and shows that time in timeEdit.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.widget.TimePicker;

import app.db.ApiClient;

import java.util.Calendar;

public final class TimePickerDialogListener implements DialogInterface.OnClickListener {
	public final TimePickerClickListener clickListener;
	public final TimePicker picker;
	public final Calendar calendar;

	public TimePickerDialogListener(
		final TimePickerClickListener clickListener,
		final TimePicker picker,
		final Calendar calendar
	) {
		this.clickListener = clickListener;
		this.picker = picker;
		this.calendar = calendar;
	}

	@Override
	public final void onClick(
		final DialogInterface dialog,
		final int which
	) {
		// 14:30 gives 14*3600 + 30*60 = 52200, which save later adds to the chosen date.
		clickListener.activity.dispatchOffset = (picker.getCurrentHour().intValue() * 3600) + (picker.getCurrentMinute().intValue() * 60);
		calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour().intValue());
		calendar.set(Calendar.MINUTE, picker.getCurrentMinute().intValue());
		clickListener.activity.timeEdit.setText(ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(ApiClient.toEpochSeconds(calendar.getTime()))));
	}
}
