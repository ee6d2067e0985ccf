/*
 * Shows the promotions that apply to one document and lets the user lower their discounts before
 * confirming. onCreate loads the promos for the intent's id at the current time in seconds and
 * writes a title per promo and a line per action. Action 0 is handled as a line discount, 255 as
 * an action with no effect here, and any other value as a gift. updateSummary totals the shared
 * promos list, and the DIALOG_CONFIRM dialog turns that same list into appliers with buildAppliers
 * before passing them to InvoiceOperations.confirmInvoice.
 */
package com.velvonix.mobilesales2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.handlers.FinishClickListener;
import app.handlers.PromoDialogClickListener;
import app.handlers.PromoDiscountDialogListener;
import app.invoice.InvoiceOperations;
import app.invoice.Promo;

import java.util.ArrayList;

/**
 * Shows the promotions that apply to a document before it is confirmed. Each action's discount
 * can be lowered; confirming applies the actions through InvoiceOperations.confirmInvoice and
 * returns RESULT_OK with the document id. Cancel closes without a result.
 */
public class PromoApplyActivity extends DatabaseViewActivity {
	/**
	 * Dialog id handled by onCreateDialog; its confirm button runs the confirmation.
	 */
	public static final int DIALOG_CONFIRM = 101;

	public int invoiceId;
	public final ArrayList<Promo> promos = new ArrayList<Promo>();
	public TextView discountView;
	public TextView giftView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.promotions);
		invoiceId = getIntent().getIntExtra("id", 0);

		// Full evaluation against the document lines, with the promo types PromosActivity lists.
		Promo.loadPromos(this, promos, invoiceId, (int) (System.currentTimeMillis() / 1000L), new int[] { 0, 1 }, false, null);

		// A 6 dp padded block that holds the discount and gift totals that updateSummary writes.
		LinearLayout summary = addPaddedLayout(ApiClient.dpToPx(this, 6), ApiClient.dpToPx(this, 6), ApiClient.dpToPx(this, 6), ApiClient.dpToPx(this, 6), 0);
		discountView = addDetailRow(summary, R.string.discount, "");
		giftView = addDetailRow(summary, R.string.gift, "");

		if (promos.isEmpty())
			addTextView(getString(R.string.no_promotions_apply));

		for (Promo promo : promos) {
			TextView title = addTextView(promo.code + " " + (promo.description == null ? "" : promo.description));
			UiUtils.setTextStyle(title, this, android.R.style.TextAppearance_Medium);
			for (final Promo.PromoAction action : promo.actions) {
				// The line and gift descriptions are XML-escaped because the notes are later
				// passed through fromHtml together with markup.
				action.notes = describeLines(action);
				if (action.action != 0 && action.action != 255) {
					String[] gift = giftArticle(action);
					if (gift != null)
						action.notes += " " + getString(R.string.gift) + ": " + ApiClient.threeDecimalFormat.format(action.giftValue) + " " + ApiClient.escapeXml(gift[1]);
				}
				action.notes += " ";
				final TextView actionView = addTextView("");
				// The blue link shows for every discount action and for a gift that carries a
				// discount; action 255 never gets one.
				if (action.action != 255 && (action.action == 0 || action.originalDiscount > 0))
					actionView.setText(ApiClient.fromHtml(action.notes + "<font color='blue'><u><strong>" + getString(action.action == 0 ? R.string.discount : R.string.with_discount) +
							" " + ApiClient.percentFormat.format(action.discountAmount) + "</strong></u></font>"));
				else
					actionView.setText(ApiClient.fromHtml(action.notes));
				// Only a discount can be lowered, down to 0.01 and up to the promo's own value.
				if (action.originalDiscount > 0 && action.action != 255) {
					actionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDiscountDialog(action, actionView);
						}
					});
				}
			}
		}

		createBottomLayout();
		addButton(getString(R.string.confirm), 0.5f, new PromoDialogClickListener(this));
		addButton(getString(R.string.cancel), 0.5f, new FinishClickListener(this));
		updateSummary();
	}

	/** The articles of the lines an action applies to, one description each. */
	public final String describeLines(Promo.PromoAction action) {
		StringBuilder sb = new StringBuilder();
		// Uses the action's own lines if it has any, else its linked lines. A line whose article
		// has no description, or which is missing, is skipped.
		ArrayList<Integer> ids = action.lineIds.isEmpty() ? action.linkedLineIds : action.lineIds;
		for (Integer id : ids) {
			String description = DatabaseHelper.queryString("select b.description from invoice_details a inner join articles b on b.code=a.article_code where a._id=?",
					new String[] { String.valueOf(id) });
			if (description == null)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(description);
		}
		return ApiClient.escapeXml(sb.toString());
	}

	/**
	 * The first active article matching the gift action's article filters, as code, description and
	 * unit; null when none does.
	 */
	public final String[] giftArticle(Promo.PromoAction action) {
		// Only articles with status 1 are candidates, and each filter the action carries narrows
		// the query further.
		StringBuilder sql = new StringBuilder("select code,description,unit_code from articles where status=1");
		ArrayList<Object> args = new ArrayList<Object>();
		if (!ApiClient.isEmpty(action.articles))
			Promo.PromoAction.appendInClause(action.articles, "code", sql, args);
		if (!ApiClient.isEmpty(action.categories))
			Promo.PromoAction.appendInClause(action.categories, "category_code", sql, args);
		if (!ApiClient.isEmpty(action.brands))
			Promo.PromoAction.appendInClause(action.brands, "brand_code", sql, args);
		if (!ApiClient.isEmpty(action.families))
			Promo.PromoAction.appendInClause(action.families, "family_code", sql, args);
		if (!ApiClient.isEmpty(action.invTypes))
			Promo.PromoAction.appendInClause(action.invTypes, "inv_type_code", sql, args);
		// With no filter at all, null is returned rather than an arbitrary article.
		if (args.isEmpty())
			return null;
		// When several articles match, the lowest code wins.
		sql.append(" order by code limit 1");
		String[] result = null;
		Cursor cursor = ApiClient.database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		if (cursor.moveToNext())
			result = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) };
		cursor.close();
		return result;
	}

	public final void showDiscountDialog(Promo.PromoAction action, TextView textView) {
		View view = LayoutInflater.from(this).inflate(R.layout.discount_item, null);
		((TextView) view.findViewById(R.id.valueLabel)).setText(getString(R.string.max_discount_fmt, String.valueOf(action.originalDiscount)));
		((EditText) view.findViewById(R.id.valueEdit)).setText(String.valueOf(action.discountAmount));
		UiUtils.createViewDialog(this, getString(R.string.discount), view, R.string.accept, R.string.cancel,
				new PromoDiscountDialogListener(this, view, action, textView), null, true).show();
	}

	/** Totals the discounts over the lines they apply to, and counts the gifts. */
	public final void updateSummary() {
		double discount = 0;
		double gifts = 0;
		for (Promo promo : promos) {
			for (Promo.PromoAction action : promo.actions) {
				if (action.action == 0) {
					for (Integer id : action.lineIds)
						discount += DatabaseHelper.queryDouble("select subtotal2 from invoice_details where _id=?", new String[] { String.valueOf(id) }) * action.discountAmount * 0.01;
				} else if (action.action != 255)
					gifts += action.giftValue;
			}
		}
		discountView.setText(ApiClient.currencyFormat.format(discount));
		giftView.setText(ApiClient.threeDecimalFormat.format(gifts));
	}

	/** One applier per discounted line, one per gift, and a no-op for action 255. */
	public final ArrayList<InvoiceOperations.PromoApplier> buildAppliers() {
		ArrayList<InvoiceOperations.PromoApplier> appliers = new ArrayList<InvoiceOperations.PromoApplier>();
		for (Promo promo : promos) {
			for (Promo.PromoAction action : promo.actions) {
				StringBuilder promoIds = new StringBuilder();
				for (Integer id : action.linkedLineIds) {
					if (promoIds.length() > 0)
						promoIds.append(",");
					promoIds.append(id);
				}
				if (action.action == 255) {
					appliers.add(new InvoiceOperations.NoOpPromoApplier(this, action));
				} else if (action.action == 0) {
					// A discount at or below 0 adds no applier.
					if (action.discountAmount <= 0)
						continue;
					// Each discounted line gets its own applier carrying the action's percentage
					// and allocations.
					for (Integer id : action.lineIds)
						appliers.add(new InvoiceOperations.DiscountPromoApplier(this, action, promoIds.toString(), id, action.discountAmount, action.allocatedQuantity, action.allocatedAmount));
				} else if (action.giftValue > 0) {
					// A gift with no matching article is left out, just as in the list shown by
					// onCreate.
					String[] gift = giftArticle(action);
					if (gift != null)
						appliers.add(new InvoiceOperations.GiftPromoApplier(this, action, promoIds.toString(), gift[0], gift[1], gift[2], action.giftValue, action.discountAmount, null));
				}
			}
		}
		return appliers;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_CONFIRM) {
			return UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), getString(R.string.confirm_document_confirm), R.string.confirm, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When confirmInvoice returns false, the activity stays open with no
							// result.
							if (InvoiceOperations.confirmInvoice(PromoApplyActivity.this, invoiceId, buildAppliers(), -1.0)) {
								setResult(RESULT_OK, new Intent().putExtra("id", invoiceId).putExtra("confirmed", true));
								finish();
							}
						}
					}, null, true);
		}
		return super.onCreateDialog(id);
	}
}
