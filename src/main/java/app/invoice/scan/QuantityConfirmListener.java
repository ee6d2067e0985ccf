/*
 * Applies the quantity dialog to the current invoice line. It reads quantities, discounts, the
 * exchange flag, price, reason and return-specific fields into the line, checks price and discount
 * limits, then recalculates and saves. Values are queued with put calls; on a failure the line's
 * pending values and parameter list are cleared so nothing from this pass is kept, and an error is
 * shown. For return-type documents a follow-up dialog may open after a successful save.
 */
package app.invoice.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.velvonix.mobilesales2.R;

import app.util.SoundPlayer;
import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.DiscountRule;
import app.invoice.LineBuilder;
import app.invoice.OptionItem;

import java.util.Date;

public final class QuantityConfirmListener implements DialogInterface.OnClickListener
{

	public final InvoiceLineDialogs form;
	public final View container;
	private static final String REFUND_ENABLED = "REFUND1.ENABLED";
	private static final String REFUND2_ENABLED = "REFUND2.ENABLED";
	
	public QuantityConfirmListener(InvoiceLineDialogs form, View container)
	{
		this.form = form;
		this.container = container;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		AlertDialog d = (AlertDialog)dialog;
		double oldQuantity = 0;
		try
		{
			EditText quantityEdit = (EditText)d.findViewById(R.id.quantityEdit);
			EditText quantityAltEdit = (EditText)d.findViewById(R.id.quantityAltEdit);
			EditText discountEdit = (EditText)d.findViewById(R.id.discountEdit);
			// Holds the previous quantity in base units: the stored quantity times the loaded
			// factor, or 0 when no factor was loaded. Quantity 5 with factor 2 gives 10.
			oldQuantity = form.currentLine.getDouble("quantity", 0) * (form.currentLine.loadedValues.containsKey("factor") ? form.currentLine.loadedValues.getAsDouble("factor") : 0);
			// The discount is capped at 100 but not floored, so 150 becomes 100.
			double discount = Math.min(UiUtils.getDoubleOrDefault(discountEdit, 0), 100);
			form.currentLine.putDouble("quantity", UiUtils.getNumber(quantityEdit, form.article.quantityIsFloat));
			form.currentLine.putDouble("quantity_alt", UiUtils.getNumber(quantityAltEdit, form.article.altQuantityIsFloat));
			
			// When the line has feature 2048, no discount is written. Without a discount policy
			// the single discount0_p field is used; otherwise each rule with an input writes its
			// own capped percentage to discount<priority>_p, so priority 2 writes discount2_p.
			if(form.currentLine.hasFeature(2048) == false)
			{
				if(ApiClient.isEmpty(form.discountPolicyCode)) form.currentLine.putDouble("discount0_p", discount);
				else
				{
					for(int i = 0; i < form.discountRules.size(); i++)
					{
						DiscountRule rule = form.discountRules.get(i);
						if(rule.codeInput != null && rule.codeInput.get() != null)
						{
							double percent = Math.min(UiUtils.getDoubleOrDefault(rule.codeInput.get(), 0), 100);
							form.currentLine.putDouble("discount" + rule.priority + "_p", percent);
						}
					}
				}
			}
			int exchangeFlag;
			if(form.exchangeCheckBox != null && form.exchangeCheckBox.get() != null && form.exchangeCheckBox.get().isChecked()) exchangeFlag = 1;
			else exchangeFlag = 0;
			
			form.currentLine.putInt(exchangeFlag, "exchange");
			form.currentLine.putInt((exchangeFlag == 1) ? 1 : -1, "features");
			if(form.article.lotStatus == 1)
			{
				try
				{
					double oldPrice = form.article.baseQuantity;
					// Negative input becomes 0, and a non-numeric entry throws and is handled by
					// the catch below in the same way as a limit breach.
					double newPrice = Math.max(Double.parseDouble(form.priceEdit.get().getText().toString()), 0);
					// The allowed range is a percentage of the article's current base value,
					// rounded to the configured price scale: base 200 with limits 90 and 110 gives
					// 180 to 220. A limit of -1 disables that side.
					double minPrice = ApiClient.roundScale(form.settings.getInt(2, "ARTICLE.PRICE.SCALE"), oldPrice * 0.01 * form.article.valueLowLimitPercent);
					double maxPrice = ApiClient.roundScale(form.settings.getInt(2, "ARTICLE.PRICE.SCALE"), oldPrice * 0.01 * form.article.valueHighLimitPercent);
					if(form.article.valueLowLimitPercent != -1 && newPrice < minPrice) throw new Exception(form.activity.getString(R.string.min_price_for_article_error_fmt, form.article.code, ApiClient.decimalFormatEnglish.format(minPrice)));
					if(form.article.valueHighLimitPercent != -1 && newPrice > maxPrice) throw new Exception(form.activity.getString(R.string.max_price_for_article_error_fmt, form.article.code, ApiClient.decimalFormatEnglish.format(maxPrice)));
					// The accepted price replaces the article's base value, which is then written
					// to the line as price unless feature 4096 is set.
					form.article.baseQuantity = newPrice;
				}
				catch (Exception e)
				{
					// price errors get their own alert instead of the generic error dialog
					form.currentLine.paramList.clear();
					form.currentLine.pendingValues.clear();
					ApiClient.buildErrorDialog(form.activity, android.R.drawable.ic_dialog_alert, e.getMessage()).show();
					return;
				}
			}
			if(!form.currentLine.hasFeature(4096)) form.currentLine.putDouble("price", form.article.baseQuantity);
			if(form.reasonRequired)
			{
				Spinner reasonSpinner = (Spinner)d.findViewById(R.id.reasonSpinner);
				OptionItem reason = ((OptionItem)reasonSpinner.getSelectedItem());
				form.currentLine.putString("reason", (reason == null) ? "" : reason.code);
			}
			// Document types 6 and 31 take a lot, a refund percentage capped at 100 and an expiry
			// date. They add a REFUND% parameter with value 1.0, plus REFUND 1 and REFUND 2 codes
			// from the extra spinners when those settings are on.
			if(form.documentType == 6 || form.documentType == 31)
			{
				EditText refundEdit = (EditText)d.findViewById(R.id.refundEdit);
				EditText lotEdit = (EditText)d.findViewById(R.id.lotEdit);
				EditText expireDateEdit = (EditText)d.findViewById(R.id.expireDateEdit);
				
				form.currentLine.putString("lot", lotEdit.getText().toString());
				form.currentLine.putDouble("refund_p", Math.min(UiUtils.getDoubleOrDefault(refundEdit, 0), 100));
				OptionItem refundPercent = new OptionItem("REFUND%", "");
				refundPercent.value = 1.0;
				form.currentLine.paramList.add(refundPercent);
				
				if(form.settings.getBoolean(REFUND_ENABLED, false))
				{
					Spinner refundSpinner = (Spinner)container.findViewById(R.id.extraSpinner1);
					OptionItem item = (OptionItem)refundSpinner.getSelectedItem();
					form.currentLine.paramList.add(new OptionItem("REFUND 1", (item == null) ? "" : item.code));
				}
				if(form.settings.getBoolean(REFUND2_ENABLED, false))
				{
					Spinner refundSpinner = (Spinner)container.findViewById(R.id.extraSpinner2);
					OptionItem item = (OptionItem)refundSpinner.getSelectedItem();
					form.currentLine.paramList.add(new OptionItem("REFUND 2", (item == null) ? "" : item.code));
				}
				// The expiry date is stored in ISO form only when its field has text.
				if(!ApiClient.isEmpty(expireDateEdit.getText().toString()))
				{
					Date expireDate = UiUtils.parseDate(expireDateEdit.getText().toString());
					form.currentLine.putString("expire_date", ApiClient.dateFormatIso.format(expireDate));
				}
			}
			else if(form.article.maxDiscountPercent != -1 && discount > form.article.maxDiscountPercent)
			{
				// For other document types, the capped discount is checked against the article's
				// maximum unless that maximum is -1; exceeding it throws, so the outer catch
				// discards the queued values.
				throw new Exception(form.activity.getString(R.string.max_discount_error_fmt, ApiClient.percentFormat.format(form.article.maxDiscountPercent)));
			}
			LineBuilder info = form.currentLine.recalculate();
			boolean error = true;
			// The line is saved only when recalculation returns a result; otherwise error stays
			// true.
			if(info != null) error = !form.currentLine.save();
			
			UiUtils.hideKeyboard(quantityEdit);
			// For return-type documents, dialog 8104 opens only when the quantity fell below its
			// previous base value, the article is in merchByArticle, the save succeeded and no
			// reason is set. For example, 10 before and 3 times factor 2 after qualifies.
			if(SoundPlayer.isReturnType(form.documentType))
			{
				if(	(oldQuantity > (form.currentLine.getDouble("quantity", 0) * form.currentLine.getDouble("factor", 1))) 
					&& form.merchByArticle.containsKey(form.article.code) 
					&& !error 
					&& ApiClient.isEmpty(form.currentLine.getString("reason", ""))
				) 
				{
					form.activity.showDialog(8104);
				}
			}  
			
		}
		catch (Exception e) 
		{
			if(form.currentLine != null)
			{
				form.currentLine.paramList.clear();
				form.currentLine.pendingValues.clear();
			}
			UiUtils.showErrorDialog(form.activity, e.getMessage());
		}
	}
	
}
