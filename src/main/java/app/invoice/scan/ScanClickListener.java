/*
 * Marks the price as editable and starts a camera scan on the host activity, which must be a
 * ScanActivity or the cast throws.
 */
package app.invoice.scan;

import android.view.View;

import com.velvonix.mobilesales2.ScanActivity;

public final class ScanClickListener implements View.OnClickListener
{
	
	public final InvoiceLineDialogs form;
	
	public ScanClickListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(View v) 
	{
		form.priceEditable = true;
		ScanActivity activity = (ScanActivity)form.activity;
		activity.startCameraScan();
	}
	
}
