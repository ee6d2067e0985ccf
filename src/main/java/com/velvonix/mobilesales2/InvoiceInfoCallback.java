/*
 * Turns one invoice response object into the list screen of InvoiceInfoActivity. After the error
 * check, each entry of "details" becomes an InvoiceArticle in a new adapter. The document type
 * then decides what header and footer surround that list. Sale types get a header with customer
 * and storage plus a money summary footer that mixes computed and server-supplied totals. Types 3,
 * 6 and 31 get smaller headers, and any other type gets the bare item list; results go straight
 * into the activity's fields and its listView.
 */
package com.velvonix.mobilesales2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ApiClient;
import app.invoice.UserSession;

import app.util.SoundPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InvoiceInfoCallback extends ApiClient.ResponseCallback {
	public final InvoiceInfoActivity activity;

	public InvoiceInfoCallback(InvoiceInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(JSONObject result) throws JSONException {
		InvoiceInfoActivity a = activity;
		// A true result ends the call before any activity field or view is changed.
		if (ApiClient.showErrorIfAny(a, result, 2)) {
			return;
		}
		a.invoiceType = result.getInt("type");
        // Base spacing unit of 3 dp in pixels, so every padding of p * 6 equals 18 dp.
        int p = ApiClient.dpToPx(a, 3);
        int i;
        double subtotal2, discount2, discountPercent, total, taxes, otherCharges, subtotalNontaxable, subtotalTaxable, v, productTotal, discountTotal;
        LinearLayout layout = null;
        JSONArray details;
		a.articleAdapter = a.new InvoiceItemAdapter(a);
		details = result.getJSONArray("details");
		for (i = 0; i < details.length(); i++) {
			InvoiceInfoActivity.InvoiceArticle item = a.new InvoiceArticle(details.getJSONObject(i));
			a.articleAdapter.add(item);
		}
		// Only this branch sets the coordinates, so other types leave latitude and longitude as
		// they were; a null or missing "lat" or "lon" becomes 0.
		if (SoundPlayer.isSaleType(a.invoiceType)) {
			a.setTitle(SoundPlayer.getDocumentTypeName(a, a.invoiceType) + " " + result.getString("code"));
			a.latitude = result.isNull("lat") ? 0 : result.getDouble("lat");
			a.longitude = result.isNull("lon") ? 0 : result.getDouble("lon");
			layout = new LinearLayout(a);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(p * 6, p * 6, p * 6, p * 6);
            discountPercent = result.getDouble("discount_p");
			discount2 = result.getDouble("discount2");
            taxes = result.getDouble("taxes");
            otherCharges = result.getDouble("other_charges");
			subtotalTaxable = result.getDouble("subtotal_taxable");
			subtotalNontaxable = result.getDouble("subtotal_nontaxable");
			subtotal2 = result.getDouble("subtotal2");
			total = result.getDouble("total");

			// Gross and line-discount totals are summed from the items rather than read from the
			// response: for quantity 2, price 10 and discountPercent 5, v is 20, productTotal
			// gains 20 and discountTotal gains 20 * 5 * 0.01 = 1.
			productTotal = discountTotal = 0.0;
			for (i = 0; i < a.articleAdapter.getCount(); i++) {
				InvoiceInfoActivity.InvoiceArticle item = a.articleAdapter.getItem(i);
				v = item.quantity * item.price;
				discountTotal += v * item.discountPercent * 0.01;
				productTotal += v;
			}

			// The customer name key is the column chosen in the user's settings, so the same
			// response can show different name fields.
			a.addDetailRow(layout, R.string.code, result.getString("code"));
			a.addDetailRow(layout, R.string.date, ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(result.getInt("create_date"))));
			a.addDetailRow(layout, R.string.customer, result.getJSONObject("customer").getString(UserSession.getInstance(a).settings.getCustomerNameColumn()));
			a.addDetailRow(layout, R.string.origin_storage, result.getString("org_storage_code"));
			a.addDetailRow(layout, R.string.user, result.getJSONObject("user").getString("name"));
			a.addDetailRow(layout, R.string.comment, result.getString("comment"));
			// The false flag makes the header unselectable, so clicks land only on article rows.
			a.listView.addHeaderView(layout, null, false);

			// The discount line below shows discount2 minus the summed line discounts, so
			// discount2 of 3 with discountTotal 1 shows 2.
			View footer = LayoutInflater.from(a).inflate(R.layout.invoice_summary, null);
			((TextView) footer.findViewById(R.id.totalBrutoView)).setText(ApiClient.currencyFormat.format(productTotal));
			((TextView) footer.findViewById(R.id.discountPromoView)).setText(ApiClient.currencyFormat.format(discountTotal));
			((TextView) footer.findViewById(R.id.discountLabel)).setText(
					new StringBuilder().append(ApiClient.percentFormat.format(discountPercent)).append(" ").append(a.getString(R.string.discount)).toString());
			((TextView) footer.findViewById(R.id.discountView)).setText(ApiClient.currencyFormat.format(discount2 - discountTotal));
			((TextView) footer.findViewById(R.id.taxableBaseView)).setText(ApiClient.currencyFormat.format(subtotalTaxable));
			((TextView) footer.findViewById(R.id.nonTaxableBaseView)).setText(ApiClient.currencyFormat.format(subtotalNontaxable));
			((TextView) footer.findViewById(R.id.subtotalView)).setText(ApiClient.currencyFormat.format(subtotal2));
			((TextView) footer.findViewById(R.id.taxesView)).setText(ApiClient.currencyFormat.format(taxes));
			((TextView) footer.findViewById(R.id.otherChargesView)).setText(ApiClient.currencyFormat.format(otherCharges));
			((TextView) footer.findViewById(R.id.totalView)).setText(ApiClient.currencyFormat.format(total));
			a.listView.addFooterView(footer, null, false);
		} else {
			// Type 3 adds origin and destination storage and no footer; 6 and 31 drop the origin
			// storage and add a footer holding only the response total. Any other value matches no
			// case and leaves the list without header or footer.
			switch (a.invoiceType) {
				case 3:
					a.setTitle(SoundPlayer.getDocumentTypeName(a, a.invoiceType) + " " + result.getString("code"));
					layout = new LinearLayout(a);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(p * 6, p * 6, p * 6, p * 6);
					a.addDetailRow(layout, R.string.code, result.getString("code"));
					a.addDetailRow(layout, R.string.date, ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(result.getInt("create_date"))));
					a.addDetailRow(layout, R.string.origin_storage, result.getString("org_storage_code"));
					a.addDetailRow(layout, R.string.destination_storage, result.getString("dest_storage_code"));
					a.addDetailRow(layout, R.string.comment, result.getString("comment"));
					a.listView.addHeaderView(layout, null, false);
					break;
				case 6:
				case 31:
					a.setTitle(SoundPlayer.getDocumentTypeName(a, a.invoiceType) + " " + result.getString("code"));
					layout = new LinearLayout(a);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(p * 6, p * 6, p * 6, p * 6);
					a.addDetailRow(layout, R.string.code, result.getString("code"));
					a.addDetailRow(layout, R.string.date, ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(result.getInt("create_date"))));
					a.addDetailRow(layout, R.string.destination_storage, result.getString("dest_storage_code"));
					a.addDetailRow(layout, R.string.comment, result.getString("comment"));
					LinearLayout footer = new LinearLayout(a);
					footer.setOrientation(LinearLayout.VERTICAL);
					footer.setPadding(p * 6, p * 6, p * 6, p * 6);
					a.addDetailRow(footer, R.string.total, ApiClient.currencyFormat.format(result.getDouble("total")));
					a.listView.addHeaderView(layout, null, false);
					a.listView.addFooterView(footer, null, false);
					break;
			}
		}
		// The adapter is set last, after every header and footer, because older ListView versions
		// reject addHeaderView once an adapter is set.
		a.listView.setAdapter(a.articleAdapter);
	}

}
