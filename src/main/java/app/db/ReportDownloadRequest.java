/*
 * Handles the reply to the first downloadDocument request by listing its reports for the user to
 * pick. The choice sends a second request asking the server to save the chosen report as a PDF in
 * app storage, and PdfOpenRequest handles that reply.
 */
package app.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import app.invoice.OptionItem;
import com.velvonix.mobilesales2.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportDownloadRequest extends ApiClient.ResponseCallback
{
	public final Activity activity;
	public final int documentId;
	public final int type;
	public final int type2;
	public final int waybillId;
	public final String code;

	public ReportDownloadRequest(final Activity activity, final int documentId, final int type, final int type2, final int waybillId, final String code)
	{
		this.activity = activity;
		this.documentId = documentId;
		this.type = type;
		this.type2 = type2;
		this.waybillId = waybillId;
		this.code = code;
	}

	@Override
	public final void onResult(final JSONObject jobj) throws JSONException
	{
		if (ApiClient.showErrorIfAny(activity, jobj, 1)) {
			return;
		}
		// A reply without a reports array makes onResult throw JSONException.
		final ArrayList<OptionItem> items = OptionItem.fromJsonArray(jobj.getJSONArray("reports"));
		// A selection of -2 gives a plain list without radio buttons, and 0 adds no positive
		// button.
		final AlertDialog dlg = UiUtils.createListDialog(activity, activity.getString(R.string.select_report), items, -2, 0, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				final String report_code = items.get(which).code;
				// Every report of one document uses the same path, code plus .pdf in the app files
				// directory, whichever report_code was chosen.
				final File file = new File(new ContextWrapper(activity).getFilesDir(), code + ".pdf");
				try {
					final JSONObject jo = new JSONObject();
					jo.put("action", "downloadDocument")
							.put("code", code)
							.put("type", type)
							.put("type2", type2)
							.put("report_code", report_code)
							.put("waybill_id", waybillId)
							.put("save_to_file", file.getAbsolutePath())
					;
					ApiClient.sendRequest(jo, R.string.receiving_data_ell, activity, new PdfOpenRequest(activity, file));
				} catch (final JSONException e) {
				}
				dialog.dismiss();
			}
		}, null, null);
		dlg.show();
	}
}
