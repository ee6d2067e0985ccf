/*
 * Switches input to the discount amount field by enabling it and disabling the percentage field.
 * If the amount field is already enabled nothing changes, and exceptions from missing views are
 * ignored.
 */
package app.invoice.scan;

import android.view.View;

public final class ToggleSecondClickListener implements View.OnClickListener
{
	
	public final InvoiceLineDialogs form;
	
	public ToggleSecondClickListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}

	@Override
	public void onClick(View v) 
	{
		try
		{
			if(form.discountAmountEdit.get().isEnabled()) return;
			form.discountEdit.get().setEnabled(false);
			form.discountAmountEdit.get().setEnabled(true);
		}
		catch (Exception ignore) 
		{
			
		}
	}
	
}
