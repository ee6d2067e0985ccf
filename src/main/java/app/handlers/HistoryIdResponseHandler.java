/*
 * Handles a server reply on the history screen: unless an error is shown, it cancels the invoice
 * whose id the reply carries, shows any "info" text in an info dialog, and refreshes the list.
 */
package app.handlers;

import app.db.ApiClient;
import app.invoice.InvoiceOperations;
import com.velvonix.mobilesales2.HistoryActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryIdResponseHandler extends ApiClient.ResponseCallback {

    public final HistoryActivity activity;

    public HistoryIdResponseHandler(HistoryActivity context) {
        super();
        this.activity = context;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        HistoryActivity activity = this.activity;
        // Stops here when showErrorIfAny reports an error, so nothing is cancelled or refreshed on
        // a failed reply.
        if (ApiClient.showErrorIfAny(activity, res, 2)) return;

        InvoiceOperations.cancelInvoice(activity, true, res.getInt("id"));

        if (res.has("info"))
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_info, res.getString("info")).show();

        activity.refreshList();
    }
}
