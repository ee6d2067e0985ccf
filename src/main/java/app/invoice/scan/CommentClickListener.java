/*
 * Saves the comment typed in the dialog onto the current line, truncated to 100 characters, and
 * reports acceptance to the callback; any error is shown in an error dialog.
 */
package app.invoice.scan;

import android.content.DialogInterface;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.LineBuilder;

public final class CommentClickListener implements DialogInterface.OnClickListener
{

	public final InvoiceLineDialogs form;
	
	public CommentClickListener(InvoiceLineDialogs form) 
	{
		this.form = form;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if(form.currentLine == null) return;
		try
		{
			form.currentLine.putString("comment", ApiClient.truncate(100, form.commentEdit.get().getEditableText().toString()));
			LineBuilder line = form.currentLine;
			// A line with id 0 is given quantity 0 and recalculated before saving, and the
			// recalculated result is what gets saved.
			if(line.id == 0)
			{
				line.putInt(0, "quantity");
				line = line.recalculate();
			}
			line.save();
			if(form.callback != null) form.callback.onAccept();
		}
		catch (Exception e) 
		{
			UiUtils.showErrorDialog(form.activity, e.getMessage());
		}
	}
	
}
