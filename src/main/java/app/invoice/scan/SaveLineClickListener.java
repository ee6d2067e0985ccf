/*
 * Deletes the current line when the dialog button is pressed. Unsaved lines with id 0 are left
 * alone, and a failed delete shows an error dialog.
 */
package app.invoice.scan;

import android.content.DialogInterface;

import app.db.UiUtils;

public final class SaveLineClickListener implements DialogInterface.OnClickListener
{

	public final InvoiceLineDialogs form;
	
	public SaveLineClickListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if(form.currentLine == null || form.currentLine.id == 0) return;
		try
		{
			form.currentLine.delete();
		}
		catch (Exception e) 
		{
			UiUtils.showErrorDialog(form.activity, e.getMessage());
		}
	}
	
}
