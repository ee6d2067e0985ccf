/*
 * Records a customer payment against a set of invoices or a single order, stores it in the local
 * database and prints it. onCreate loads the payable rows into invoiceRows and the allowed payment
 * types into typeSpinner. Choosing a type rebuilds the extra input fields from that type's JSON
 * config in balance_debit_payment_concepts. Watchers keep the header amount in paymentEdit and the
 * per-row amounts in step, using suppressWatchers so their own edits do not re-trigger each other,
 * and updateConfirmButton gates submission. Confirming can pass through a signature screen and a
 * provider flow (startDatafast, startMicropagos or startDeuna), whose results go into
 * paymentParams. save then validates everything and writes the payment and its applications in one
 * transaction.
 */
package com.velvonix.mobilesales2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.quarenia.api.SmrApiClient;
import com.quarenia.api.data.ChargeRequestAPI;
import com.quarenia.api.data.Invoice;
import com.google.zxing.client.android.CaptureActivity;
import com.velvonix.mobilesales2.components.DateEditText;
import com.velvonix.mobilesales2.components.ImageList;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.db.ApiClient.ResponseCallback;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.CustomerUtil;
import app.invoice.DocumentSequence;
import app.invoice.IdItem;
import app.invoice.InvoiceOperations;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;

import config.Preferences;

import payment.type.PaymentType;
import payment.model.Amounts;
import payment.model.DetailedTransaction;
import mapping.ResultMapper;
import app.util.SoundPlayer;
import mpos.MposIntegration;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.db.ApiClient.database;
import static app.db.ApiClient.dateFormatDayMonthYear;
import static app.db.ApiClient.dateFormatIso;
import static app.db.ApiClient.dateFromTimestamp;
import static app.db.ApiClient.groupedFormat;
import static app.db.ApiClient.isEmpty;
import static app.db.ApiClient.registerReceiverCompat;
import static app.db.ApiClient.roundScale;
import static app.db.ApiClient.startOfDay;
import static app.db.ApiClient.toEpochSeconds;
import static app.db.ApiClient.truncate;
import static app.db.ApiClient.zeroString;

/**
 * The form's state lives in public fields. onCreate, the type listener and the activity results
 * fill invoiceRows, fields and paymentParams, and save reads them back.
 */
public class PaymentEditActivity extends DatabaseViewActivity {
	/**
	 * Returned by photoListener.registerImage for every image.
	 */
	public static final int NO_VALUE = 0;
	/**
	 * Read from the customer_code intent extra. onCreate calls equals on it, so the extra must be
	 * present.
	 */
	public String customerCode;
	/**
	 * Set from the customer, with USD as the fallback when empty. In invoice mode each loaded row
	 * then overwrites it with that row's currency_code, so the last row read decides the stored
	 * currency.
	 */
	public String currencyCode;
	public String customerName;
	/**
	 * When non-empty, the screen pays one order from the invoices table instead of balance_debit
	 * invoice rows, and retention is disabled.
	 */
	public String orderCode;
	/**
	 * Latest expire date allowed for type 2. It is computed when the expire_date field is built,
	 * and null means fillValues applies no upper limit.
	 */
	public Date maxDate;
	/**
	 * Created on the first sendMposPayment call and reused on later attempts, with its apiKey
	 * refreshed each time.
	 */
	public MposIntegration mposConfig;
	/**
	 * Header total. It stays disabled until a type is selected, and again for ids 3, 103 and 4,
	 * which makes invoiceAmountWatcher ignore it.
	 */
	public EditText paymentEdit;
	public Spinner typeSpinner;
	public LinearLayout fieldsLayout;
	/**
	 * Keyed by invoice _id. SparseArray keeps its keys sorted, so valueAt walks rows in ascending
	 * id order, not in the query's expire_date order. Every loop over rows here, including the
	 * oldest-first check in save, follows that order.
	 */
	public final SparseArray<PaymentInvoiceRow> invoiceRows = new SparseArray<>();
	/**
	 * One payable row: values read when the screen loaded, plus the inflated row view that holds
	 * valueEdit, value2Edit and payment2Layout.
	 */
	public static final class PaymentInvoiceRow {
		public final int invoiceId;
		public final String code;
		/**
		 * Open balance at load time. It caps the row amount in amountFocusListener,
		 * invoiceAmountWatcher and save.
		 */
		public final double balance;
		/**
		 * The row's amount column, or the order total in order mode. Retention via the checkbox is
		 * offered only when balanceSum is at least this value.
		 */
		public final double amountDue;
		public final double balanceSum;
		public final View row;
		/**
		 * Bases for retention rates: retention1Spinner and subtotal-based rules use subtotal,
		 * while retention2Spinner and the other rules use taxes.
		 */
		public final double taxes, subtotal;
		/**
		 * Amount withheld through retentionCheckBox. save adds it to the header total in the
		 * obligated-payment check.
		 */
		public double retained;

		public PaymentInvoiceRow(int invoiceId, int status, String code, double balance, double amountDue, double subtotal, double taxes, View row) {
			this.invoiceId = invoiceId;
			this.status = status;
			this.code = code;
			this.balance = balance;
			// Sums balance over every balance_debit entry sharing this code, so each constructed
			// row costs one query. Retention types display this sum as the row balance.
			this.balanceSum = DatabaseHelper.queryDouble("select sum(balance) from balance_debit where code=?", new String[]{ code });
			this.amountDue = amountDue;
			this.subtotal = subtotal;
			this.taxes = taxes;
			this.row = row;
			this.retained = 0;
		}

		/**
		 * Comes from the quota column, or is fixed at 1 for order rows. Retention types need 1 on
		 * every row, otherwise the button stays off and save refuses.
		 */
		public final int status;
	}
	/**
	 * Binds one configured input to its view. type decides how getValue2 reads the view, how
	 * setFieldValue writes it and which checks fillValues runs.
	 */
	public static final class PaymentField {
		public final View view;
		public final String type;
		public final String title;
		public final String key;
		/**
		 * Checked by fillValues only for string fields; a value of 0 turns the check off.
		 * createTextField also uses maxLength for the input length filter.
		 */
		public final int minLength;
		public final int maxLength;
		public String value; // only used for 'hidden' field type
		/**
		 * Rule names from config. fillValues checks only isInt, isDocumentCode and isDocumentAuth;
		 * any other name has no effect.
		 */
		public final ArrayList<String> rules;

		public PaymentField(int minLength, int maxLength, View view, String key, String type, String title) {
			this.key = key;
			this.type = type;
			this.title = title;
			this.minLength = minLength;
			this.maxLength = maxLength;
			this.view = view;
			this.value = "";
			this.rules = new ArrayList<>();
		}

		/**
		 * Appends entries in array order. Repeated names are kept and simply checked again.
		 */
		public final void addRules(JSONArray rulesArray) throws JSONException {
			for (int i = 0; i < rulesArray.length(); i++) {
				rules.add(rulesArray.getString(i));
			}
		}

		/**
		 * Text and date fields return the typed text, spinner fields return the selected
		 * OptionItem code (null when nothing is selected), and hidden or any other type returns
		 * the stored value.
		 */
		public final String getValue2() {
			if ("string".equals(type) || "int".equals(type)) {
				return ((EditText)view).getEditableText().toString();
			} else if ("foreign_key".equals(type) || "lookup".equals(type)) {
				OptionItem item = (OptionItem)((Spinner) view).getSelectedItem();
				return item == null ? null : item.code;
			} else if ("date".equals(type)) {
				return ((DateEditText)view).getEditableText().toString();
			}

			return value;
		}
	}
	/**
	 * Rebuilt on every type selection in creation order, which is also layout order. findField
	 * returns the first field with a matching key.
	 */
	public final ArrayList<PaymentField> fields = new ArrayList<>();
	/**
	 * Keys from the type config's duplicate array, or null when the config has none.
	 */
	public ArrayList<String> duplicateFields = null;
	public Button submitButton;
	/**
	 * Fraction digits for amounts, from mobilvendor.payment.digits (default 2). It feeds
	 * decimalFormat and every roundScale call on stored balances.
	 */
	public int decimalDigits;
	public DecimalFormat decimalFormat;
	/**
	 * Set once save has stored the payment. While non-empty it blocks another save, keeps photos
	 * in onDestroy and makes back finish with a result. A failed transaction resets it to null so
	 * saving can be retried.
	 */
	public String transactionCode;
	/**
	 * Id of the selected IdItem, including 103 and the provider ids. save maps 103 to 3 in its own
	 * local copy only.
	 */
	public int paymentType;
	/**
	 * Set while code rewrites amount fields, so amountWatcher and invoiceAmountWatcher return at
	 * once instead of recalculating from half-updated rows.
	 */
	public boolean suppressWatchers = false;
	public Spinner retention1Spinner, retention2Spinner;
	public int maxPrintTimes;
	public int printCount;
	public int paymentId;
	/**
	 * Id of the stored payment: a new temporary id for new payments, or paymentId when editing. It
	 * links every retention and application record.
	 */
	public int newPaymentId;
	public String paymentCode;
	public String duplicateValidation;
	/**
	 * Absolute amount of the payment being edited, 0 for a new one. It decides how amounts are
	 * spread over the rows on load and whether zero row amounts may pass save.
	 */
	public double originalAmount;
	/**
	 * Epoch-seconds base for the postdated cheque limit: the current time when
	 * CHEQUE_VALIDATE_METHOD is 1, or the earliest row date when it is 0.
	 */
	public int earliestExpireDate;
	public int chequeValidateMethod;
	/**
	 * True when a loaded row matches obligatedPayment.invoiceId. Then save requires the full
	 * balance and back is blocked until a save succeeds.
	 */
	public boolean hasObligatedPayment = false;
	public SmrApiClient smrApiClient;
	public String obligatedHint;
	public int obligatedInvoiceId;
	/**
	 * Timestamp sent with the latest scan request. scanReceiver drops results that carry another
	 * id.
	 */
	public long scanRequestId;
	/**
	 * Whether retentionCheckBox is offered. It ends up true only for a new payment with exactly
	 * one eligible invoice row and an active customer retention.
	 */
	public boolean retentionEnabled = false;
	/**
	 * Customer retention_p. onCreate uses it to preselect the matching rate in retention1Spinner.
	 */
	public double retentionPercent;
	public CheckBox retentionCheckBox;
	/**
	 * Per-type setting mobilvendor.payment.<type>.photos. It is both the cap checked in
	 * photoListener and the minimum count save requires.
	 */
	public int maxPhotos;
	public ImageList imageList;
	/**
	 * Values from the signature, provider results and photos. save stores them apart from the form
	 * params and removes form keys that clash with them.
	 */
	public final HashMap<String, OptionItem> paymentParams = new HashMap<>();
	public String salesDepartmentCode;
	/**
	 * Header total of the saved payment, returned to the caller by finishWithResult.
	 */
	public double paidAmount;
	/**
	 * Customer balance from CustomerUtil.getBalance with the loaded invoice ids. When it is
	 * positive, save refuses an overpayment (advance) unless check_balance is turned off.
	 */
	public double customerBalance;
	public String customerAddressCode;
	/**
	 * Attached to every row edit, valueEdit and value2Edit. It normalizes the typed text, then
	 * either refreshes the button (id 4) or rewrites the header as the sum of all row amounts.
	 */
	public final TextWatcher amountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// Programmatic updates skip the whole recalculation. invoiceAmountWatcher relies on
			// this when it spreads the header over the rows.
			if (suppressWatchers) return;
			// A null Editable comes from direct calls in onCreate and retentionSelectedListener.
			// It skips normalization and only runs the total step.
			EditText editText = s == null ? null : findEditByHash(PaymentEditActivity.this, s.hashCode());
			if (editText != null) {
				double value = UiUtils.parseDoubleOrDefault(s.toString(), 0.0, decimalFormat);
				String normalized = decimalFormat.format(value);
				// If formatting changes the text, for example 12.5 becomes 12.50 with two digits,
				// the formatted text is written back and this pass stops. The setText call fires
				// the watcher again with text that is already normalized.
				if (!normalized.equals(s.toString())) {
					editText.setText(normalized);
					return;
				}
			}

			// Credit-note payments (id 4) keep the header fixed at the edited payment's amount, so
			// only the button state is refreshed.
			if (PaymentEditActivity.this.paymentType == 4) {
				updateConfirmButton();
			} else {
				// Suppression stops invoiceAmountWatcher from redistributing the header that is
				// being derived from the rows.
				suppressWatchers = true;
				paymentEdit.setText(decimalFormat.format(getEnteredTotal()));
				suppressWatchers = false;
				updateConfirmButton();
			}
		}
	};

	/**
	 * Copies form fields into values (columns) and params. On the first invalid field it
	 * throws an Exception whose message is shown to the user.
	 */
	public final void fillValues(int paymentType, ContentValues values, HashMap<String, OptionItem> params) throws Exception {
		// With no visible create_date field, the start of today is used. createTimestamp stays the
		// start of today and is the reference for both date checks below.
		PaymentField paymentField = findField("create_date");
		Date createDate = startOfDay(new Date());
		int createTimestamp = toEpochSeconds(createDate);
		values.put("create_date", paymentField == null ? createTimestamp : toEpochSeconds(dateFormatIso.parse(paymentField.getValue2())));

		// A create date later than the current second is rejected with the create-date label.
		if (values.getAsInteger("create_date") > (int) CommonHelpers.currentTimeDividedBy(1000L)) {
			throw new Exception(getString(R.string.create_date) + ": " + getString(R.string.invalid_value));
		}
		// A date equal to the start of today, whether defaulted or picked, becomes the current
		// second. For example, picking today stores the moment of saving instead of midnight.
		if (values.getAsInteger("create_date") == createTimestamp) {
			values.put("create_date", (int) CommonHelpers.currentTimeDividedBy(1000L));
		}

		paymentField = findField("expire_date");
		if (paymentField == null) {
			// Without an expire_date field, the expire date is the start of the create date's day.
			values.put("expire_date", toEpochSeconds(startOfDay(dateFromTimestamp(values.getAsInteger("create_date")))));
		} else {
			Date selectedDate = dateFormatIso.parse(paymentField.getValue2()); // date field
			// Compared with the start of today, not with the chosen create date, so any date from
			// today onward passes.
			if (toEpochSeconds(selectedDate) < createTimestamp) {
				throw new Exception(getString(R.string.expire_date) + ": " + getString(R.string.invalid_value));
			}
			values.put("expire_date", (int)(selectedDate.getTime() / 1000));
			// The postdated checks run only for type 2 when the expire date is later than the
			// create date. With a create date of today (which becomes now), an expire date of
			// today is earlier and skips them.
			if (paymentType == 2 && values.getAsInteger("expire_date") > values.getAsInteger("create_date")) {
				// maxDate is exclusive at millisecond precision: a selected date just after it
				// fails with the formatted maximum in the message.
				if (maxDate != null && selectedDate.getTime() > maxDate.getTime()) {
					throw new Exception(getString(R.string.max_date_fmt, dateFormatDayMonthYear.format(maxDate)));
				}
				// show warnings only on postdated cheques
				Cursor cursor = database.rawQuery("select max_postdated_checks,postdated_checks,postdated_checks_amount from customer_policies where code=? and sales_department_code=?", new String[]{ customerCode, salesDepartmentCode });
				String maxPostdatedChequesWarning = null;
				// Blocks once the recorded count has reached the policy maximum, for example 3
				// recorded against a maximum of 3. A missing policy row or a null maximum or count
				// lets the payment through.
				if (cursor.moveToNext() && !cursor.isNull(0) && !cursor.isNull(1) && cursor.getInt(1) >= cursor.getInt(0)) {
					maxPostdatedChequesWarning = getString(R.string.customer_has_postdated_cheques_fmt, customerCode, String.valueOf(cursor.getInt(1)), groupedFormat.format(cursor.getDouble(2)), String.valueOf(cursor.getInt(0)));
				}
				cursor.close();
				if (!isEmpty(maxPostdatedChequesWarning)) {
					throw new Exception(maxPostdatedChequesWarning);
				}
			}
		}

		// Defaults these columns to empty strings, so the insert and the edit update have values
		// even when the type shows none of these fields.
		values.put("comment", "");
		values.put("number", "");
		values.put("account", "");

		for (PaymentField field : this.fields) {
			// Dates were handled above; skipping them keeps their raw text out of the columns and
			// params.
			if ("create_date".equals(field.key) || "expire_date".equals(field.key)) continue;
			String value = field.getValue2();
			String key = field.key;
			String typeLabel = field.type;

			if ("string".equals(typeLabel)) {
				// Length limits apply only to string fields, and 0 disables a limit. Fields of
				// type int get only the rules below.
				if (field.minLength > 0 && value.length() < field.minLength) {
					throw new Exception(CommonHelpers.builderOf(field.title, ": ").append(getString(R.string.invalid_value)).toString());
				}
				if (field.maxLength > 0 && value.length() > field.maxLength) {
					throw new Exception(CommonHelpers.builderOf(field.title, ": ").append(getString(R.string.invalid_value)).toString());
				}
			} else if ("foreign_key".equals(typeLabel)) {
				// A bank or foreign-key spinner with no selection, or with an empty code, fails
				// here.
				if (isEmpty(value)) {
					throw new Exception(CommonHelpers.builderOf(field.title, ": ").append(getString(R.string.invalid_value)).toString());
				}
			}

			// Empty values skip all rules, so an optional field with rules may stay blank when
			// minLength is 0.
			if (!isEmpty(value)) {
				for (String rule : field.rules) {
					if ("isInt".equals(rule)) {
						// Digits only, with no sign or separators: 0123 passes, while 12.5 and -3
						// fail.
						if (!Pattern.compile("[0-9]+").matcher(value).matches()) {
							throw new Exception(getString(R.string.field_not_matched_to_pattern_fmt, field.title, "[0-9]+"));
						}
					} else if ("isDocumentCode".equals(rule)) {
						// The document format rules apply only when the COUNTRY_CODE setting is
						// EC, which is also the default when the setting is missing. Other
						// countries accept any text.
						if ("EC".equalsIgnoreCase(UserSession.getInstance(this).settings.getString("COUNTRY_CODE", "EC"))) {
							if (!Pattern.compile("[0-9]{3}\\-[0-9]{3}\\-[0-9]{9}").matcher(value).matches()) {
								throw new Exception(getString(R.string.field_not_matched_to_pattern_fmt, field.title, "[0-9]{3}\\-[0-9]{3}\\-[0-9]{9}"));
							}
						}
					} else if ("isDocumentAuth".equals(rule)) {
						if ("EC".equalsIgnoreCase(UserSession.getInstance(this).settings.getString("COUNTRY_CODE", "EC"))) {
							if (!Pattern.compile("[0-9]{10}|[0-9]{37}|[0-9]{49}").matcher(value).matches()) {
								throw new Exception(getString(R.string.field_not_matched_to_pattern_fmt, field.title, "[0-9]{10}|[0-9]{37}|[0-9]{49}"));
							}
						}
					}
				}
			}
			// These four keys become balance_debit columns. Any other non-empty value becomes a
			// param with an empty second field; empty values for other keys are dropped.
			if ("comment".equals(key) || "number".equals(key) || "account".equals(key) || "bank_code".equals(key)) {
				values.put(key, value);
			} else if (!isEmpty(value)) {
				params.put(key, new OptionItem(value, ""));
			}
			// Besides its param, a validUntilMonth or validUntilYear value is copied as an integer
			// into vu_month or vu_year. Integer.parseInt throws on text that is not a number, and
			// fillValues' caller shows that message.
			if ("validUntilMonth".equals(key)) {
				values.put("vu_month", Integer.parseInt(value));
			} else if ("validUntilYear".equals(key)) {
				values.put("vu_year", Integer.parseInt(value));
			}
		}
	}

	/**
	 * Enables submitBtn according to how the header total compares with the sum of the row amounts
	 * for the selected type.
	 */
	public final void updateConfirmButton() {
		IdItem selectedItem = (IdItem)typeSpinner.getSelectedItem();
		// No selected type, as with an empty adapter, leaves the button disabled.
		if (selectedItem == null) {
			submitButton.setEnabled(false);
		} else {
			// Positive when the header exceeds the rows. For example, a header of 120.00 over rows
			// of 100.00 gives 20.
			double enteredTotal = UiUtils.getFormattedDouble(paymentEdit, decimalFormat) - getEnteredTotal();
			// Default rule: the header must equal the row total within 0.0001.
			boolean enabled = Math.abs(enteredTotal) < 0.0001;

			// With the CreateAdvancePayment right, non-retention types may overpay. A difference
			// of 20 then enables the button, while -0.01 does not.
			if (UserSession.getInstance(this).hasRight("CreateAdvancePayment")
					&& selectedItem.id != 3
					&& selectedItem.id != 103) {
				enabled = enteredTotal > -1e-07;
			}
			// Of these ids only 4 changes the result. Credit notes need rows that do not exceed
			// the fixed header, so the difference must be at least 0.
			if (selectedItem.id == 1
					|| selectedItem.id == 103
					|| selectedItem.id == 3
					|| selectedItem.id == 4
					|| selectedItem.id == 5
					|| selectedItem.id == 6
					|| selectedItem.id == 7) {
				if (selectedItem.id == 4) {
					enabled = enteredTotal >= 0;
				}
			}

			// Retention types need status 1 on every row. One row with another status disables the
			// button whatever the amounts are.
			if (selectedItem.id == 3 || selectedItem.id == 103) {
				for (int i = 0; i < invoiceRows.size(); i++) {
					if (invoiceRows.valueAt(i).status != 1) {
						enabled = false;
					}
				}
			}

			submitButton.setEnabled(enabled);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Settings and the amount format must be ready before any row text is formatted below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_edit);
		imageList = findViewById(R.id.imageList);
		// photoListener caps the images and refreshes the button when they change.
		imageList.setActionListener(photoListener);
		UserSession userSession = UserSession.getInstance(this);
		// Comes from mobilvendor.validate_payment_duplicates; this screen only stores it.
		duplicateValidation = userSession.settings.getString("mobilvendor.validate_payment_duplicates", "");
		chequeValidateMethod = userSession.settings.getInt(0, "CHEQUE_VALIDATE_METHOD");
		// Read from settings here; this screen uses it nowhere else.
		maxPrintTimes = userSession.settings.getInt(0, "mobilvendor.payment.max_print_times");
		decimalDigits = userSession.settings.getInt(2, "mobilvendor.payment.digits");
		// Builds a grouped pattern with decimalDigits fraction zeros. When decimalDigits is 0 no
		// decimal point is added, so amounts show as whole numbers.
		decimalFormat = new DecimalFormat("#,##0" + (decimalDigits > 0 ? "." : "") + zeroString(decimalDigits));
		SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// An obligated payment is set in the Settings preferences. Its hint is shown on open, and
		// save clears these keys after success.
		obligatedHint = sharedPreferences.getString("obligatedPayment.hint", "");
		obligatedInvoiceId = sharedPreferences.getInt("obligatedPayment.invoiceId", 0);
		LinearLayout invoicesLayout = (LinearLayout)findViewById(R.id.invoicesLayout);
		invoicesLayout.setEnabled(false);
		customerCode = getIntent().getStringExtra("customer_code");
		orderCode = getIntent().getStringExtra("order_code");
		// The address is kept only when this customer is the session's current customer; otherwise
		// it is empty.
		customerAddressCode = customerCode.equals(UserSession.getInstance(this).customerCode) ?
				(UserSession.getInstance(this).customerAddressCode != null ? UserSession.getInstance(this).customerAddressCode : "")
				: "";
		// A non-zero payment_id switches to editing. The stored code and absolute amount are
		// loaded, and later only credit-note type 4 is offered.
		paymentId = getIntent().getIntExtra("payment_id", 0);
		if (paymentId != 0) {
			Cursor cursor = database.rawQuery("select code,amount,type from balance_debit where _id=?", new String[]{ String.valueOf(paymentId) });
			if (cursor.moveToNext()) {
				paymentCode = cursor.getString(0);
				originalAmount = Math.abs(cursor.getDouble(1));
			}
			cursor.close();
		}
		// At least one active link between the customer and an active retention makes the customer
		// a candidate. The checks after loading narrow this further.
		if (DatabaseHelper.queryInt("select count(a.retention_code) from customers_in_retentions a " +
						"inner join retentions b on b.code=a.retention_code " +
						"where a.customer_code=? and a.status=1 and b.status=1",
				new String[]{customerCode}) > 0) {
			this.retentionEnabled = true;
		}
		// A customer not found leaves name, percent and currency unset. currencyCode then falls
		// back to USD below.
		Cursor cursor = database.rawQuery("select name,identity_,retention_p,currency_code from customers where code=?", new String[]{ customerCode });
		if (cursor.moveToNext()) {
			customerName = cursor.getString(0);
			retentionPercent = cursor.getDouble(2);
			currencyCode = cursor.getString(3);
		}
		cursor.close();
		if (isEmpty(currencyCode)) {
			currencyCode = "USD";
		}

		if (isEmpty(orderCode)) {
			// In invoice mode the invoice_ids extra is required; its length is read without a null
			// check.
			int[] invoiceIds = getIntent().getIntArrayExtra("invoice_ids");
			// The leading 0 in the id list keeps the SQL valid when the array is empty. Balances
			// from 0.005 up are shown, except when editing a zero-amount payment, where fully paid
			// invoices (balance 0) are included too.
			StringBuilder sql = new StringBuilder(isEmpty(paymentCode) || originalAmount != 0 ? "select * from balance_debit where type=0 and balance>=0.005 and customer_code=? and _id in (0" : "select * from balance_debit where type=0 and balance>=0.0 and customer_code=? and _id in (0");
			StringBuilder invoicesStr = new StringBuilder();
			// sql gets ",id" for each id after the placeholder, while invoicesStr gets a plain
			// comma list for CustomerUtil.getBalance. For example, ids {7, 9} give "in (0,7,9)"
			// and "7,9".
			for (int i = 0; i < invoiceIds.length; i++) {
				sql.append(",");
				if (i != 0) invoicesStr.append(",");
				sql.append(String.valueOf(invoiceIds[i]));
				invoicesStr.append(String.valueOf(invoiceIds[i]));
			}
			sql.append(") order by expire_date");
			// Remaining amount of the edited payment still to be shown on rows; it shrinks as each
			// row takes its share.
			double paymentBalance = originalAmount;
			// Row edits get their watchers attached while text is being set, so suppression is on
			// until every row is built.
			suppressWatchers = true;
			LinearLayout container = invoicesLayout;
			View.OnFocusChangeListener focusListener = this.amountFocusListener;
			TextWatcher watcher = this.amountWatcher;
			// Method 1 bases the postdated limit on now. Method 0, inside the loop, uses the
			// earliest row expire_date.
			if (chequeValidateMethod == 1) { // min from current date
				this.earliestExpireDate = (int) CommonHelpers.currentTimeDividedBy(1000L);
			}
			cursor = database.rawQuery(sql.toString(), new String[]{ customerCode });
			while (cursor.moveToNext()) {
				View row = LayoutInflater.from(this).inflate(R.layout.payment_edit_invoice_row, null);
				// Department and currency are overwritten by each row, so the last row read
				// decides both.
				salesDepartmentCode = cursor.getString(cursor.getColumnIndex("sales_department_code"));
				currencyCode = cursor.getString(cursor.getColumnIndex("currency_code"));
				int invoiceId = cursor.getInt(cursor.getColumnIndex("_id"));
				// The row status comes from the quota column.
				int status = cursor.getInt(cursor.getColumnIndex("quota"));
				String invoiceCode = cursor.getString(cursor.getColumnIndex("code"));
				double invoiceBalance = cursor.getDouble(cursor.getColumnIndex("balance"));
				double invoiceAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
				double subtotal = cursor.getDouble(cursor.getColumnIndex("subtotal"));
				double taxes = cursor.getDouble(cursor.getColumnIndex("taxes"));
				int invoiceCreateDate = cursor.getInt(cursor.getColumnIndex("expire_date"));
				// A row matching the stored obligated invoice id turns on the full-payment
				// requirement and the back-press block.
				if (obligatedInvoiceId == invoiceId) {
					hasObligatedPayment = true;
				}
				if (chequeValidateMethod == 0) { // min value from expire date
					if (earliestExpireDate == 0) {
						earliestExpireDate = invoiceCreateDate;
					}
					earliestExpireDate = Math.min(earliestExpireDate, invoiceCreateDate);
				}

				EditText amountEdit = (EditText)row.findViewById(R.id.valueEdit);
				EditText amount2Edit = (EditText)row.findViewById(R.id.value2Edit);
				((TextView)row.findViewById(R.id.codeView)).setText(invoiceCode);
				((TextView)row.findViewById(R.id.balanceView)).setText(decimalFormat.format(invoiceBalance));
				// A new payment proposes each row's full balance.
				if (paymentId == 0) {
					amountEdit.setText(decimalFormat.format(invoiceBalance));
					invoiceRows.append(invoiceId, new PaymentInvoiceRow(invoiceId, status, invoiceCode, invoiceBalance, invoiceAmount, subtotal, taxes, row));
				} else { // show money used on payment only
					// When editing, the payment's amount fills rows in query order. For example,
					// 150 over balances of 100 and 80 shows 100 and 50; a third row would show 0.
					double paidMoney = Math.min(invoiceBalance, paymentBalance);
					amountEdit.setText(decimalFormat.format(paidMoney));
					invoiceRows.append(invoiceId, new PaymentInvoiceRow(invoiceId, status, invoiceCode, invoiceBalance, invoiceAmount, subtotal, taxes, row));
					paymentBalance -= paidMoney;
				}
				amountEdit.addTextChangedListener(watcher);
				amountEdit.setOnFocusChangeListener(focusListener);
				// Both edits carry the invoice id as tag, which amountFocusListener uses to find
				// the row's balance.
				amountEdit.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
				amount2Edit.addTextChangedListener(watcher);
				amount2Edit.setOnFocusChangeListener(focusListener);
				amount2Edit.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
				container.addView(row);
			}
			cursor.close();
			if (isEmpty(salesDepartmentCode)) {
				salesDepartmentCode = UserSession.getInstance(this).salesDepartmentCode;
			}
			customerBalance = CustomerUtil.getBalance(this, customerCode, salesDepartmentCode, invoicesStr.toString());
			// Retention through the checkbox needs a new payment with exactly one row. The
			// customer must still qualify from the check above.
			if (this.retentionEnabled && this.paymentId == 0 && invoiceRows.size() == 1) {
				this.retentionEnabled = true;
			} else {
				this.retentionEnabled = false;
			}
			if (this.retentionEnabled) {
				PaymentInvoiceRow row = invoiceRows.valueAt(0);
				// The single row also needs status 1 and a summed balance for its code that covers
				// its amount.
				this.retentionEnabled = this.retentionEnabled && row.balanceSum >= row.amountDue && row.status == 1;
			}
		} else { // order code payments
			// Order payments never offer the retention checkbox.
			this.retentionEnabled = false;
			((TextView)findViewById(R.id.invoicesToPayLabel)).setText(R.string.orders_to_pay);
			cursor = database.rawQuery("select * from invoices where code=?", new String[]{ orderCode });
			if (cursor.moveToNext()) {
				View row = LayoutInflater.from(this).inflate(R.layout.payment_edit_invoice_row, null);
				salesDepartmentCode = cursor.getString(cursor.getColumnIndex("sales_department_code"));
				int invoiceId = cursor.getInt(cursor.getColumnIndex("_id"));
				String invoiceCode = cursor.getString(cursor.getColumnIndex("code"));
				double originalAmount = cursor.getDouble(cursor.getColumnIndex("total"));
				// Adds the amounts of non-invoice balance_debit entries tied to this order to its
				// total. Payments are stored with negative amounts, so a total of 200 with one
				// payment of 50 leaves 150.
				double balance = cursor.getDouble(cursor.getColumnIndex("total")) + DatabaseHelper.queryDouble("select sum(amount) from balance_debit where type!=0 and order_code=?", new String[]{ orderCode });
				// Rounded to the payment digits, so float residue from the sum does not show in
				// the row or block a full payment.
				balance = roundScale(decimalDigits, balance);
				double subtotal = cursor.getDouble(cursor.getColumnIndex("subtotal"));
				double taxes = cursor.getDouble(cursor.getColumnIndex("taxes"));
				int invoiceCreateDate = cursor.getInt(cursor.getColumnIndex("create_date"));
				// Matched against the order's invoices _id, which is also the row key used below.
				if (obligatedInvoiceId == invoiceId) {
					hasObligatedPayment = true;
				}
				// For orders, the create_date column feeds earliestExpireDate.
				if (chequeValidateMethod == 0) { // min value from create date
					if (earliestExpireDate == 0) {
						earliestExpireDate = invoiceCreateDate;
					}
					earliestExpireDate = Math.min(earliestExpireDate, invoiceCreateDate);
				}

				EditText amountEdit = (EditText)row.findViewById(R.id.valueEdit);
				EditText amount2Edit = (EditText)row.findViewById(R.id.value2Edit);
				((TextView)row.findViewById(R.id.codeView)).setText(invoiceCode);
				((TextView)row.findViewById(R.id.balanceView)).setText(decimalFormat.format(balance));
				amountEdit.setText(decimalFormat.format(balance));
				// Order rows get status 1 and the order total as amountDue.
				invoiceRows.append(invoiceId, new PaymentInvoiceRow(invoiceId, 1, invoiceCode, balance, originalAmount, subtotal, taxes, row));
				amountEdit.addTextChangedListener(amountWatcher);
				amountEdit.setOnFocusChangeListener(amountFocusListener);
				amountEdit.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
				amount2Edit.addTextChangedListener(amountWatcher);
				amount2Edit.setOnFocusChangeListener(amountFocusListener);
				amount2Edit.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
				invoicesLayout.addView(row);
			}
			cursor.close();
		}
		if (isEmpty(salesDepartmentCode)) {
			salesDepartmentCode = UserSession.getInstance(this).salesDepartmentCode;
		}
		// Watchers become active only after every row is built and filled.
		suppressWatchers = false;

		// With PayOldInvoicesFirst, only id 3 is offered unless the caller passed oldest=true.
		boolean enforceSequentialInvoices = UserSession.getInstance(this).hasRight("PayOldInvoicesFirst") && !getIntent().getBooleanExtra("oldest", false);

		String sql = enforceSequentialInvoices ? "enabled_for_app=1 and _id=3" : "enabled_for_app=1";
		// Id 3 is never offered for order payments.
		if (!isEmpty(orderCode)) sql += " and _id!=3";
		ArrayList<IdItem> paymentTypes;
		if (paymentId == 0) {
			paymentTypes = IdItem.queryItems("select _id,description from balance_debit_payment_concepts where " + sql + " order by priority,_id", null);
			// Id 3 gets ", %" appended, and id 103 (labeled retention) is inserted right after it;
			// both share id 3's config.
			int retentionIndex = IdItem.indexOfId(paymentTypes, 3);
			if (retentionIndex != -1) {
				paymentTypes.get(retentionIndex).label = CommonHelpers.appendBoth(new StringBuilder(), paymentTypes.get(retentionIndex).label, ", %");
				paymentTypes.add(retentionIndex + 1, new IdItem(103, getString(R.string.retention)));
			}
			// Provider types 1002 and 1003 are appended at the end when their apps are marked
			// installed, but not while the type list is restricted.
			if (userSession.settings.getBoolean("datamovil.installed", false) && !enforceSequentialInvoices) {
				paymentTypes.add(new IdItem(1002, getString(R.string.credit_card) + " (" + getString(R.string.data_movil) + ")"));
			}
			if (userSession.settings.getBoolean("micropagos.installed", false) && !enforceSequentialInvoices) {
				paymentTypes.add(new IdItem(1003, getString(R.string.microcobros)));
			}
		} else { // only credit note payments when editing
			// Editing offers only the credit-note type.
			paymentTypes = new ArrayList<>();
			paymentTypes.add(new IdItem(4, getString(R.string.credit_note)));
		}
		ArrayAdapter<IdItem> adapter = IdItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, paymentTypes);
		// contentLayout is also set, presumably so the add* helpers place new fields in
		// fieldsLayout.
		contentLayout = fieldsLayout = (LinearLayout)findViewById(R.id.fieldsLayout);
		submitButton = (Button) findViewById(R.id.submitBtn);
		paymentEdit = (EditText) findViewById(R.id.paymentEdit);
		this.retentionCheckBox = (CheckBox)findViewById(R.id.customerWillEmitRetentionCheckBox);
		// Visibility is changed again by the type listener, which hides the checkbox whenever the
		// retention spinners are shown.
		this.retentionCheckBox.setVisibility(this.retentionEnabled ? View.VISIBLE : View.GONE);
		// Valid only while retentionEnabled, which guarantees exactly one row at index 0.
		this.retentionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PaymentInvoiceRow row = invoiceRows.valueAt(0);
				if (isChecked) {
					double amount = 0;
					// Each active retention of the customer contributes its base times its rate.
					// For example, a subtotal of 100 at 10 plus taxes of 12 at 30 give 10 + 3.6 =
					// 13.60.
					Cursor cursor = database.rawQuery("select b.* from customers_in_retentions a " +
									"inner join retentions b on b.code=a.retention_code " +
									"where a.customer_code=? and a.status=1 and b.status=1",
							new String[]{customerCode});
					while (cursor.moveToNext()) {
						String base = cursor.getString(cursor.getColumnIndex("base"));
						double value = cursor.getDouble(cursor.getColumnIndex("value"));
						// Any base other than subtotal is applied to the row's taxes.
						double baseAmount = "subtotal".equals(base) ? row.subtotal : row.taxes;
						amount += baseAmount * value * 0.01;
					}
					cursor.close();
					// Rounded with round2, then deducted from the proposed row amount. A balance
					// of 112 then shows 98.40.
					row.retained = ApiClient.round2(amount);
					EditText amountEdit = (EditText)row.row.findViewById(R.id.valueEdit);
					amountEdit.setText(decimalFormat.format(row.balance - row.retained));
				} else {
					EditText amountEdit = (EditText)row.row.findViewById(R.id.valueEdit);
					// Unchecking restores the full balance in the row.
					amountEdit.setText(decimalFormat.format(row.balance));
				}
			}
		});
		// Typing a header amount spreads it over the rows; leaving the field normalizes it.
		paymentEdit.addTextChangedListener(invoiceAmountWatcher);
		paymentEdit.setOnFocusChangeListener(invoiceFocusListener);
		// Stays disabled until a type is picked, because updateConfirmButton and the watchers
		// depend on paymentType.
		paymentEdit.setEnabled(false);
		typeSpinner = (Spinner)findViewById(R.id.typeSpinner);
		typeSpinner.setAdapter(adapter);
		// A single available type leaves nothing to choose, so the spinner is locked.
		typeSpinner.setEnabled(adapter.getCount() > 1);
		// Subtotal-based rates fill retention1Spinner and tax-based rates fill retention2Spinner.
		// Each list gets a None entry with an empty code at position 0.
		ArrayList<OptionItem> paymentRetentions = OptionItem.queryItems("select code,description,value from retentions where status=1 and base='subtotal' order by value", null);
		for (OptionItem item : paymentRetentions) {
			item.label = String.valueOf(item.value) + "% " + item.label;
		}
		paymentRetentions.add(0, new OptionItem("", getString(R.string.none)));
		ArrayAdapter<OptionItem> adapterRet1 = OptionItem.createSpinnerAdapter(R.layout.spinner_small_text, this, paymentRetentions);
		ArrayList<OptionItem> paymentRetentions2 = OptionItem.queryItems("select code,description,value from retentions where status=1 and base='tax' order by value", null);
		for (OptionItem item : paymentRetentions2) {
			item.label = String.valueOf(item.value) + "% " + item.label;
		}
		paymentRetentions2.add(0, new OptionItem("", getString(R.string.none)));
		ArrayAdapter<OptionItem> adapterRet2 = OptionItem.createSpinnerAdapter(R.layout.spinner_small_text, this, paymentRetentions2);
		retention1Spinner = (Spinner)findViewById(R.id.retention1Spinner);
		retention1Spinner.setAdapter(adapterRet1);
		// A spinner holding only None stays disabled.
		retention1Spinner.setEnabled(adapterRet1.getCount() > 1);
		retention1Spinner.setOnItemSelectedListener(retentionSelectedListener);
		// Preselects the subtotal rate equal to the customer's retention_p, compared as an exact
		// double. When nothing matches, setSelection gets -1.
		if (this.retentionPercent != 0) {
			int selectedIndex = -1;
			for (int i = 0; i < paymentRetentions.size(); i++) {
				if (paymentRetentions.get(i).value == this.retentionPercent) {
					selectedIndex = i;
					break;
				}
			}
			retention1Spinner.setSelection(selectedIndex);
		}
		retention2Spinner = (Spinner)findViewById(R.id.retention2Spinner);
		retention2Spinner.setAdapter(adapterRet2);
		retention2Spinner.setEnabled(adapterRet2.getCount() > 1);
		retention2Spinner.setOnItemSelectedListener(retentionSelectedListener);
		// Rebuilds the whole form for the selected type: enablement, retention controls, photo
		// settings, row balances and the fields from config.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// reset layout according to payment type
				paymentEdit.setEnabled(true);
				// Only the first row's amount edit is re-enabled here. Retention type 3 then
				// disables every row's edits below.
				if (invoiceRows.size() > 0) {
					EditText amountEdit = (EditText)invoiceRows.valueAt(0).row.findViewById(R.id.valueEdit);
					amountEdit.setEnabled(true);
				}
				paymentType = ((IdItem)typeSpinner.getSelectedItem()).id;
				// The retention spinners appear only for ids 3 and 103. The checkbox, when
				// offered, is shown only for the other types.
				int retentionVisibility = (paymentType == 3 || paymentType == 103) ? View.VISIBLE : View.GONE;
				findViewById(R.id.retentionLayout).setVisibility(retentionVisibility);
				if (PaymentEditActivity.this.retentionEnabled) {
					// Hiding the spinners shows the checkbox and vice versa. A checked box is
					// unchecked when it becomes visible, which restores the row's full balance.
					PaymentEditActivity.this.retentionCheckBox.setVisibility(retentionVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
					if (PaymentEditActivity.this.retentionCheckBox.getVisibility() == View.VISIBLE && PaymentEditActivity.this.retentionCheckBox.isChecked()) {
						PaymentEditActivity.this.retentionCheckBox.setChecked(false);
					}
				}
				// Second amount lines start hidden; selecting a tax rate in retention2Spinner
				// reveals them.
				for (int i = 0; i < invoiceRows.size(); i++) {
					View row = invoiceRows.valueAt(i).row;
					View payment2Layout = row.findViewById(R.id.payment2Layout);
					payment2Layout.setVisibility(View.GONE);
				}

				switch (paymentType) {
					// Credit notes fix the header at the edited payment's amount and lock it.
					case 4:
						paymentEdit.setEnabled(false);
						paymentEdit.setText(decimalFormat.format(originalAmount));
						break;
					// Retention types lock the header. Type 3 also locks the row edits because its
					// amounts come from the rates, while 103 lets them be typed.
					case 3:
					case 103:
						paymentEdit.setEnabled(false);
						boolean invoicesListFullyRetained = true;
						for (int i = 0; i < invoiceRows.size(); i++) {
							PaymentInvoiceRow row = invoiceRows.valueAt(i);
							EditText amountEdit = (EditText) row.row.findViewById(R.id.valueEdit);
							EditText amount2Edit = (EditText) row.row.findViewById(R.id.value2Edit);
							amountEdit.setEnabled(paymentType != 3);
							amount2Edit.setEnabled(paymentType != 3);
							if (row.status != 1) invoicesListFullyRetained = false;
						}
						// Replays the current rate selections so the row amounts match them
						// without waiting for the user to reselect.
						if (retention1Spinner.getSelectedItem() != null) {
							retentionSelectedListener.onItemSelected(retention1Spinner, null, retention1Spinner.getSelectedItemPosition(), retention1Spinner.getSelectedItemId());
						}
						if (retention2Spinner.getSelectedItem() != null) {
							retentionSelectedListener.onItemSelected(retention2Spinner, null, retention2Spinner.getSelectedItemPosition(), retention2Spinner.getSelectedItemId());
						}
						// Warns, without blocking selection, when any row does not have status 1.
						// updateConfirmButton and save enforce this rule.
						if (!invoicesListFullyRetained) {
							UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.retention_payment_quotas_apply_warning));
						}
						break;
				}

				// photos config
				maxPhotos = UserSession.getInstance(PaymentEditActivity.this).settings.getInt(0, "mobilvendor.payment." + paymentType + ".photos");
				// Switching types drops photos taken for the previous type.
				PaymentEditActivity.this.imageList.clearImages();
				PaymentEditActivity.this.imageList.setVisibility(maxPhotos > 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.imagesLabel).setVisibility(PaymentEditActivity.this.imageList.getVisibility());

				for (int i = 0; i < invoiceRows.size(); i++) {
					PaymentInvoiceRow row = invoiceRows.valueAt(i);
					TextView balanceView = (TextView)row.row.findViewById(R.id.balanceView);
					// Retention types show the summed balance for the invoice code; other types
					// show the row's own balance.
					balanceView.setText(decimalFormat.format(retentionVisibility == View.VISIBLE ? row.balanceSum : row.balance));
				}
				// Old fields and views are discarded before the new config builds fresh ones.
				fields.clear();
				fieldsLayout.removeAllViews();
				// 103 reads the same config as 3.
				int paymentTypeTranslated = paymentType == 103 ? paymentType - 100 : paymentType;
				// populate PaymentField instances and view
				String rawJson = DatabaseHelper.queryString("select data from balance_debit_payment_concepts where _id=?", new String[]{ String.valueOf(paymentTypeTranslated) });
				// A missing config still yields a comment field.
				if (isEmpty(rawJson)) {
					rawJson = "{}";
				}
				try {
					// A JSONException anywhere in this block stops building the remaining fields;
					// the ones already created stay.
					JSONObject paymentConfig = new JSONObject(rawJson);
					// The comment field is always created first, with up to 100 characters.
					PaymentField field = createTextField("comment", "string", getString(R.string.comment), 0, 100);
					if (paymentConfig.has("fields")) {
						JSONObject fieldsConfig = paymentConfig.getJSONObject("fields");
						if (fieldsConfig.has("create_date")) {
							JSONObject createDateParams = fieldsConfig.getJSONObject("create_date");
							// create_date needs app_visible set to true, while the other fields
							// use visible.
							if (createDateParams.has("app_visible") && createDateParams.getBoolean("app_visible")) {
								field = createDateField("create_date", createDateParams.has("title") ? createDateParams.getString("title") : getString(R.string.date));
							}
						}
						if (fieldsConfig.has("expire_date")) {
							JSONObject expireDateParams = fieldsConfig.getJSONObject("expire_date");
							if (expireDateParams.has("visible") && expireDateParams.getBoolean("visible")) {
								field = createDateField("expire_date", expireDateParams.has("title") ? expireDateParams.getString("title") : getString(R.string.expire_date));
								// Only type 2 gets the credit check and the postdated limit.
								if (paymentTypeTranslated == 2) {
									maxDate = null;
									// Customers with has_credit 0 keep the default date of today,
									// so they cannot postdate.
									if (DatabaseHelper.queryInt("select has_credit from customers where code=?", new String[]{ customerCode }) == 0) {
										((DateEditText)field.view).setEnabled(false);
									}
									// VALIDATE_POSTDATED_CHEQUE is a day count. A value that is
									// not an integer leaves maxDate null and shows no hint.
									String days = UserSession.getInstance(PaymentEditActivity.this).settings.getString("VALIDATE_POSTDATED_CHEQUE", "");
									if (!isEmpty(days)) {
										try {
											int value = Integer.parseInt(days);
											// Adds the day count to earliestExpireDate but never
											// goes below now. For example, a base of 1,000,000
											// seconds and 30 days give 3,592,000 unless the
											// current time is later.
											maxDate = dateFromTimestamp(Math.max(earliestExpireDate + value * 86400, (int)(new Date().getTime() / 1000)));
											addTextView(getString(R.string.max_date_fmt, dateFormatDayMonthYear.format(maxDate))).setTextColor(Color.BLUE);
										} catch (Exception e) {
											// ignore
										}
									}
								}
							}
						}
						if (fieldsConfig.has("number")) {
							JSONObject numberParams = fieldsConfig.getJSONObject("number");
							if (numberParams.has("visible") && numberParams.getBoolean("visible")) {
								// The number field defaults to a maximum of 25 characters.
								field = createTextField("number", "string", numberParams.has("title") ? numberParams.getString("title") : getString(R.string.number), numberParams.has("min") ? numberParams.getInt("min") : 0, numberParams.has("max") ? numberParams.getInt("max") : 25);
								if (numberParams.has("rules")) {
									field.addRules(numberParams.getJSONArray("rules"));
								}
							}
						}
						if (fieldsConfig.has("account")) {
							JSONObject accountParams = fieldsConfig.getJSONObject("account");
							if (accountParams.has("visible") && accountParams.getBoolean("visible")) {
								// Type 3 gets an account field with a camera icon that opens the
								// scanner; the scanned code fills the field.
								if (paymentTypeTranslated == 3) {
									field = createAccountField(accountParams.has("title") ? accountParams.getString("title") : getString(R.string.account), accountParams.has("min") ? accountParams.getInt("min") : 0, accountParams.has("max") ? accountParams.getInt("max") : 50);
									((RightDrawableEditText)field.view).setRightDrawable(R.drawable.camera);
									((RightDrawableEditText)field.view).setRightDrawableClickListener(captureClickListener);
								} else {
									field = createTextField("account", "string", accountParams.has("title") ? accountParams.getString("title") : getString(R.string.account), accountParams.has("min") ? accountParams.getInt("min") : 0, accountParams.has("max") ? accountParams.getInt("max") : 50);
								}
								if (accountParams.has("rules")) {
									field.addRules(accountParams.getJSONArray("rules"));
								}
							}
						}
						if (fieldsConfig.has("bank_code")) {
							JSONObject bankParams = fieldsConfig.getJSONObject("bank_code");
							if (bankParams.has("visible") && bankParams.getBoolean("visible")) {
								// The filter object is required here; its keys become extra
								// equality conditions on banks.
								field = createBankField("bank_code", bankParams.has("title") ? bankParams.getString("title") : getString(R.string.bank), bankParams.getJSONObject("filter"));
							}
						}
					}
					if (paymentConfig.has("params")) {
						JSONObject paramsConfig = paymentConfig.getJSONObject("params");
						// Each param becomes one extra field keyed by its config name and stored
						// as a param, not a column.
						Iterator<String> paramKeys = paramsConfig.keys();
						while (paramKeys.hasNext()) {
							String paramKey = paramKeys.next();
							JSONObject paramConfig = paramsConfig.getJSONObject(paramKey);
							String paramType = paramConfig.getString("type");
							field = null;
							// string and int params default to a maximum of 100 characters.
							if ("string".equals(paramType) || "int".equals(paramType)) {
								field = createTextField(paramKey, paramType, paramConfig.getString("title"), paramConfig.has("min") ? paramConfig.getInt("min") : 0, paramConfig.has("max") ? paramConfig.getInt("max") : 100);
							} else if ("foreign_key".equals(paramType)) {
								String title = paramConfig.getString("title");
								paramConfig.getString("model");
								// foreign_key params are listed from the banks table with the
								// given filter; the model value is read but has no effect.
								field = createBankField(paramKey, title, paramConfig.getJSONObject("filter"));
							} else if ("lookup".equals(paramType)) {
								JSONArray lookupConfig = paramConfig.getJSONArray("lookup");
								Spinner spinner = addSpinner(paramConfig.getString("title"));
								spinner.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, PaymentEditActivity.this, OptionItem.fromJsonArray(lookupConfig)));
								// Lookup options come straight from the JSON array. Such fields
								// have no length limits and pass fillValues even when empty.
								field = new PaymentField(0, 0, spinner, paramKey, "lookup", paramConfig.getString("title"));
								fields.add(field);
							}
							// Other param types create no field, so their rules are skipped.
							if (field != null && paramConfig.has("rules")) {
								field.addRules(paramConfig.getJSONArray("rules"));
							}
						}
					}
					// A missing duplicate key resets the list to null for this type.
					if (paymentConfig.has("duplicate")) {
						duplicateFields = new ArrayList<>();
						JSONArray duplicates = paymentConfig.getJSONArray("duplicate");
						for (int i = 0; i < duplicates.length(); i++) {
							duplicates.getString(i);
							duplicateFields.add(duplicates.getString(i));
						}
					} else {
						duplicateFields = null;
					}
				} catch (JSONException e) {
				}
				// Runs after the fields are rebuilt so the button reflects the new type.
				updateConfirmButton();
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		// ValidateClickListener handles submitBtn clicks.
		submitButton.setOnClickListener(new ValidateClickListener(this));
		// Called with a null Editable, this skips normalization. For any type other than 4 it sets
		// the header to the sum of the initial row amounts, then refreshes the button.
		amountWatcher.afterTextChanged(null);
		updateConfirmButton();
		// The obligated-payment hint is shown each time the screen opens while one is pending.
		if (!isEmpty(obligatedHint)) {
			UiUtils.showInfoDialog(this, obligatedHint);
		}
		// No payment type available means nothing can be paid, so the screen closes after the
		// error.
		if (adapter.getCount() == 0) {
			UiUtils.showErrorDialog(this, getString(R.string.payment_not_available));
			finish();
		}
		// Scan results arrive as broadcasts on this action; onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
		registerReceiverCompat(this, scanReceiver, filter);
	}

	/**
	 * Header watcher that spreads a typed total over the rows in SparseArray order.
	 */
	public final TextWatcher invoiceAmountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// Also ignores the header while it is disabled, so locked types never rewrite the
			// rows.
			if (suppressWatchers || !paymentEdit.isEnabled()) return;
			EditText editText = s == null ? null : findEditByHash(PaymentEditActivity.this, s.hashCode());
			if (editText != null) {
				double value = UiUtils.parseDoubleOrDefault(s.toString(), 0.0, decimalFormat);
				String normalized = decimalFormat.format(value);
				if (!normalized.equals(s.toString())) {
					editText.setText(normalized);
					return;
				}
			}

			// Suppression keeps amountWatcher from summing the rows back into the header while
			// they are rewritten.
			suppressWatchers = true;
			// Parses the header as the amount still to place.
			double paymentTotal = UiUtils.getFormattedDouble(paymentEdit, decimalFormat);
			// Credit notes leave the rows as typed.
			if (PaymentEditActivity.this.paymentType != 4) {
				for (int i = 0; i < invoiceRows.size(); i++) {
					PaymentInvoiceRow row = invoiceRows.valueAt(i);
					EditText amountEdit = (EditText)row.row.findViewById(R.id.valueEdit);
					// Each row gets the smaller of its balance and what remains. For example, 150
					// over balances of 100 and 80 gives 100 and 50, and 50 gives 50 and 0.
					amountEdit.setText(decimalFormat.format(Math.min(row.balance, paymentTotal)));
					// Never subtracts a negative amount, so a negative header shows on each row
					// without growing the remainder.
					paymentTotal -= Math.max(Math.min(row.balance, paymentTotal), 0);
				}
			}
			suppressWatchers = false;

			updateConfirmButton();
		}
	};

	/**
	 * Rewrites the header in its formatted form when it loses focus.
	 */
	public final View.OnFocusChangeListener invoiceFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				EditText editText = (EditText)v;
				// Text that does not parse is normalized to the formatted default.
				String normalized = decimalFormat.format(UiUtils.getFormattedDouble(editText, decimalFormat));
				if (!normalized.equals(editText.getEditableText().toString())) {
					editText.setText(normalized);
				}
			}
		}
	};

	/**
	 * When a row edit loses focus, its value is clamped to that row's balance.
	 */
	public final View.OnFocusChangeListener amountFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// Both row edits were tagged with the invoice id in onCreate.
				int invoiceId = (Integer)v.getTag();
				EditText editText = (EditText)v;
				double value = UiUtils.getFormattedDouble(editText, decimalFormat);
				double balance = invoiceRows.get(invoiceId).balance;
				// For example, typing 95 against a balance of 80 leaves 80.00.
				String normalized = decimalFormat.format(Math.min(value, balance));
				if (!normalized.equals(editText.getEditableText().toString())) {
					editText.setText(normalized);
				}
			}
		}
	};

	/**
	 * Fills each row's retention amount from the chosen rate, then recomputes the header from the
	 * rows.
	 */
	public final AdapterView.OnItemSelectedListener retentionSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Rates are ignored unless a retention type is active; selecting type 3 or 103 replays
			// the current picks.
			if (PaymentEditActivity.this.paymentType != 3 && PaymentEditActivity.this.paymentType != 103) return;
			suppressWatchers = true;
			Spinner retentionSpinner = (Spinner)parent;
			OptionItem selectedItem = (OptionItem)retentionSpinner.getSelectedItem();

			for (int i = 0; i < invoiceRows.size(); i++) {
				PaymentInvoiceRow row = invoiceRows.valueAt(i);
				// retention2Spinner writes the second line from taxes, and retention1Spinner
				// writes the first line from subtotal.
				EditText amountEdit = (EditText)row.row.findViewById(retentionSpinner == retention2Spinner ? R.id.value2Edit : R.id.valueEdit);
				// The rate value is a percentage. For example, a subtotal of 250 at 2 gives 5.00,
				// and the None entry at 0 gives 0.00.
				double retentionAmount = (retentionSpinner == retention2Spinner ? row.taxes : row.subtotal) * selectedItem.value * 0.01;
				amountEdit.setText(decimalFormat.format(retentionAmount));
				if (retentionSpinner == retention2Spinner) {
					View layout2 = row.row.findViewById(R.id.payment2Layout);
					// The second line is shown only when a real tax rate is chosen, not None.
					layout2.setVisibility(isEmpty(selectedItem.code) ? View.GONE : View.VISIBLE);
				}
			}
			suppressWatchers = false;
			// Null input skips normalization and sums every row line into the header; type 3 and
			// 103 also count value2Edit.
			PaymentEditActivity.this.amountWatcher.afterTextChanged(null);

			PaymentEditActivity.this.updateConfirmButton();
		}

		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * Finds the amount edit whose hashCode equals the given value: paymentEdit first, then each
	 * row's valueEdit and, for ids 3 and 103, its value2Edit. Returns null when none match.
	 */
	public static EditText findEditByHash(PaymentEditActivity activityState, int hashCode) {
		EditText editText = activityState.paymentEdit;
		if (editText == null || editText.hashCode() != hashCode) {
			for (int i = 0; i < activityState.invoiceRows.size(); i++) {
				View row = activityState.invoiceRows.valueAt(i).row;
				editText = (EditText)row.findViewById(R.id.valueEdit);
				if (editText != null && editText.hashCode() == hashCode)
					return editText;
				// Second lines are searched only for retention types, the same rule
				// getEnteredTotal uses.
				if (activityState.paymentType == 3 || activityState.paymentType == 103) {
					editText = (EditText)row.findViewById(R.id.value2Edit);
					if (editText != null && editText.hashCode() == hashCode) {
						return editText;
					}
				}
			}
			return null;
		}
		return editText;
	}

	/**
	 * Request codes for startActivityForResult. Each result is routed by its code in
	 * onActivityResult.
	 */
	private static final int REQUEST_SIGNATURE = 1002;
	private static final int REQUEST_DATAFAST = 7731;
	private static final int REQUEST_CONFIRM_DEVICES = 1001;
	private static final int REQUEST_MICROPAGOS = 7732;
	private static final int REQUEST_DEUNA = 7733;

	/**
	 * Dialog 101 asks for confirmation. Yes starts the signature screen when required, otherwise
	 * the provider flow for the type or a direct save.
	 */
	@Override
	public final Dialog onCreateDialog(int id) {
		switch (id) {
			case 101: {
				return UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), getString(R.string.confirm_document_confirm), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Preferences settings = UserSession.getInstance(PaymentEditActivity.this).settings;
						// Signing is needed when either the global setting or the per-type setting
						// mobilvendor.payment.<type>.sign is on. After signing, onActivityResult
						// continues with the same routing.
						if (settings.getBoolean("mobilvendor.payment.sign", false) || settings.getBoolean("mobilvendor.payment." + paymentType + ".sign", false)) {
							startActivityForResult(new Intent(PaymentEditActivity.this, SignatureActivity.class), REQUEST_SIGNATURE);
						} else if (paymentType == 1002) {
							startDatafast();
						} else if (paymentType == 1003) {
							startMicropagos();
						} else if (paymentType == 201) {
							startDeuna();
						} else {
							// Types without a provider or signature are saved right away.
							save(false);
						}
					}
				}, null, true);
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fetches the datafast schema config from the server, then starts the card payment with its
	 * api_key. Errors from either step are shown in a dialog.
	 */
	public final void startDatafast() {
		try {
			final JSONObject request = new JSONObject().put("action", "getSchemaConfig").put("schema", "datafast");
			ApiClient.sendRequest(request, R.string.receiving_data_ell, PaymentEditActivity.this, new ResponseCallback() {
				@Override
				public void onResult(JSONObject response) throws JSONException {
					// A server error response stops here after being shown.
					if (ApiClient.showErrorIfAny(PaymentEditActivity.this, response, 2)) return;
					try {
						sendMposPayment(PaymentEditActivity.this, response.getString("api_key"));
					} catch (Exception e) {
						UiUtils.showErrorDialog(PaymentEditActivity.this, e.getMessage());
					}
				}
			});
		} catch (JSONException e) {
			UiUtils.showErrorDialog(this, e.getMessage());
		}
	}

	/**
	 * Fetches the micropagos config, builds the client from it, and starts the external charge
	 * with one entry per row.
	 */
	public final void startMicropagos() {
		try {
			final JSONObject request = new JSONObject().put("action", "getSchemaConfig").put("schema", "micropagos").put("app", "mobilvendor");
			ApiClient.sendRequest(request, R.string.receiving_data_ell, PaymentEditActivity.this, new ResponseCallback() {
				@Override
				public void onResult(JSONObject response) throws JSONException {
					if (ApiClient.showErrorIfAny(PaymentEditActivity.this, response, 2)) return;
					// An environment value of 2 selects PRODUCTION; any other value selects QA.
					smrApiClient = new SmrApiClient.Builder(PaymentEditActivity.this)
							.setApiKey(response.getString("api_key"))
							.setDistributor(response.getString("distributor"))
							.setEnvironment(response.getInt("environment") == 2 ? "PRODUCTION" : "QA")
							.setCollector(UserSession.getInstance(PaymentEditActivity.this).userCode)
							.create();
					try {
						Intent intent = new Intent("com.quarenia.micropagos.action.CHARGE", smrApiClient.getApiUri());
						ArrayList<Invoice> invoices = new ArrayList<>();
						double total = 0;
						for (int i = 0; i < invoiceRows.size(); i++) {
							PaymentInvoiceRow row = invoiceRows.valueAt(i);
							EditText amountEdit = (EditText)row.row.findViewById(R.id.valueEdit);
							double value = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
							// Each amount is rounded to 2 places before it is sent and summed, and
							// the total is rounded again. For example, 10.005 and 5.004 become
							// 10.01 and 5.00, giving 15.01.
							value = roundScale(2, value);
							// Only digits and dots are kept from the invoice code, so separators
							// and letters are dropped.
							invoices.add(new Invoice(row.code.replaceAll("[^\\d.]", ""), value));
							total += value;
						}
						total = roundScale(2, total);
						// The reference is the next document number read without consuming it;
						// save advances the sequence. The shop keeper name is cut to 20
						// characters.
						intent.putExtra("com.quarenia.micropagos.extras.CHARGE_DATA", new ChargeRequestAPI.Builder()
								.setInvoices(invoices)
								.setReference(getDocumentNumber(false))
								.setShopKeeper(truncate(20, customerName))
								.setTotal(total)
								.create()
								.rawData());
						// onActivityResult handles the result under REQUEST_MICROPAGOS.
						startActivityForResult(intent, REQUEST_MICROPAGOS);
					} catch (Exception e) {
						UiUtils.showErrorDialog(PaymentEditActivity.this, e.getMessage());
					}
				}
			});
		} catch (JSONException e) {
			UiUtils.showErrorDialog(this, e.getMessage());
		}
	}

	/**
	 * Requests a payment from the server for the current amounts, then opens
	 * DeunaPaymentRequestActivity with the returned QR data.
	 */
	public final void startDeuna() {
		try {
			JSONObject dataObject = new JSONObject().put("action", "deuna.requestPayment");
			// The header's displayed text is sent as is, formatting included.
			dataObject.put("amount", paymentEdit.getEditableText().toString());
			JSONArray details = new JSONArray();
			for (int i = 0; i < invoiceRows.size(); i++) {
				PaymentInvoiceRow row = invoiceRows.valueAt(i);
				EditText amountEdit = row.row.findViewById(R.id.valueEdit);
				double value = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
				// Rows with 0 are left out of the details.
				if (value > 0) {
					JSONObject item = new JSONObject().put("id", row.invoiceId).put("code", row.code).put("balance", row.balance).put("amount", value);
					details.put(item);
				}
			}
			dataObject.put("details", details);

			final JSONObject request = dataObject;
			ApiClient.sendRequest(request, R.string.receiving_data_ell, PaymentEditActivity.this, new ResponseCallback() {
				@Override
				public void onResult(JSONObject response) throws JSONException {
					if (ApiClient.showErrorIfAny(PaymentEditActivity.this, response, 2)) return;
					Intent intent = new Intent(PaymentEditActivity.this, DeunaPaymentRequestActivity.class);
					intent.putExtra("transaction_id", response.getString("transaction_id"));
					intent.putExtra("qr", response.getString("qr"));
					// deeplink is optional in the response and defaults to empty; the other keys
					// are required, and a missing key throws JSONException.
					intent.putExtra("deeplink", response.has("deeplink") ? response.getString("deeplink") : "");
					intent.putExtra("amount", response.getDouble("amount"));
					intent.putExtra("comment", response.getString("comment"));
					startActivityForResult(intent, REQUEST_DEUNA);
				}
			});
		} catch (JSONException e) {
			UiUtils.showErrorDialog(this, e.getMessage());
		}
	}

	/**
	 * Splits each row's amount into a taxable part, a part outside subtotal and taxes, and a
	 * remainder, then sends the card amounts to the mPOS app. Any invalid row throws before
	 * anything is sent.
	 */
	public static void sendMposPayment(PaymentEditActivity paymentActivity, final String apiKey) throws Exception {
		BigDecimal amountPay = BigDecimal.ZERO;
		BigDecimal amountIgst = BigDecimal.ZERO;
		BigDecimal amountNovat = BigDecimal.ZERO;
		BigDecimal amountTotal = BigDecimal.ZERO;
		// Per-invoice parts round up to 2 places, the payment ratio keeps 6 significant digits
		// with half-up rounding, and the final amounts round half-up to 2 places.
		int invoiceScale = 2;
		RoundingMode invoiceRoundingMode = RoundingMode.UP;
		int precisionScale = 6;
		RoundingMode precisionRoundingMode = RoundingMode.HALF_UP;
		int paySc = 2;
		RoundingMode payRm = RoundingMode.HALF_UP;

		for (int i = 0; i < paymentActivity.invoiceRows.size(); i++) {
		PaymentInvoiceRow row = paymentActivity.invoiceRows.valueAt(i);
		EditText editText = (EditText) row.row.findViewById(R.id.valueEdit);
		BigDecimal amountSelect = BigDecimal.ZERO;
		BigDecimal amountIn = BigDecimal.ZERO;
		try {
			// Parses the row's raw text. Text that does not parse, or a negative value, leaves
			// amountSelect at 0, so the check below throws for that row.
			amountIn = new BigDecimal(editText.getText().toString());
			if (amountIn.compareTo(BigDecimal.ZERO) >= 0) amountSelect = amountIn;
		} catch (Exception ex) {
			// Ignore the exception
		}
		MathContext mc = new MathContext(precisionScale, precisionRoundingMode);

		// split the paid amount into the taxable part, the part outside subtotal and taxes, and the rest
		BigDecimal amountT = BigDecimal.ZERO;
		BigDecimal amountZ = BigDecimal.ZERO;
		BigDecimal amountP = BigDecimal.ZERO;
		BigDecimal amountPayedTotal = BigDecimal.ZERO;

		// Re-reads the invoice's current figures from the database rather than trusting the values
		// loaded with the row.
		String query = "select subtotal_taxable,taxes,balance from balance_debit where _id in (" + row.invoiceId + ")";
		Cursor cursor = database.rawQuery(query, null);
		while (cursor.moveToNext()) {
			BigDecimal subtotal = new BigDecimal(cursor.getString(0));
			BigDecimal vat = new BigDecimal(cursor.getString(1));
			BigDecimal total = new BigDecimal(cursor.getString(2));
			// The paid part is capped at the invoice balance.
			BigDecimal amountPayed = total.compareTo(amountSelect) > 0 ? amountSelect : total;
			// Whatever the balance holds beyond subtotal_taxable and taxes, floored at 0.
			BigDecimal igst = total.subtract(subtotal).subtract(vat);
			if (igst.compareTo(BigDecimal.ZERO) < 0) igst = BigDecimal.ZERO;
			// For example, paying 56 on a balance of 112 gives a ratio of 0.5.
			BigDecimal rateP = amountPayed.divide(total, mc);
			// With subtotal_taxable 100 and taxes 12, the taxable part is 50.00, the outside part
			// is 0.00 and the remainder is 56 - 50 = 6.00.
			BigDecimal amountT1 = subtotal.multiply(rateP).setScale(invoiceScale, invoiceRoundingMode);
			BigDecimal amountZ1 = igst.multiply(rateP).setScale(invoiceScale, invoiceRoundingMode);
			BigDecimal amountP1 = amountPayed.subtract(amountT1).subtract(amountZ1);
			amountT = amountT.add(amountT1);
			amountZ = amountZ.add(amountZ1);
			amountP = amountP.add(amountP1);
			amountPayedTotal = amountPayedTotal.add(amountPayed);
			amountSelect = amountSelect.subtract(amountPayed);
		}
		cursor.close();
		// Fails when the entry exceeds the balance, so something is left over, or when nothing was
		// paid for the row.
		if (amountSelect.compareTo(BigDecimal.ZERO) != 0 || amountPayedTotal.compareTo(BigDecimal.ZERO) == 0) {
			throw new Exception("Total payment " + amountPayedTotal.toPlainString() + " is invalid");
		}

		amountT = amountT.setScale(paySc, payRm);
		amountZ = amountZ.setScale(paySc, payRm);
		amountP = amountP.setScale(paySc, payRm);
		amountPayedTotal = amountPayedTotal.setScale(paySc, payRm);

		// The remainder, which includes the tax share, accumulates in amountIgst, and the outside
		// part accumulates in amountNovat.
		amountPay = amountPay.add(amountT);
		amountNovat = amountNovat.add(amountZ);
		amountIgst = amountIgst.add(amountP);
		amountTotal = amountTotal.add(amountPayedTotal);
		}

		Amounts amounts = new Amounts();
		// The charged amount is the taxable part plus the remainder, 56.00 in the example. The
		// outside part is sent separately as amountNotPayVat.
		amounts.amount = amountPay.add(amountIgst).setScale(paySc, payRm);
		amounts.amountNotPayVat = amountNovat.setScale(paySc, payRm);
		amounts.amountService = BigDecimal.ZERO;
		amounts.amountTip = BigDecimal.ZERO;
		amounts.reference = "MobilVendor";

		// The api_key from the server replaces any earlier key on the reused config.
		if (paymentActivity.mposConfig == null) paymentActivity.mposConfig = new MposIntegration(paymentActivity);
		paymentActivity.mposConfig.apiKey = apiKey;

		Intent intent = new Intent("com.bayteq.mpos.integration.action.TRANSACTION_PAYMENT", Uri.parse(CommonHelpers.mposIntegrationUri(1)));
		intent.putExtra("com.bayteq.mpos.integration.EXTRA_MPOS_CONFIGURATION", paymentActivity.mposConfig.buildConfiguration());
		intent.putExtra("com.bayteq.mpos.integration.EXTRA_REQUEST_SALE", amounts.toEncryptedString());
		// Any result other than -1 from checkAvailability aborts with the not-installed error.
		if (MposIntegration.checkAvailability(paymentActivity, intent) != -1) {
			throw new Exception("Application DataMovil is not installed!");
		}

		// Start the Activity
		paymentActivity.startActivityForResult(intent, REQUEST_DATAFAST);
	}

	/**
	 * Continues the flows started from the confirm dialog. Successful provider results are copied
	 * into paymentParams before save; failures show a message and leave the form editable.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_OK) {
			// A repeated signature replaces the earlier file.
			if (paymentParams.containsKey("signature")) {
				paymentParams.remove("signature");
			}
			paymentParams.put("signature", new OptionItem(data.getStringExtra("file_name"), "resource"));
			// After signing, routing continues exactly as in the confirm dialog.
			if (paymentType == 1002) {
				startDatafast();
			} else if (paymentType == 1003) {
				startMicropagos();
			} else if (paymentType == 201) {
				startDeuna();
			} else {
				save(false);
			}
		} else if (requestCode == REQUEST_CONFIRM_DEVICES) {
			// A confirmed result closes the screen and returns the paid amount.
			if (resultCode == RESULT_OK) {
				finishWithResult();
			}
		} else if (requestCode == REQUEST_MICROPAGOS) {
			if (resultCode == RESULT_OK && data != null) {
				// An empty ResponseData is treated as a failure and reported with the returned
				// code and message.
				String json = data.getStringExtra("ResponseData");
				try {
					if (!ApiClient.isEmpty(json)) {
						JSONObject jsonResponse = new JSONObject(json);
						// The charge code becomes the comment, which fits the comment field's
						// length only if the code is 100 characters or shorter; setFieldValue does
						// nothing if no comment field exists.
						setFieldValue("comment", jsonResponse.getString("chargeCode"));
						paymentParams.put("provider", new OptionItem("Micropagos", ""));
						paymentParams.put("transactionId", new OptionItem(jsonResponse.getString("transactionId"), ""));
						paymentParams.put("chargeCode", new OptionItem(jsonResponse.getString("chargeCode"), ""));
						if (jsonResponse.has("chargeMethod")) {
							paymentParams.put("chargeMethod", new OptionItem(jsonResponse.getString("chargeMethod"), ""));
						}
						save(false);
					} else {
						String message = "";
						message = data.getStringExtra("ResponseCode") + " - " + data.getStringExtra("ResponseMessage");
						throw new Exception(message);
					}
				} catch (Exception e) {
					UiUtils.showErrorDialog(this, "Microcobros: " + e.getMessage());
				}
			} else {
				UiUtils.showErrorDialog(this, getString(R.string.operation_canceled));
			}
		} else if (requestCode == REQUEST_DEUNA) {
			// Missing extras are stored as empty strings so every provider param is always
			// present.
			if (resultCode == RESULT_OK) {
				paymentParams.put("provider", new OptionItem("Deuna", ""));
				String transactionId = data.getStringExtra("transaction_id");
				paymentParams.put("transactionId", new OptionItem(transactionId == null ? "" : transactionId, ""));
				String transactionRef = data.getStringExtra("transaction_reference");
				paymentParams.put("transactionRef", new OptionItem(transactionRef == null ? "" : transactionRef, ""));
				String branchId = data.getStringExtra("branch_id");
				paymentParams.put("branchId", new OptionItem(branchId == null ? "" : branchId, ""));
				String posId = data.getStringExtra("pos_id");
				paymentParams.put("posId", new OptionItem(posId == null ? "" : posId, ""));
				String name = data.getStringExtra("name");
				paymentParams.put("name", new OptionItem(name == null ? "" : name, ""));
				String identity = data.getStringExtra("identity");
				paymentParams.put("identity", new OptionItem(identity == null ? "" : identity, ""));
				save(false);
			} else {
				UiUtils.showErrorDialog(this, getString(R.string.operation_canceled));
			}
		} else if (requestCode == REQUEST_DATAFAST) {
			if (resultCode == RESULT_OK) {
				try {
					String json = data.getStringExtra("com.bayteq.mpos.integration.EXTRA_RESULT_DATA");
					final DetailedTransaction transaction = new DetailedTransaction(json);
					// Any status other than 1 throws. Unauthenticated results get their own
					// message, and every other status is reported as denied.
					if (transaction.status != 1) {
						int status = ResultMapper.map(transaction.status);
						if (status == 2) {
							throw new Exception(getString(R.string.payment_status_unauthenticated));
						}
						if (status == 1 || status == 3) {
							throw new Exception(getString(R.string.payment_denied));
						}
						throw new Exception(getString(R.string.payment_denied));
					}

					paymentParams.put("provider", new OptionItem("DataMovil", ""));
					paymentParams.put("lot", new OptionItem(transaction.lot, ""));
					// A STANDAR transaction is recorded as transactionType D and creditType C; any
					// other type swaps the two letters.
					paymentParams.put("transactionType", new OptionItem(transaction.type == PaymentType.STANDAR ? "D" : "C", ""));
					paymentParams.put("creditType", new OptionItem(transaction.type == PaymentType.STANDAR ? "C" : "D", ""));
					if (transaction.deferred != null) {
						paymentParams.put("months", new OptionItem(transaction.deferred.months + "", ""));
						paymentParams.put("monthsGrace", new OptionItem(transaction.deferred.monthsGrace + "", ""));
					}
					paymentParams.put("auth", new OptionItem(transaction.authorization, ""));
					paymentParams.put("reference", new OptionItem(transaction.referenceNumber, ""));
					// Cut to 100 characters to match the comment field created with that maximum.
					setFieldValue("comment", truncate(100, "Ref: " + transaction.referenceNumber + " Auth: " + transaction.authorization));
					save(false);
				} catch (Exception e) {
					UiUtils.showErrorDialog(this, "DataMovil: " + e.getMessage());
				}
			} else {
				// Non-OK result codes map to specific messages; unknown codes keep the generic
				// failure text.
				int msg = R.string.txn_msg_failure;
				switch (resultCode) {
					case 0:
						msg = R.string.txn_msg_operation_cancel;
						break;
					case 10:
						msg = R.string.txn_msg_invalid_extras;
						break;
					case 11:
						msg = R.string.txn_msg_network_failure;
						break;
					case 12:
						msg = R.string.txn_msg_invalid_operation;
						break;
					case 13:
						msg = R.string.txn_msg_invalid_amount;
						break;
					case 14:
						msg = R.string.txn_msg_invalid_amount_tip;
						break;
					case 15:
						msg = R.string.txn_msg_retricted_operation;
						break;
				}

				UiUtils.showErrorDialog(this, getString(msg));
			}
		} else if (requestCode == 19000 || requestCode == 19001) {
			// Camera and gallery results go to the ImageList that started the request, which is
			// then cleared so a late result is not delivered twice.
			if (resultCode == RESULT_OK) {
				if (ImageList.pendingList != null) {
					ImageList.pendingList.onActivityResult(requestCode, resultCode, data);
					ImageList.pendingList = null;
				}
			}
		}
		// Every request code is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sums the loaded balances, not the typed amounts. save compares this with the header plus
	 * retained amounts for obligated payments.
	 */
	public final double getPaidTotal() {
		double value = 0;
		for (int i = 0; i < invoiceRows.size(); i++) {
			PaymentInvoiceRow row = invoiceRows.valueAt(i);
			value += row.balance;
		}
		return value;
	}

	/**
	 * Sums the typed row amounts that updateConfirmButton and amountWatcher compare with the
	 * header.
	 */
	public final double getEnteredTotal() {
		double value = 0;
		for (int i = 0; i < invoiceRows.size(); i++) {
			View row = invoiceRows.valueAt(i).row;
			EditText amountEdit = (EditText)row.findViewById(R.id.valueEdit);
			value += UiUtils.getFormattedDouble(amountEdit, decimalFormat);
			// Second lines count only for retention types; for other types they are hidden and
			// ignored.
			if (paymentType == 3 || paymentType == 103) {
				EditText amount2Edit = (EditText)row.findViewById(R.id.value2Edit);
				value += UiUtils.getFormattedDouble(amount2Edit, decimalFormat);
			}
		}
		return value;
	}

	public final View.OnClickListener captureClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A fresh timestamp per click lets scanReceiver ignore results from earlier or
			// unrelated scans.
			scanRequestId = System.currentTimeMillis();
			startActivity(new Intent(PaymentEditActivity.this, CaptureActivity.class).putExtra("request_id", scanRequestId));
		}
	};

	/**
	 * Receives scanner broadcasts and puts a scanned code into the account field.
	 */
	public final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra("action");
			if ("scan".equals(event)) {
				long id = intent.getLongExtra("request_id", 0L);
				// Results for any other request id are dropped.
				if (id != scanRequestId) return;
				// A null code is passed on and written into the account field.
				String code = intent.getStringExtra("code"); // may be null
				intent.getStringExtra("type");
				// No account field for the current type makes this a no-op, though the sound and
				// finish still happen.
				setFieldValue("account", code);

				SoundPlayer.play(PaymentEditActivity.this, R.raw.found, 0);
				// Sends a finish action on the same broadcast name that delivered the scan.
				sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
			}
		}
	};

	/**
	 * Writes a value into the field with this key according to its type; date fields are left
	 * unchanged.
	 */
	public final void setFieldValue(String key, String code) {
		PaymentField field = findField(key);
		// Unknown keys are ignored, so provider results work with types lacking the field.
		if (field == null) return;
		// Hidden fields have no view; getValue2 returns this stored value.
		if ("hidden".equals(field.type)) {
			field.value = code;
		} else if ("string".equals(field.type) || "int".equals(field.type)) {
			((EditText)field.view).setText(code);
		} else if ("foreign_key".equals(field.type) || "lookup".equals(field.type)) {
			((Spinner)field.view).setSelection(OptionItem.indexOfCodeInAdapter((ArrayAdapter)((Spinner)field.view).getAdapter(), code));
		}
	}

	@Override
	public final void onDestroy() {
		// Matches the registration at the end of onCreate.
		unregisterReceiver(scanReceiver);
		// Photos stay once a payment exists, because save stored their paths as params.
		if (isEmpty(transactionCode)) {
			imageList.clearImages(); // only when no document was made
		}
		super.onDestroy();
	}

	/**
	 * Adds a date input prefilled with today in ISO format and registers it as a field of type
	 * date.
	 */
	public final PaymentField createDateField(String key, String title) {
		TextView view = (TextView)addDateField(title);
		view.setText(dateFormatIso.format(new Date()));
		PaymentField field = new PaymentField(0, 0, view, key, "date", title);
		fields.add(field);
		return field;
	}

	/**
	 * Adds a text input whose typing is cut off at maxLength; minLength is enforced only in
	 * fillValues.
	 */
	public final PaymentField createTextField(String key, String type, String title, int minLength, int maxLength) {
		TextView view = addEditText(title);
		ArrayList<InputFilter> filters = new ArrayList<>();
		filters.add(new InputFilter.LengthFilter(maxLength));
		view.setFilters(filters.toArray(new InputFilter[filters.size()]));
		PaymentField field = new PaymentField(minLength, maxLength, view, key, type, title);
		fields.add(field);
		return field;
	}

	/**
	 * Lists active banks with one equality condition per filter key. For example, {"local": true}
	 * adds "and local=?" with argument "1".
	 */
	public final PaymentField createBankField(String key, String title, JSONObject filters) throws JSONException {
		Spinner spinner = addSpinner(title);
		StringBuilder sql = new StringBuilder("select code,description from banks where status=?");
		ArrayList<String> args = new ArrayList<>();
		args.add("1");
		Iterator<String> filterKeys = filters.keys();
		while (filterKeys.hasNext()) {
			String filterKey = filterKeys.next();
			sql.append(" and ").append(filterKey).append("=?");
			Object filter = filters.get(filterKey);
			// Booleans bind as 1 or 0 and integers as their decimal text; other values are read as
			// strings.
			if (filter instanceof Boolean) {
				args.add(((boolean)filter) ? "1" : "0");
			} else if (filter instanceof Integer) {
				args.add(String.valueOf((int)filter));
			} else {
				args.add(filters.getString(filterKey));
			}
		}
		sql.append(" order by description,code");
		// Sorted by description, then code, so ties still have a fixed order.
		ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(R.layout.spinner_small_text, this, OptionItem.queryItems(sql.toString(), args.toArray(new String[args.size()])));
		spinner.setAdapter(adapter);
		PaymentField field = new PaymentField(0, 0, spinner, key, "foreign_key", title);
		fields.add(field);
		return field;
	}

	/**
	 * Linear search in creation order; returns null when no field has the key.
	 */
	public final PaymentField findField(String key) {
		for (PaymentField field : this.fields) {
			if (field.key.equals(key)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the number printed on the payment. Only a new payment with consume set advances the
	 * sequence.
	 */
	public final String getDocumentNumber(boolean consume) {
		// Editing keeps the existing code.
		if (paymentId != 0) {
			return paymentCode;
		}

		// Route mode uses the stored route.payment.doc value, which may be empty; save then
		// refuses to save.
		if (UserSession.getInstance(this).usesRoutePaymentDoc()) {
			return getSharedPreferences("Settings", MODE_PRIVATE).getString("route.payment.doc", "");
		}

		DocumentSequence document = DocumentSequence.create(this, 4, null);
		// A null sequence gives a null number, which save treats as a failure.
		if (document == null) return null;

		if (consume) {
			DocumentSequence.incrementSequence(this, 4, null);
		}
		return document.code;
	}

	/**
	 * Validates the form and, unless justValidate is set, writes the payment, its applications and
	 * balance updates in one transaction, then prints and locks the form. Returns false after
	 * showing any error.
	 */
	public final boolean save(boolean justValidate) {
		// A non-empty transactionCode means a document already exists, so a second click cannot
		// create another.
		if (!isEmpty(transactionCode)) return false; // already saved
		Preferences preferences = UserSession.getInstance(PaymentEditActivity.this).getSettings();
		int paymentType = ((IdItem)typeSpinner.getSelectedItem()).id;
		// Retention via 103 is stored and validated as type 3 from here on.
		if (paymentType == 103) {
			paymentType -= 100;
		}
		double paymentTotal = UiUtils.getFormattedDouble(paymentEdit, decimalFormat);
		// Per-type setting mobilvendor.payment_<type>.update_balance, default true. When off,
		// payments are recorded without lowering invoice balances.
		boolean updateBalance = preferences.getBoolean("mobilvendor.payment_" + paymentType + ".update_balance", true);
		// A negative header always fails. A zero header fails when editing a payment whose
		// original amount was positive.
		if (paymentTotal < 0 || (paymentTotal <= 0 && !isEmpty(paymentCode) && originalAmount > 0)) {
			UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
			return false;
		}
		// A zero header with no rows is allowed only when editing.
		if (paymentTotal <= 0 && invoiceRows.size() == 0 && isEmpty(paymentCode)) { // cannot pay 0 if no invoices are selected
			UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
			return false;
		}
		double totalRetained = 0;
		double totalToPay = 0;
		for (int i = 0; i < invoiceRows.size(); i++) {
			PaymentInvoiceRow row = invoiceRows.valueAt(i);
			// Type 3 validates the retention amounts instead of payments.
			if (paymentType == 3) {
				if (row.status != 1) {
					UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.retention_payment_quotas_apply_warning));
					return false;
				}
				// ArrayAdapter item ids equal positions, so 0 means the None entry. At least one
				// rate must be chosen.
				if (retention1Spinner.getSelectedItemId() == 0 && retention2Spinner.getSelectedItemId() == 0) {
					UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
					return false;
				}
				double retention1Amount = 0, retention2Amount = 0, balance = row.balance;
				// The subtotal retention must be positive and no more than both the subtotal and
				// the balance.
				if (retention1Spinner.getSelectedItemPosition() > 0) {
					EditText amountEdit = (EditText)row.row.findViewById(R.id.valueEdit);
					retention1Amount = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
					if (retention1Amount <= 0 || retention1Amount > row.subtotal || retention1Amount > balance) {
						UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
						return false;
					}
					totalToPay += retention1Amount;
				}
				if (retention2Spinner.getSelectedItemPosition() > 0) {
					EditText amountEdit = (EditText)row.row.findViewById(R.id.value2Edit);
					retention2Amount = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
					// The tax retention must stay within the taxes, and both retentions together
					// within the balance. For example, 10 + 3.6 against a balance of 112 passes.
					if (retention2Amount <= 0 || retention2Amount > row.taxes || retention2Amount > balance || (retention1Amount + retention2Amount) > balance) {
						UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
						return false;
					}
					totalToPay += retention2Amount;
				}
			} else {
				EditText amountEdit = (EditText)row.row.findViewById(R.id.valueEdit);
				double fieldValue = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
				double balance = row.balance;
				// Each row must be above 0 and no more than its balance. The only exception is a 0
				// row when editing a payment whose original amount was 0.
				if ((fieldValue <= 0 || fieldValue > balance) && (isEmpty(paymentCode) || originalAmount != 0 || fieldValue != 0)) {
					UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
					return false;
				}
				if (UserSession.getInstance(this).hasRight("PayOldInvoicesFirst")) {
					// With PayOldInvoicesFirst, every row except the last in SparseArray order
					// must be paid in full.
					if (fieldValue < balance && i < (invoiceRows.size() - 1)) {
						UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.older_invoices_pay_error));
						return false;
					}
				}
				totalToPay += fieldValue;
				// The checkbox's withheld amount counts toward the obligated-payment check below.
				totalRetained += row.retained;
			}
		}
		// Credit notes may leave part of the header unapplied, but the rows may not exceed it.
		if (paymentType == 4) {
			if (totalToPay - paymentTotal > 0) {
				UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
				return false;
			}
		} else {
			// Same rule as updateConfirmButton, rechecked here with the final values.
			double diff = paymentTotal - totalToPay;
			boolean zeroDiff = Math.abs(diff) < 0.0001;
			if (UserSession.getInstance(this).hasRight("CreateAdvancePayment") && paymentType != 3 && paymentType != 103) {
				zeroDiff = diff > -1e-07;
				// An overpayment of more than 0.0001 becomes an advance. It is refused while the
				// customer balance is positive, unless mobilvendor.advance_payments.check_balance
				// is false.
				if (zeroDiff && diff > 0.0001 && customerBalance > 0 && UserSession.getInstance(this).getSettings().getBoolean("mobilvendor.advance_payments.check_balance", true)) {
					UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.advance_payment_not_valid));
					return false;
				}
			}
			if (!zeroDiff) {
				UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_not_valid));
				return false;
			}
		}
		// An obligated payment must cover the full loaded balance. For example, a header of 98.40
		// with 13.60 retained covers a balance of 112.
		if (this.hasObligatedPayment && (paymentTotal + totalRetained - getPaidTotal() < -0.0001)) {
			UiUtils.showErrorDialog(this, obligatedHint);
			return false;
		}
		// The configured photo count is a minimum, not only a cap.
		if (this.maxPhotos > 0 && this.imageList.getImageCount() < this.maxPhotos) {
			UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.payment_photos_should_be_defined));
			return false;
		}
		ContentValues row = new ContentValues();
		HashMap<String, OptionItem> params = new HashMap<>();
		try {
			// Dates, field checks and value routing run last, so cheaper amount errors show first.
			fillValues(paymentType, row, params);
		} catch (Exception ex) {
			UiUtils.showErrorDialog(this, ex.getMessage());
			return false;
		}

		try {
			// Keys filled by the signature, providers or photos win over form params with the same
			// name.
			for (String key : paymentParams.keySet()) {
				if (params.containsKey(key)) {
					params.remove(key);
				}
			}
			// Validation-only calls stop before any write or sequence change.
			if (justValidate) return true;
		} catch (Exception e) {
			UiUtils.showErrorDialog(PaymentEditActivity.this, e.getMessage());
			return false;
		}

		// Everything up to setTransactionSuccessful is undone on any exception or early return,
		// because endTransaction runs in finally.
		database.beginTransaction();
		try {
			// Consumes the sequence number. An empty number returns false and the transaction
			// rolls back.
			String documentNumber = getDocumentNumber(true);
			if (isEmpty(documentNumber)) return false;
			if (paymentId == 0) {
				// The cache is cleared so balance_before reflects the database as it is right now.
				CustomerUtil.clearBalanceCache();
				double balanceBefore = CustomerUtil.getBalance(PaymentEditActivity.this, customerCode, salesDepartmentCode, null);
				this.newPaymentId = DatabaseHelper.minTempId("balance_debit");
				// The transaction code is the user code plus the current milliseconds, joined by
				// makePrefixedCode.
				transactionCode = DocumentSequence.makePrefixedCode(UserSession.getInstance(this).userCode.trim(), String.valueOf(System.currentTimeMillis()));
				paidAmount = paymentTotal;
				int storedPaymentType = paymentType;
				// Provider types are stored under other concept ids: 1002 as 7 and 1003 as 1. The
				// other types keep their id.
				if (paymentType == 1002) {
					storedPaymentType = 7;
				} else if (paymentType == 1003) {
					storedPaymentType = 1;
				}
				row.put("_id", newPaymentId);
				row.put("type", storedPaymentType);
				row.put("code", transactionCode);
				row.put("doc", documentNumber);
				// Payments are stored as negative amounts with the whole amount open. The balance
				// is corrected after the applications below.
				row.put("amount", -paidAmount);
				row.put("balance", -paidAmount);
				row.put("exchange_rate", 1.0);
				row.put("currency_code", currencyCode);
				row.put("customer_code", customerCode);
				row.put("customer_address_code", customerAddressCode);
				row.put("user_code", UserSession.getInstance(this).userCode);
				row.put("sales_department_code", salesDepartmentCode);
				row.put("balance_before", balanceBefore);
				// Type 201 takes its bank code from the deuna.bank_code setting.
				if (paymentType == 201) {
					row.put("bank_code", UserSession.getInstance(this).getSettings().getString("deuna.bank_code", ""));
				}
				if (!isEmpty(orderCode)) {
					row.put("order_code", orderCode);
				}
				database.insertOrThrow("balance_debit", null, row);

				int imageCount = 0;
				// Photos become photo0, photo1 and so on, in the map's iteration order.
				for (Map.Entry<ImageView, ImageList.ImageEntry> entry : this.imageList.getImages().entrySet()) {
					ImageList.ImageEntry imgEntry = entry.getValue();
					paymentParams.put("photo" + imageCount, new OptionItem(imgEntry.path, "resource"));
					imageCount++;
				}
				// Provider and photo params are written first, then the form params, which were
				// already stripped of clashing keys.
				DatabaseHelper.insertParams(newPaymentId, paymentParams); // signature, provider and photo params
				DatabaseHelper.insertParams(newPaymentId, params);
			} else {
				// Editing writes only the comment and number and reuses the stored code. The
				// application records below are still written again.
				newPaymentId = paymentId;
				transactionCode = paymentCode;
				paidAmount = paymentTotal;
				// update certain fields only
				database.execSQL("update balance_debit set comment=?,number=? where _id=?", new String[]{ row.getAsString("comment"), row.getAsString("number"), String.valueOf(paymentId) });
			}
			// The same ContentValues is reused for each child record below.
			row.clear();
			double appliedTotal = 0;
			ArrayList<OptionItem> retainedInvoices = new ArrayList<>();
			StringBuilder builder = new StringBuilder();
			// Order payments create no application records; only the codes are collected for the
			// history line.
			if (!isEmpty(orderCode)) {
				for (int i = 0; i < invoiceRows.size(); i++) {
					PaymentInvoiceRow invoiceRow = invoiceRows.valueAt(i);
					if(builder.length() > 0){
						builder.append(", ");
					}
					builder.append(invoiceRow.code);
				}
			} else {
				for (int i = 0; i < invoiceRows.size(); i++) {
					PaymentInvoiceRow invoiceRow = invoiceRows.valueAt(i);
					// Type 3 stores one retention record per chosen rate and row. The summed
					// amount per invoice is applied afterwards through allocateBalanceDebits.
					if (paymentType == 3) {
						double retainedTotal = 0;
						if (retention1Spinner.getSelectedItemPosition() > 0) {
							EditText amountEdit = (EditText)invoiceRow.row.findViewById(R.id.valueEdit);
							double fieldValue = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
							// Both retention lines are stored with base 0.
							row.put("_id", DatabaseHelper.minTempId("balance_debit_retentions"));
							row.put("payment_code", transactionCode);
							row.put("payment_id", newPaymentId);
							row.put("invoice_code", invoiceRow.code);
							row.put("invoice_id", invoiceRow.invoiceId);
							row.put("base", 0);
							row.put("amount", fieldValue);
							row.put("retention_code", ((OptionItem)retention1Spinner.getSelectedItem()).code);
							database.insertOrThrow("balance_debit_retentions", null, row);
							appliedTotal += fieldValue;
							retainedTotal += fieldValue;
						}
						if (retention2Spinner.getSelectedItemPosition() > 0) {
							EditText amountEdit = (EditText)invoiceRow.row.findViewById(R.id.value2Edit);
							double fieldValue = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
							row.put("_id", DatabaseHelper.minTempId("balance_debit_retentions"));
							row.put("payment_code", transactionCode);
							row.put("payment_id", newPaymentId);
							row.put("invoice_code", invoiceRow.code);
							row.put("invoice_id", invoiceRow.invoiceId);
							row.put("base", 0);
							row.put("amount", fieldValue);
							row.put("retention_code", ((OptionItem)retention2Spinner.getSelectedItem()).code);
							database.insertOrThrow("balance_debit_retentions", null, row);
							appliedTotal += fieldValue;
							retainedTotal += fieldValue;
						}
						// Only invoices with a positive retained total are queued for allocation.
						if (retainedTotal > 0) {
							OptionItem pendingInvoice = new OptionItem(invoiceRow.code, invoiceRow.code);
							pendingInvoice.setValue(retainedTotal);
							retainedInvoices.add(pendingInvoice);
						}
					} else {
						// Other types store one application per row, including rows with 0 when
						// editing.
						EditText amountEdit = (EditText)invoiceRow.row.findViewById(R.id.valueEdit);
						int invoiceId = invoiceRow.invoiceId;
						double fieldValue = UiUtils.getFormattedDouble(amountEdit, decimalFormat);
						row.put("_id", DatabaseHelper.minTempId("balance_debit_payments"));
						row.put("payment_code", transactionCode);
						row.put("payment_id", newPaymentId);
						row.put("invoice_code", invoiceRow.code);
						row.put("invoice_id", invoiceId);
						row.put("user_code", UserSession.getInstance(this).userCode);
						row.put("amount", fieldValue);
						database.insertOrThrow("balance_debit_payments", null, row);
						appliedTotal += fieldValue;
						// The balance is re-read from the database rather than taken from the row,
						// then reduced and rounded. For example, 100 minus 60 gives 40.00.
						if (updateBalance) {
							double value = DatabaseHelper.queryDouble("select balance from balance_debit where _id=?", new String[]{ String.valueOf(invoiceId) });
							database.execSQL("update balance_debit set balance=? where _id=?", new Object[]{ roundScale(decimalDigits, value - fieldValue), invoiceId });
						}
					}
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(invoiceRow.code);
				}
			}
			// retained amounts are applied to the invoice's balance entries
			for (OptionItem invoiceItem : retainedInvoices) {
				// Clears the leftover row fields from the records above before building these
				// ones.
				row.clear();
				// Splits the retained total across the invoice's balance entries; each entry gives
				// the id, code, amount and prior balance used below.
				List<InvoiceOperations.BalanceEntry> entries = InvoiceOperations.allocateBalanceDebits(invoiceItem.value, 0, this, invoiceItem.code);
				for (InvoiceOperations.BalanceEntry entry : entries) {
					row.put("_id", DatabaseHelper.minTempId("balance_debit_payments"));
					row.put("payment_code", transactionCode);
					row.put("payment_id", newPaymentId);
					row.put("invoice_code", entry.code);
					row.put("invoice_id", entry.id);
					row.put("user_code", UserSession.getInstance(this).userCode);
					row.put("amount", entry.amount);
					database.insertOrThrow("balance_debit_payments", null, row);
					// The entry's balance is lowered by its amount unless update_balance is off
					// for the type.
					if (updateBalance) {
						database.execSQL("update balance_debit set balance=? where _id=?", new Object[]{ roundScale(decimalDigits, entry.balance - entry.amount), entry.id });
					}
				}
			}
			// The payment keeps only the unapplied part as its balance. For example, paying 120
			// with 100 applied leaves -20 as an advance, and a full application leaves 0.
			database.execSQL("update balance_debit set balance=? where _id=?", new Object[]{ roundScale(decimalDigits, appliedTotal + (-paidAmount)), newPaymentId });
			// A history line with the paid invoice codes is added only when the session has a
			// current customer.
			if (!isEmpty(UserSession.getInstance(this).customerCode)) {
				SoundPlayer.addHistory(this, "payment", documentNumber, "", builder.toString(), paymentTotal, null, null);
			}
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			// Clearing the code lets the user correct the problem and save again.
			transactionCode = null;
			UiUtils.showErrorDialog(this, ex.getMessage());
			return false;
		} finally {
			database.endTransaction();
		}

		// A successful save clears the stored obligated payment, so later screens stop requiring
		// it.
		if (this.hasObligatedPayment) {
			SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
			editor.remove("obligatedPayment.customerCode");
			editor.remove("obligatedPayment.invoiceId");
			editor.remove("obligatedPayment.hint");
			editor.commit();
		}
		// Cached balances are dropped so other screens recompute them after the new payment.
		CustomerUtil.clearBalanceCache();
		obligatedInvoiceId = 0;
		hasObligatedPayment = false;
		obligatedHint = null;

		printCount = 0;
		// Printing starts right away; PrintCountListener receives the job result.
		printDocument(transactionCode);
		// The same button now reads print. Its click handler is ValidateClickListener.
		submitButton.setText(R.string.print_document);
		ViewGroup layout = (ViewGroup)findViewById(R.id.scrollView);
		// The whole form is locked once the document exists.
		UiUtils.disableAllViews(layout);

		return true;
	}

	/**
	 * Prints the stored payment by code on the printer2 printer. Failures show an alert and leave
	 * the saved payment untouched.
	 */
	public final void printDocument(String code) {
		try {
			BasePrinter driver = BasePrinter.createPrinter(this, "printer2");
			BasePrinter.createDriver(this).printRaw(code, this, driver);
			driver.execute(new PrintCountListener(this));
		} catch (Exception exception) {
			ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_alert, exception.getMessage()).show();
		}
	}

	/**
	 * Adds the account input with a right-hand drawable for scanning; it is validated like any
	 * other string field.
	 */
	public final PaymentField createAccountField(String label, int minValue, int maxValue) {
		TextView textView = (TextView)addDrawableEditText(label);
		ArrayList<InputFilter> inputFilters = new ArrayList<>();
		inputFilters.add(new InputFilter.LengthFilter(maxValue));
		textView.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
		PaymentField field = new PaymentField(minValue, maxValue, textView, "account", "string", label);
		fields.add(field);
		return field;
	}

	/**
	 * Returns the saved header total to the caller as the amount extra.
	 */
	public final void finishWithResult() {
		final Intent intent = new Intent().putExtra("amount", paidAmount);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public final void onBackPressed() {
		// Leaving is blocked while an obligated payment is pending, even after a save attempt
		// fails.
		if (this.hasObligatedPayment) {
			UiUtils.showErrorDialog(this, obligatedHint);
		} else if (!isEmpty(transactionCode)) { // just finish on backpress, document has been generated
			// After a save, back returns the paid amount to the caller instead of canceling.
			finishWithResult();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Enforces the photo cap for the selected type and refreshes the button when images change.
	 */
	public final ImageList.ActionListener photoListener = new ImageList.ActionListener() {
		@Override
		public boolean canEdit(ImageList imageList) {
			// At the cap, adding or replacing a photo is refused with the limit in the message.
			if (imageList.getImageCount() >= maxPhotos) {
				UiUtils.showErrorDialog(PaymentEditActivity.this, getString(R.string.max_number_of_photos_fmt, maxPhotos));
				return false;
			}
			return true;
		}

		@Override
		public int registerImage(ImageList imageList, String path) {
			return NO_VALUE;
		}

		@Override
		public void onImageRemoved(int requestCode) { }

		@Override
		public void onImagesChanged() {
			// Refreshes the button state after each change to the photo list.
			updateConfirmButton();
		}
	};

}
