/*
 * Writes the date chosen in the dialog's DatePicker into a DateEditText as a zero-padded
 * year-month-day string.
 */
package app.invoice.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.DateEditText;

public final class DatePickerClickListener implements DialogInterface.OnClickListener
{
	
	public final DateEditText dateText;
	
	public DatePickerClickListener(DateEditText dateText) 
	{
		this.dateText = dateText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		AlertDialog d = (AlertDialog)dialog;
		DatePicker p = (DatePicker)d.findViewById(R.id.datePicker);
		StringBuilder b = new StringBuilder();
		
		b.append(p.getYear());
		b.append("-");
		// DatePicker months are zero-based, so indexes up to 8 need a leading zero after adding 1:
		// index 2 becomes 03, while index 9 becomes 10.
		if(p.getMonth() < 9) b.append("0");
		b.append(p.getMonth() + 1);
		b.append("-");
		// Days are one-based, so only days below 10 are padded, turning 7 into 07.
		if(p.getDayOfMonth() < 10) b.append("0");
		b.append(p.getDayOfMonth());
		
		String date = b.toString();
		dateText.setText(date);
	}
	
}
