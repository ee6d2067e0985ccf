/*
 * Starts fetching a printable document from the server. It looks up the local record's code in the
 * table that matches the document type, then sends a downloadDocument request without a report
 * code. ReportDownloadRequest receives the reply together with the same identifiers and drives the
 * remaining steps.
 */
package app.db;

import android.app.Activity;

import com.velvonix.mobilesales2.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentDownloader
{
	public static void downloadDocument(final Activity activity, final int id, final int type, final int type2, final int waybill_id)
	{
		final String code;
		// Non-positive ids are rejected with an error dialog before any lookup or request is made.
		if (id <= 0) {
			UiUtils.showErrorDialog(activity, activity.getString(R.string.document_should_be_synchronized));
			return;
		}
		// The table holding the document code depends on the document type
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 6:
		case 12:
		case 17:
		case 31:
			code = DatabaseHelper.queryString("select code from invoices where _id=" + id, null);
			break;
		case 11:
			code = DatabaseHelper.queryString("select code from form_results where _id=" + id, null);
			break;
		case 5:
			code = DatabaseHelper.queryString("select code from customers where _id=" + id, null);
			break;
		case 39:
			code = DatabaseHelper.queryString("select code from balance_debit where _id=" + id, null);
			break;
		// Any other type sends an empty code.
		default:
			code = "";
			break;
		}
		try {
			final JSONObject jo = new JSONObject();
			jo.put("action", "downloadDocument")
					.put("code", code)
					.put("type", type)
					.put("type2", type2)
					.put("waybill_id", waybill_id)
			;
			ApiClient.sendRequest(jo, R.string.sending_data_ell, activity, new ReportDownloadRequest(activity, id, type, type2, waybill_id, code));
		} catch (final JSONException e) {
		}
	}
}
