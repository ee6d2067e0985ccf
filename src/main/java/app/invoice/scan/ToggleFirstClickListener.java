/*
 * Switches input to the discount percentage field by enabling it and disabling the amount field.
 * If the percentage field is already enabled nothing changes, and exceptions from missing views
 * are ignored.
 */
package app.invoice.scan;

import android.view.View;

public final class ToggleFirstClickListener implements View.OnClickListener
{
	
	public final InvoiceLineDialogs form;
	
	public ToggleFirstClickListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(View v) 
	{
		try
		{
			if(form.discountEdit.get().isEnabled()) return;
			form.discountAmountEdit.get().setEnabled(false);
			form.discountEdit.get().setEnabled(true);
		}
		catch (Exception ignore) 
		{
			
		}
	}
	
}
