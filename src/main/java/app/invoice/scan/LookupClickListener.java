/*
 * Applies a choice from a list dialog to a LookupEditText by showing the chosen label and storing
 * the matching id.
 */
package app.invoice.scan;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.components.LookupEditText;

public final class LookupClickListener implements DialogInterface.OnClickListener
{

	public final LookupEditText text;
	
	public LookupClickListener(LookupEditText text)
	{
		this.text = text;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// The index which selects from both labels and ids, so the two arrays must share the same
		// order and length.
		text.setText(text.labels[which]);
		text.selectedId = text.ids[which];
	}
	
}
