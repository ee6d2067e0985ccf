/*
 * Shows a 24-hour TimePicker set from the saved HH:MM:SS value and lets TimeChangeListener save
 * and report each change. validate adds nothing to the base checks.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.velvonix.mobilesales2.R;

import java.util.HashMap;

public final class TimeField extends FormItem {
	public TimeField(Cursor cursor, int resultId, String formCode) {
		super(cursor, resultId, formCode);
	}

	@Override
	public ViewGroup createView(Context context, HashMap<String, String> savedValues) {
		final ViewGroup formItemView = super.createView(context, savedValues);
		final ViewGroup childLayout = (LinearLayout)formItemView.findViewById(R.id.childLayout);
		
		final TimePicker timePicker = new TimePicker(context);
		final String code = this.code;
		int hour = 0, minute = 0;
		if (savedValues.containsKey(code)) {
			// Missing or unreadable parts leave hour and minute at 0. For example, "14" gives
			// 14:00, because the index error is caught after the hour has been set.
			final String[] parts = savedValues.get(code).split(":", 3); 
			try {
				hour = Integer.parseInt(parts[0]);
				minute = Integer.parseInt(parts[1]);
			} catch(Exception e) {}
		}
		timePicker.setIs24HourView(Boolean.TRUE);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Set after the starting time, so restoring the saved value does not write it back.
		timePicker.setOnTimeChangedListener(new TimeChangeListener(this));
		childLayout.addView(timePicker);
		
		return formItemView;
	}
	
	@Override
	public void validate(Context context, int resultId, String code)
	throws Exception {
			super.validate(context, resultId, code);
	}
}
