/*
 * Collects a support message and sends it to the server as a "putSupportTicket" request carrying
 * the typed text, the hidden data extra and the ticket id. The send button stays disabled while
 * the request runs, and the reply callback turns it back on. On success the screen shows the
 * server's "info" text or a default message, returns RESULT_OK and closes. On an error the screen
 * stays open with the text kept, so the user can try again.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.ApiClient;
import app.db.UiUtils;

/**
 * Writes a support ticket, or the answer to one ("ticket_id"), and sends it to the server. The
 * "text" extra fills the message in advance; "data" (for example the request that failed) goes
 * along unseen.
 */
public class SupportCaseActivity extends DatabaseLockActivity {

	/**
	 * The action name is also used by SyncErrorReportListener, so both build the same request
	 * shape.
	 */
	public static final String ACTION = "putSupportTicket";

	public EditText textEdit;
	public Button sendButton;
	public String data;
	public int ticketId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_case);
		Intent intent = getIntent();
		data = intent.getStringExtra("data");
		// A missing extra gives 0, which means a new ticket, and the title is picked on that
		// basis.
		ticketId = intent.getIntExtra("ticket_id", 0);
		setTitle(ticketId == 0 ? R.string.open_support_ticket : R.string.respond);
		textEdit = (EditText) findViewById(R.id.textEdit);
		String text = intent.getStringExtra("text");
		if (!ApiClient.isEmpty(text))
			textEdit.setText(text);
		sendButton = (Button) findViewById(R.id.sendBtn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	public final void send() {
		// Trimming makes text made only of whitespace count as empty.
		String text = textEdit.getText().toString().trim();
		if (ApiClient.isEmpty(text)) {
			UiUtils.showErrorDialog(this, getString(R.string.support_ticket_text_empty));
			return;
		}
		try {
			JSONObject request = new JSONObject();
			request.put("action", ACTION);
			request.put("text", text);
			// A null data value is sent as "", so the "data" key is always present.
			request.put("data", data == null ? "" : data);
			request.put("ticket_id", ticketId);
			// Disabling the button stops a second tap from sending the ticket twice while the
			// first request is still running.
			sendButton.setEnabled(false);
			ApiClient.sendRequest(request, R.string.sending_data_ell, this, new ApiClient.ResponseCallback() {
				@Override
				public void onResult(JSONObject reply) throws JSONException {
					// The button is re-enabled before the error check, so a failed send can be
					// retried.
					sendButton.setEnabled(true);
					if (ApiClient.showErrorIfAny(SupportCaseActivity.this, reply, 2))
						return;
					Toast.makeText(SupportCaseActivity.this, reply.optString("info", getString(R.string.support_ticket_sent)), Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				}
			});
		} catch (JSONException e) {
			// Only put can throw here, and it does so before the button is disabled, so the button
			// stays usable.
			UiUtils.showErrorDialog(this, e.getMessage());
		}
	}
}
