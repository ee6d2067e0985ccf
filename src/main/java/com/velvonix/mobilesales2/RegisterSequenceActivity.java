/*
 * Lets the user enter or scan a code for an invoice sequence and save it, in one of two modes set
 * by the "success" extra. In success mode the code must match the optional pattern setting and
 * must not already exist in invoices or balance_debit. It is then written to the invoice, the
 * balance is registered and a history entry is added, all in one transaction. Otherwise the code
 * is logged in bad_sequences. Scanning starts CaptureActivity with a fresh request id and picks up
 * the result from SCAN_EVENT broadcasts, which are received from onCreate until onDestroy.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.google.zxing.client.android.CaptureActivity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.InvoiceOperations;
import app.invoice.UserSession;

import java.util.regex.Pattern;

import app.util.SoundPlayer;

public class RegisterSequenceActivity extends DatabaseViewActivity {
	public EditText codeEdit;
	public Button saveButton;
	/**
	 * Id sent with the latest CaptureActivity start; the scan receiver compares incoming
	 * request_id extras against it.
	 */
	public long requestId;
	public int objectType, objectId;
	public boolean success;
	public String code, sequenceCode, objectCode;

	public final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "scan" actions with a matching request id are used. The "finish" broadcast sent
			// back on the same action carries a different action extra, so this receiver ignores
			// it.
			if ("scan".equals(intent.getStringExtra("action"))) {
				if (intent.getLongExtra("request_id", 0) == requestId) {
					codeEdit.setText(intent.getStringExtra("code"));
					SoundPlayer.play(RegisterSequenceActivity.this, R.raw.found, 5000);
					sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
				}
			}
		}
	};

	/**
	 * Left empty, so the back key does not leave this screen; the save and "not printed" buttons
	 * are the ways shown here that call finish().
	 */
	@Override
	public final void onBackPressed() {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Missing extras default to id 0, object type 1, success false and null strings.
		objectId = intent.getIntExtra("id", 0);
		objectType = intent.getIntExtra("object", 1);
		success = intent.getBooleanExtra("success", false);
		objectCode = intent.getStringExtra("object_code");
		sequenceCode = intent.getStringExtra("sequence_code");
		code = intent.getStringExtra("code");
		
		setTitle(success ? R.string.register_code : R.string.register_bad_code);
		
		View view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.register_sequence, null);
		addToContent(view);
		
		((TextView) view.findViewById(R.id.codeView)).setText(success ? R.string.register_code : R.string.register_bad_code);
		
		codeEdit = (EditText) view.findViewById(R.id.codeEdit);
		// For a "MANUAL" object the field starts with the prefix setting for this object type, for
		// example MANUAL_SEQ_PATTERN_DEFAULT_PREFIX_1, or empty if unset. For any other object it
		// starts with the passed code.
		codeEdit.setText("MANUAL".equals(objectCode) ? UserSession.getInstance(this).settings.getString("MANUAL_SEQ_PATTERN_DEFAULT_PREFIX_" + objectType, "") : code);
		codeEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String code = s.toString();
				// Save is allowed only for 5 to 25 characters inclusive: "ABCD" disables it and
				// "ABCDE" enables it. The text set on the line above happened before this watcher
				// was added, so that text is not checked here.
				saveButton.setEnabled(code.length() >= 5 && code.length() <= 25);
			}

			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
		});
		
		((Button) view.findViewById(R.id.readBarCodeBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current time serves as a unique request id, so a result from an earlier scan
				// request is ignored by the receiver.
				requestId = System.currentTimeMillis();
				startActivity(new Intent(RegisterSequenceActivity.this, CaptureActivity.class).putExtra("request_id", requestId));
			}
		});
		
		createBottomLayout();

		saveButton = addIconButton(getString(R.string.save), 0.5f, 0, new View.OnClickListener() {
			public void onClick(View v) {
				String value = codeEdit.getText().toString();
				UserSession session = UserSession.getInstance(RegisterSequenceActivity.this);
				String sequencePattern = session.settings.getString("MANUAL_SEQ_PATTERN_" + objectType, "");
				// An empty pattern setting skips the check. matches() needs the whole value to fit
				// the pattern: "[A-Z]{2}\d{4}" accepts "AB1234" but rejects "AB12345".
				if (!ApiClient.isEmpty(sequencePattern) && !Pattern.compile(sequencePattern).matcher(value).matches()) {
					UiUtils.showErrorDialog(RegisterSequenceActivity.this, String.format(getString(R.string.sequence_not_matched_to_pattern_fmt), sequencePattern));
					return;
				}
				// Each availability check shows its own error dialog when it fails, so returning
				// here leaves the screen open for another try.
				if (success) {
					if (!isCodeAvailable(RegisterSequenceActivity.this, "invoices", value)) {
						return;
					}
					if (!isCodeAvailable(RegisterSequenceActivity.this, "balance_debit", value)) {
						return;
					}
					// The invoice total is read before the transaction starts and is passed as the
					// amount of the history entry.
					double debitValue = DatabaseHelper.queryDouble("select total from invoices where _id=?", new String[] { String.valueOf(objectId) });
					// If any step throws, setTransactionSuccessful is skipped and endTransaction
					// rolls back the code update, the balance registration and the history entry
					// together.
					ApiClient.database.beginTransaction();
					try {
						ApiClient.database.execSQL("update invoices set register_bad_sequence=0,code=? where _id=?", new Object[] { value, objectId });
						InvoiceOperations.registerBalance(RegisterSequenceActivity.this, objectId);
						SoundPlayer.addHistory(RegisterSequenceActivity.this, "invoice", value, "", "", debitValue, null, null);
						ApiClient.database.setTransactionSuccessful();
					} finally {
						ApiClient.database.endTransaction();
					}
				} else {
					// In failure mode only this row is inserted; the invoice itself is not
					// changed.
					ApiClient.database.execSQL("insert into bad_sequences (sequence_code, object, value, date, user_code) values(?, ?, ?, ?, ?)", new Object[] {
							sequenceCode, objectCode, value, (int)CommonHelpers.currentTimeDividedBy(1000L), UserSession.getInstance(RegisterSequenceActivity.this).userCode
					});
				}
				// The result carries object type, id and success flag so the caller can tell which
				// object was handled and how.
				setResult(Activity.RESULT_OK, new Intent().putExtra("object", objectType).putExtra("id", objectId).putExtra("success", success));
				finish();
			}
		});
		// The initial state depends only on the text not being empty, so a prefilled code shorter
		// than 5 characters still enables save until the first edit.
		saveButton.setEnabled(!ApiClient.isEmpty(codeEdit.getEditableText().toString()));

		// Enabled only in failure mode; it returns the same result as save without writing
		// anything.
		addIconButton(getString(R.string.not_printed), 0.5f, 0, new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_OK, new Intent().putExtra("object", objectType).putExtra("id", objectId).putExtra("success", success));
				finish();
			}
		}).setEnabled(!success);
		
		IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
		ApiClient.registerReceiverCompat(this, scanReceiver, filter);
	}

	@Override
	public final void onDestroy() {
		unregisterReceiver(scanReceiver);
		super.onDestroy();
	}
	
	// Shows an error and returns false when the code already exists in the given table.
	public static boolean isCodeAvailable(RegisterSequenceActivity context, String table, String value) {
		boolean ok = true;
		// The table name is concatenated into the SQL, so it must be a fixed name such as
		// "invoices" or "balance_debit". Only whether a first row exists is checked, and the
		// cursor is closed before any dialog is shown.
		Cursor cursor = ApiClient.database.rawQuery("select code from " + table + " where code=?", new String[] { value });
		boolean exists = cursor.moveToNext();
		cursor.close();
		if (exists) {
			UiUtils.showErrorDialog(context, String.format(context.getString(R.string.record_already_exists_fmt), table, context.getString(R.string.code), value));
			ok = false;
		}
		return ok;
	}
	
}
