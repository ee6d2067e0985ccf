/*
 * Copies the text of the new-discount field into the discount field when the dialog button is
 * pressed.
 */
package app.invoice.scan;

import android.content.DialogInterface;

public final class CopyTextClickListener implements DialogInterface.OnClickListener
{

	public final InvoiceLineDialogs form;
	
	public CopyTextClickListener(InvoiceLineDialogs form) 
	{
		this.form = form;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Any exception, such as a null from either field reference, is ignored and leaves the
		// discount unchanged.
		try
		{
			String discountText = form.newDiscountEdit.get().getText().toString();
			form.discountEdit.get().setText(discountText);
		}
		catch (Exception ignore) 
		{
			
		}
		
	}
	
}
