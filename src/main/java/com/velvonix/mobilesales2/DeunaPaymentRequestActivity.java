/*
 * Shows a payment QR code with the amount and comment from the starting intent, and waits for that
 * transaction to be confirmed. Confirmation arrives either as a matching broadcast or as a reply
 * to the manual status check run by StatusCheckClickListener. Both paths go through
 * finishWithResult, and the finished flag ensures only the first one returns RESULT_OK with the
 * payment details. Leaving early asks for confirmation and returns RESULT_CANCELED.
 */
package com.velvonix.mobilesales2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeunaPaymentRequestActivity extends DatabaseDynActivity {
	/**
	 * Set once a result has been chosen, whether paid or cancelled; it lets back work normally and
	 * blocks a second result.
	 */
	public boolean finished;
	/**
	 * Used to match incoming broadcasts and sent with each status request.
	 */
	public String transactionId;
	
	@Override
	public final void onBackPressed() {
		// Before a result exists, back needs confirmation, and confirming cancels the payment
		// screen.
		if (finished) {
			super.onBackPressed();
		} else {
			UiUtils.createSimpleDialog(this,
		        	getString(R.string.leave),
		        	getString(R.string.leave_confirm),
		        	R.string.yes,
		        	R.string.no,
		            new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			finished = true;
		        			setResult(RESULT_CANCELED);
		        			finish();
		        		}
		        	}, null, true).show();
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deuna_payment_request);

		transactionId = getIntent().getStringExtra("transaction_id");
		String qrCode = getIntent().getStringExtra("qr");
		// strip the data URI prefix, keeping only the base64 payload
		if (qrCode.startsWith("data:image")) {
			// Keeps only the part after the first comma; for example, "data:image/png;base64,AAAA"
			// becomes "AAAA". A plain base64 string is left as it is.
			int startPos = qrCode.indexOf(',');
			if (startPos != -1) {
				qrCode = qrCode.substring(startPos + 1);
			}
		}
        byte[] qrBytes = Base64.decode(qrCode, Base64.DEFAULT);
		((ImageView)findViewById(R.id.qrCodeBtn)).setImageBitmap(BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length));

		// The amount and comment are shown in bold through an HTML string.
		String hint = ""+getString(R.string.amount)+": <b>"+ApiClient.currencyFormat.format(getIntent().getDoubleExtra("amount", 0))+"</b>"
				+ "<br>"+getString(R.string.comment)+": <b>"+getIntent().getStringExtra("comment")+"</b>";
		((TextView)findViewById(R.id.hintView)).setText(ApiClient.fromHtml(hint));
		findViewById(R.id.statusBtn).setOnClickListener(new StatusCheckClickListener(this));
		IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.CUSTOM_MESSAGE_EVENT");
		// Registered here and unregistered in onDestroy, so it listens only while this screen
		// exists.
		ApiClient.registerReceiverCompat(this, statusReceiver, filter);
	}
	
	public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			// Only a payment-successful broadcast for this transaction id finishes the screen. A
			// broadcast with bad or incomplete JSON is ignored, and the screen stays open.
			if ("deuna.paymentSuccessful".equals(action)) {
				try {
					JSONObject data = new JSONObject(intent.getStringExtra("data"));
					if (transactionId.equals(data.getString("transaction_id"))) {
						finishWithResult(data);
					}
				} catch (JSONException ex) {
				}
			}
		}
	};
	
	@Override
	public final void onDestroy() {
		unregisterReceiver(statusReceiver);
		super.onDestroy();
	}
	
	/**
	 * Only the first call that reads all seven fields sets a result; later broadcasts or status
	 * replies do nothing. A missing field throws JSONException and leaves the next call free to
	 * finish.
	 */
	public final void finishWithResult(JSONObject jresponse) throws JSONException {
		if (!finished) {
			// The caller receives the seven payment fields as string extras under the same names
			// as the JSON keys.
			setResult(RESULT_OK, new Intent()
					.putExtra("transaction_id", jresponse.getString("transaction_id"))
					.putExtra("transaction_reference", jresponse.getString("transaction_reference"))
					.putExtra("number", jresponse.getString("number"))
					.putExtra("branch_id", jresponse.getString("branch_id"))
					.putExtra("pos_id", jresponse.getString("pos_id"))
					.putExtra("name", jresponse.getString("name"))
					.putExtra("identity", jresponse.getString("identity")));
			finished = true;
			finish();
		}
	}
}
