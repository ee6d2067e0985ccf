/*
 * Responds to a view click by pressing the dialog's positive button, but only when a current line
 * exists and its promotion applies.
 */
package app.invoice.scan;

import android.view.View;

public final class ForwardClickListener implements View.OnClickListener
{

	public final InvoiceLineDialogs form;
	
	public ForwardClickListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(form.currentLine == null || form.currentLine.promoApplies == false) return;
		// performClick runs whatever listener the positive button has, so this action reuses that
		// confirm path.
		if(form.positiveButton != null && form.positiveButton.get() != null) form.positiveButton.get().performClick();
	}
	
}
