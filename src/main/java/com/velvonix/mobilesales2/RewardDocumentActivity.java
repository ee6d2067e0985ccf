/*
 * Screen for attaching a reward document code to an invoice. It loads the invoice's customer codes
 * and any stored "Reward document" parameter, then shows that code in an edit field with a check
 * button, a camera icon for scanning and a promo view. Any edit invalidates the checked code: the
 * use button stays enabled only for empty text until a successful check (CheckResponseHandler)
 * sets documentCode and enables it again. Use replaces the invoice's parameter row with
 * documentCode, or removes it when documentCode is empty.
 */
package com.velvonix.mobilesales2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.zxing.client.android.CaptureActivity;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.db.DatabaseHelper;

public class RewardDocumentActivity extends DatabaseViewActivity {
	public String customerCode, customerAddressCode;
	public int invoiceId;
	public View documentView, promoView;
	public String documentCode;
	public Button checkButton, useButton;
	public RightDrawableEditText documentEdit;
	public long requestId;

	public final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("scan".equals(intent.getStringExtra("action"))) {
				if (intent.getLongExtra("request_id", 0) == requestId) {
					// Scanned codes may carry a part after ";", and only the first part is kept:
					// "RD123;7" becomes "RD123".
					String[] codeWithSub = intent.getStringExtra("code").split(";");
					documentEdit.setText(codeWithSub[0]);
					sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
				}
			}
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		invoiceId = getIntent().getIntExtra("invoice_id", 0);
		Cursor cursor = ApiClient.database.rawQuery("select * from invoices where _id=?", new String[] { String.valueOf(invoiceId) });
		// If the invoice row is missing, both customer codes stay null and are sent that way by
		// the check request.
		if (cursor.moveToNext()) {
			customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
			customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
		}
		cursor.close();

		documentCode = DatabaseHelper.queryString(
				"select value from invoice_params where invoice_id=? and code=?",
				new String[] { String.valueOf(invoiceId), "Reward document" }
		);

		documentView = LayoutInflater.from(this).inflate(R.layout.reward_document_edit, null);
		documentEdit = (RightDrawableEditText) documentView.findViewById(R.id.rewardDocumentEdit);
		// The text is set before the watcher is added below, so the loaded documentCode is not
		// cleared by it.
		documentEdit.setText(documentCode);
		promoView = LayoutInflater.from(this).inflate(R.layout.promo_dlg, null);
		contentLayout.addView(documentView);
		contentLayout.addView(promoView);
		
		createBottomLayout();
		addButton(getString(R.string.cancel), 0.5f, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		useButton = addIconButton(getString(R.string.use_this_document), 0.5f, 0, new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting before inserting leaves at most one "Reward document" row for the
				// invoice. An empty documentCode just removes the parameter.
				ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new String[] { String.valueOf(invoiceId), "Reward document" });
				if (!ApiClient.isEmpty(documentCode)) {
					ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new String[] { String.valueOf(invoiceId), "Reward document", documentCode });
				}
				finish();
			}
		});
		documentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing documentCode means use with non-empty text waits for a new check. Use
				// with empty text removes the stored parameter.
				documentCode = null;
				promoView.setVisibility(View.GONE);
				checkButton.setEnabled(s.length() > 0);
				useButton.setEnabled(s.length() == 0);
			}

			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
		});
		checkButton = (Button) documentView.findViewById(R.id.checkBtn);
		// At start, check is enabled only when a stored code was loaded.
		checkButton.setEnabled(!ApiClient.isEmpty(documentCode));
		checkButton.setOnClickListener(new RewardDocumentActivity$CheckClickListener(this));
		
		documentEdit.setRightDrawable(R.drawable.camera);
		documentEdit.setRightDrawableClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestId = System.currentTimeMillis();
				startActivity(new Intent(RewardDocumentActivity.this, CaptureActivity.class).putExtra("request_id", requestId));
			}
		});
		
		// Shows the promo for the loaded code, or hides the view when the field is empty.
		refreshPromo();
		
		IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
		ApiClient.registerReceiverCompat(this, scanReceiver, filter);
	}

	@Override
	public final void onDestroy() {
		unregisterReceiver(scanReceiver);
		super.onDestroy();
	}
	
	public final void refreshPromo() {
		String value = documentEdit.getEditableText().toString();
		if (ApiClient.isEmpty(value)) {
			promoView.setVisibility(View.GONE);
		} else {
			// The reward document code is mapped to a promo through
			// crm_reward_documents.promo_code, and the promo's _id fills the view.
			int id = DatabaseHelper.queryInt(
					"select b._id from crm_reward_documents a inner join promos b on b.code=a.promo_code where a.code=?",
					new String[] { value }
			);
			PromosActivity.fillPromoView(this, promoView, id);
			promoView.setVisibility(View.VISIBLE);
		}
	}
}
