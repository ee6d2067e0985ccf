/*
 * Adds lines for every article in merchByArticle whose target amount exceeds its current quantity,
 * all inside one database transaction, then recomputes the invoice totals and notifies the
 * callback through onReject.
 */
package app.invoice.scan;

import android.content.DialogInterface;
import android.database.Cursor;

import app.util.SoundPlayer;
import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.Article;
import app.invoice.BasketItem;
import app.invoice.LineBuilder;
import app.invoice.InvoiceOperations;
import app.invoice.PriceInfo;

public final class SaveAllClickListener implements DialogInterface.OnClickListener
{
	
	public final InvoiceLineDialogs form;
	
	public SaveAllClickListener(InvoiceLineDialogs form)
	{
		this.form = form;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		ApiClient.database.beginTransaction();
		try
		{
			for(String articleCode : form.merchByArticle.keySet())
			{
				BasketItem basket = (BasketItem)form.merchByArticle.get(articleCode);
				if(basket.amount <= basket.currentQuantity) continue;
				
				// Amount 10 with 4 already present gives 6. When the storage type tracks
				// inventory, this is cut to the available stock, so 3 in stock gives 3, and
				// nothing left skips the article.
				double quantityToSubmit = basket.amount - basket.currentQuantity;
				
				if(SoundPlayer.usesInventory(form.orgStorageType))
				{
					double available = Article.getAvailableStock(articleCode, form.orgStorageCode, form);
					quantityToSubmit = Math.min(quantityToSubmit, available);
				}
				if(quantityToSubmit <= 0) continue;
				
				String unitCode = DatabaseHelper.queryString("select unit_code from articles where code=?", new String[]{articleCode});
				PriceInfo price = null;
				// An article with no price is skipped, and an exception here is dropped so the
				// loop goes on. Exceptions outside this block, such as from the stock or unit
				// query or the totals update, leave the transaction unmarked, so endTransaction
				// rolls it back and the exception propagates before the callback.
				try 
				{
					price = Article.getPriceInfo(form.createDate, articleCode, unitCode, form.priceListCode);
					if(price.found == false) continue;
					
					LineBuilder line = new LineBuilder(form, (Cursor)null);
					line.putString("article_code", articleCode);
					line.putString("unit_code", unitCode);
					line.putDouble("price", price.value);
					line.putDouble("quantity", quantityToSubmit);
					// Articles that already had some quantity are tagged with the comment
					// TIENE_INVENTARIO.
					line.putString("comment", basket.currentQuantity > 0 ? "TIENE_INVENTARIO" : "");
					LineBuilder info = line.recalculate();
					if(info != null) line.save();
				} 
				catch (Exception e1) 
				{
					// si un articulo falla, seguimos adelante con los otros 
					e1.getMessage();
				}
			}
			InvoiceOperations.updateInvoiceTotals(form.activity, form.invoiceId, form);
			
			ApiClient.database.setTransactionSuccessful();
		}
		finally
		{
			ApiClient.database.endTransaction();
		}
		if(form.callback != null) form.callback.onReject();
	}
	
}
