package com.velvonix.mobilesales2;

import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.ApiClient;

/**
 * The "notify" button of a failed sync: sends the error and the failed request to support as a
 * ticket, without asking.
 */
public final class SyncErrorReportListener implements View.OnClickListener {

    public final SyncActivity activity;

    public SyncErrorReportListener(SyncActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            JSONObject request = new JSONObject();
            request.put("action", SupportCaseActivity.ACTION);
            request.put("text", activity.errorDescView.getText().toString());
            request.put("data", activity.currentRequest == null ? "" : activity.currentRequest.toString());
            request.put("ticket_id", 0);
            ApiClient.sendRequest(request, R.string.sending_data_ell, activity, new ApiClient.ResponseCallback() {
                @Override
                public void onResult(JSONObject reply) throws JSONException {
                    if (ApiClient.showErrorIfAny(activity, reply, 2))
                        return;
                    // Sent once: the button stays off so the same error is not reported twice.
                    activity.notifyBtn.setEnabled(false);
                    Toast.makeText(activity, reply.optString("info", activity.getString(R.string.support_ticket_sent)), Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
        }
    }
}
