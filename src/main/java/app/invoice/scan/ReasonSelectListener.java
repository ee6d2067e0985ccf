/*
 * Records the reason picked from a list for the current line. Saved lines, and any line when zero
 * quantity is allowed, get the reason on the line itself. Otherwise the reason is kept per article
 * in the invoice_article_reasons table, with reasonsByArticle as an in-memory index of those rows.
 */
package app.invoice.scan;

import android.content.ContentValues;
import android.content.DialogInterface;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.IdItem;
import app.invoice.LineBuilder;
import app.invoice.OptionItem;

import java.util.HashMap;

public final class ReasonSelectListener implements DialogInterface.OnClickListener
{
	
	public final InvoiceLineDialogs form;
	
	public ReasonSelectListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if(form.currentLine == null) return;
		OptionItem reason = form.reasonItems.get(which);
		
		try
		{
			if(form.allowZeroQuantity || form.currentLine.id != 0)
			{
				form.currentLine.putString("reason", reason.code);
				LineBuilder line = form.currentLine;
				// A new line is given quantity 0 and recalculated before it is saved.
				if(line.id == 0)
				{
					line.putInt(0, "quantity");
					line = line.recalculate();
				}
				line.save();
			}
			else
			{
				String articleCode = form.currentLine.getString("article_code", "");
				HashMap<String, IdItem> reasonsByArticle = form.reasonsByArticle;
				// An article already in the map has its row updated. Otherwise a row is inserted
				// under a temporary id from minTempId and added to the map, so a second pick for
				// the same article updates the row rather than inserting another.
				if(reasonsByArticle.containsKey(articleCode))
				{
					IdItem reasonInDb = reasonsByArticle.get(articleCode);
					ApiClient.database.execSQL("update invoice_article_reasons set comment_code=? where _id=?", new Object[] { reason.code, reasonInDb.id }); 
					reasonInDb.label = reason.code;
				}
				else
				{
					ContentValues values = new ContentValues();
					int ff = DatabaseHelper.minTempId("invoice_article_reasons");
					values.put("_id", ff);
					values.put("invoice_id", form.invoiceId);
					values.put("article_code", articleCode);
					values.put("comment_code", reason.code);
					ApiClient.database.insertOrThrow("invoice_article_reasons", null, values); 
					reasonsByArticle.put(articleCode, new IdItem(ff, reason.code));
				}
			}
			
			if(form.callback != null) form.callback.onAccept();
		}
		catch (Exception e) 
		{
			UiUtils.showErrorDialog(form.activity, e.getMessage());
		}
	}
	
}
