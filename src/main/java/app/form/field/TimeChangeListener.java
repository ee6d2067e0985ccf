/*
 * Turns each change of the picker into HH:MM:SS text, so hour 9 and minute 5 give "09:05:00". The
 * text is saved to form_result_details when the field has a result row, and passed to the field's
 * value listener.
 */
package app.form.field;

import android.widget.TimePicker;

import app.db.ApiClient;

public final class TimeChangeListener implements TimePicker.OnTimeChangedListener {
	public final TimeField owner;
	public TimeChangeListener(TimeField owner) {
		this.owner = owner;
	}
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		final String formatted_time = (hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute + ":00";
		if (owner.resultId != 0)
			ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?",
				new Object[]{formatted_time,owner.resultId,owner.code});
		if (owner.listener != null)
			owner.listener.onValueChanged(owner, null, formatted_time);
	}
}
