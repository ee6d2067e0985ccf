/*
 * Opens the activity's managed dialog with id 8107 on each click of the view.
 */
package app.invoice.scan;

import android.view.View;

public final class ShowQuantityDialogListener implements View.OnClickListener
{

	public final InvoiceLineDialogs form;
	
	public ShowQuantityDialogListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(View v) 
	{
		form.activity.showDialog(8107);
	}
	
}
