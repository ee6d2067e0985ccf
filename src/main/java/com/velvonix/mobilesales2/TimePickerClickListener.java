/*
 * Opens the dispatch-time dialog for an InvoiceHeaderEditActivity when the time field's drawable
 * is clicked. It presets a 24-hour TimePicker from the activity's dispatchOffset, or midnight when
 * that is 0, and hands the picker and calendar to TimePickerDialogListener, which writes the
 * result back.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import app.db.UiUtils;

import java.util.Calendar;

public final class TimePickerClickListener implements View.OnClickListener {
	public final InvoiceHeaderEditActivity activity;

	public TimePickerClickListener(final InvoiceHeaderEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		final InvoiceHeaderEditActivity activity = this.activity;
		final View dlv = LayoutInflater.from(activity).inflate(
			com.velvonix.mobilesales2.R.layout.time_dlg,
			(ViewGroup)null
		);
		// Starts from today's midnight so that the offset alone sets the hour and minute; an
		// offset of 52200 seconds shows 14:30.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// the lenient calendar rolls the offset in seconds over into hours and minutes
		if(activity.dispatchOffset > 0) {
			calendar.set(Calendar.SECOND, activity.dispatchOffset);
		}
		final TimePicker picker = (TimePicker)dlv.findViewById(com.velvonix.mobilesales2.R.id.timePicker);
		picker.setIs24HourView(Boolean.TRUE);
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		UiUtils.createViewDialog(
			activity,
			activity.getString(com.velvonix.mobilesales2.R.string.dispatch_time),
			dlv,
			com.velvonix.mobilesales2.R.string.ok,
			0,
			(DialogInterface.OnClickListener)(new TimePickerDialogListener(this, picker, calendar)),
			(DialogInterface.OnClickListener)null,
			true
		).show();
	}
}
