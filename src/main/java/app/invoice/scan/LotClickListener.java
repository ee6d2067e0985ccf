/*
 * Builds a compound lot value from the component input rows and saves it on the current line; only
 * lines already stored, with a nonzero id, are changed.
 */
package app.invoice.scan;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

public final class LotClickListener implements DialogInterface.OnClickListener
{

	public final InvoiceLineDialogs form;
	public final View container;
	
	public LotClickListener(InvoiceLineDialogs form, View container)
	{
		this.form = form;
		this.container = container;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if(form.currentLine == null || form.currentLine.id == 0) return;
		
		String lot = "";
		String components = form.settings.getString("INVOICE_EDIT.LOT.COMPOUND.COMPONENTS", "");
		StringBuilder b = new StringBuilder();
		// The setting only gives the number of components, and the values come from rows tagged
		// comp0, comp1 and so on. An empty setting still yields one component, because splitting
		// an empty string returns one element.
		String[] captions = components.split(";");
		for(int i = 0; i < captions.length; i++)
		{
			String value = "";
			View row = UiUtils.findViewByTag((LinearLayout)container, "comp" + i);
			// A missing row contributes an empty value, so three components with the middle row
			// absent give A;;C.
			if(row != null)
			{
				EditText valueEdit = (EditText)row.findViewById(R.id.valueEdit);
				value = valueEdit.getEditableText().toString();
			}
			if(i > 0) b.append(";");
			b.append(value);
		}
		lot = b.toString();
		try
		{
			// The joined value is cut to 25 characters before saving; save errors appear in an
			// error dialog.
			form.currentLine.putString("lot", ApiClient.truncate(25, lot));
			form.currentLine.save();
		}
		catch (Exception e) 
		{
			UiUtils.showErrorDialog(form.activity, e.getMessage());
		}
	}
	
}
