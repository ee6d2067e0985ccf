/*
 * Offsets one negative-balance customer document against invoices the user picks, then stores the
 * result as a cross payment and prints it. onCreate loads the document whose id came in the
 * intent. Each invoice returned by BalanceActivity is added to the selected rows, and
 * updateAmounts spreads the open amount across them. Submit first checks the rows with
 * crossInvoices(test=true) and shows a confirm dialog, which then calls crossInvoices(false) to
 * write the records in one transaction. The print listeners ask whether the document printed, then
 * retry, sync or finish. paymentCode stays empty until the save succeeds, and it decides how the
 * submit and back buttons behave.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.DocumentSequence;
import app.invoice.UserSession;
import app.print.BasePrinter;
import app.util.SoundPlayer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BalanceCrossActivity extends DatabaseDynActivity {
    /**
     * The two request codes tell apart the results of invoice selection and of the single-record
     * sync in onActivityResult.
     */
    static final int DIALOG_CONFIRM_ID = 101;
    static final int REQUEST_BILLS = 1002;
    static final int REQUEST_SYNC = 1001;
    /**
     * Negative-balance documents loaded in onCreate; the crossed amount is booked against these
     * rows.
     */
    public final ArrayList<InvoiceRow> openRows = new ArrayList<>();
    /**
     * Invoices added through BalanceActivity, in the order they were added, which is the order
     * updateAmounts fills them.
     */
    public final ArrayList<InvoiceRow> selectedRows = new ArrayList<>();
    public Button addInvoiceButton;
    public EditText amountEdit;
    public DecimalFormat amountFormat;
    public Button submitButton;
    public LinearLayout invoicesLayout;
    public EditText commentEdit;
    public LinearLayout documentsLayout;
    /**
     * Fraction digits for both formats, read from settings in onCreate.
     */
    public int digits;
    public String customerCode;
    public String currencyCode;
    /**
     * Null or empty until crossInvoices commits; once set, submit reprints and back returns
     * RESULT_OK.
     */
    public String paymentCode;
    public DecimalFormat valueFormat;
    /**
     * Id of the saved type 9 header row, passed to SyncActivity after printing.
     */
    public int paymentId;
    /**
     * Number of print attempts since the last reset; PrintRetryListener stops offering retries at
     * three.
     */
    public int printCount;

    /**
     * Handles the "no" answer to the printed-confirmation dialog by printing again.
     */
    public static final class PrintRetryListener implements DialogInterface.OnClickListener {
        private final PrintResultListener printCallback;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BalanceCrossActivity activity = this.printCallback.activity;
            // printCount is raised before this dialog shows, so at most three prints run until
            // submit resets the count to zero.
            if (activity.printCount < 3) {
                activity.printDocument(this.printCallback.activity.paymentCode);
            }
        }

        public PrintRetryListener(PrintResultListener printCallback) {
            this.printCallback = printCallback;
        }
    }

    /**
     * A successful sync ends the screen; a successful invoice pick appends that invoice; any other
     * result, including cancel, is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SYNC || resultCode != Activity.RESULT_OK) {
            if (requestCode != REQUEST_BILLS || resultCode != Activity.RESULT_OK) {
                return;
            }
            // BalanceActivity returns the chosen balance_debit row id in the "id" extra.
            int rowId = data.getIntExtra("id", 0);
            Cursor c = ApiClient.database.rawQuery("select * from balance_debit where _id=" + rowId, null);
            if (c.moveToNext()) {
                View rowView = LayoutInflater.from(this).inflate(R.layout.payment_edit_invoice_row, null);
                rowView.findViewById(R.id.payment2Layout).setVisibility(View.GONE);
                int id = c.getInt(c.getColumnIndex("_id"));
                String code = c.getString(c.getColumnIndex("code"));
                double balance = c.getDouble(c.getColumnIndex("balance"));
                EditText valueEdit = (EditText) rowView.findViewById(R.id.valueEdit);
                // Amounts are never typed here; updateAmounts overwrites this field straight
                // after.
                valueEdit.setEnabled(false);
                ((TextView) rowView.findViewById(R.id.codeView)).setText(code);
                ((TextView) rowView.findViewById(R.id.balanceView)).setText(this.amountFormat.format(balance));
                valueEdit.setText(this.valueFormat.format(balance));
                this.selectedRows.add(new InvoiceRow(id, code, balance, rowView));
                this.invoicesLayout.addView(rowView);
            }
            c.close();
            // Redistributes the open amount now that a row has been added.
            updateAmounts();
            return;
        }
        // Reports RESULT_OK so the caller knows a payment was saved and synced.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public final void onBackPressed() {
        // After a save, back also reports RESULT_OK rather than a plain cancel.
        if (!ApiClient.isEmpty(this.paymentCode)) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Holds the balance as read when the row was loaded; it is not refreshed after crossInvoices
     * changes the database.
     */
    public static final class InvoiceRow {
        public final double balance;
        public final String code;
        public final int id;
        public final View rowView;

        public InvoiceRow(int id, String code, double balance, View rowView) {
            this.id = id;
            this.code = code;
            this.balance = balance;
            this.rowView = rowView;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_cross_edit);
        this.invoicesLayout = (LinearLayout) findViewById(R.id.invoicesLayout);
        // Digits decide the pattern below; the decimal point is only added when digits is above
        // zero.
        this.digits = UserSession.getInstance(this).settings.getInt(2, "mobilvendor.payment.digits");
        this.amountFormat = new DecimalFormat("#,##0" + (this.digits > 0 ? "." : "") + ApiClient.zeroString(this.digits));
        // English symbols keep a dot as the decimal separator in the value fields whatever the
        // device locale, and the pattern has no grouping.
        this.valueFormat = new DecimalFormat("0" + (this.digits > 0 ? "." : "") + ApiClient.zeroString(this.digits), new DecimalFormatSymbols(Locale.ENGLISH));
        this.documentsLayout = (LinearLayout) findViewById(R.id.documentsLayout);
        // The open document rows are for display; their values come only from updateAmounts.
        this.documentsLayout.setEnabled(false);
        this.customerCode = getIntent().getStringExtra("customer_code");
        StringBuilder openSql = new StringBuilder("select * from balance_debit where type=0").append(" and balance<0.0");
        openSql.append(" and customer_code=?");
        // Restricts the query to the single id in the intent's "id" extra, which must also be a
        // type 0 row of this customer with a balance below zero.
        openSql.append(" and _id in (").append(getIntent().getIntExtra("id", 0)).append(")");
        openSql.append(" order by create_date");
        this.currencyCode = DatabaseHelper.queryString("select currency_code from customers where code=?", new String[]{this.customerCode});
        // Fallback currency when the customer has none; a loaded open row then overrides it.
        if (ApiClient.isEmpty(this.currencyCode)) {
            this.currencyCode = "USD";
        }
        Cursor rs = ApiClient.database.rawQuery(openSql.toString(), new String[]{this.customerCode});
        while (rs.moveToNext()) {
            View rowView = LayoutInflater.from(this).inflate(R.layout.payment_edit_invoice_row, null);
            rowView.findViewById(R.id.payment2Layout).setVisibility(View.GONE);
            // The saved payment takes the currency of the last open row read.
            this.currencyCode = rs.getString(rs.getColumnIndex("currency_code"));
            int id = rs.getInt(rs.getColumnIndex("_id"));
            String code = rs.getString(rs.getColumnIndex("code"));
            double balance = rs.getDouble(rs.getColumnIndex("balance"));
            EditText valueEdit = (EditText) rowView.findViewById(R.id.valueEdit);
            valueEdit.setEnabled(false);
            ((TextView) rowView.findViewById(R.id.codeView)).setText(code);
            ((TextView) rowView.findViewById(R.id.balanceView)).setText(this.amountFormat.format(balance));
            valueEdit.setText(this.valueFormat.format(balance));
            this.openRows.add(new InvoiceRow(id, code, balance, rowView));
            this.documentsLayout.addView(rowView);
        }
        rs.close();
        this.submitButton = (Button) findViewById(R.id.submitBtn);
        this.amountEdit = (EditText) findViewById(R.id.amountEdit);
        this.amountEdit.setEnabled(false);
        this.commentEdit = (EditText) findViewById(R.id.commentEdit);
        this.addInvoiceButton = (Button) findViewById(R.id.addInvoiceBtn);
        this.addInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the ids of the rows already chosen with commas, for example "12,15", and
                // sends them as "selected_ids".
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < BalanceCrossActivity.this.selectedRows.size(); i++) {
                    if (ids.length() != 0) {
                        ids.append(",");
                    }
                    ids.append(BalanceCrossActivity.this.selectedRows.get(i).id);
                }
                BalanceCrossActivity.this.startActivityForResult(new Intent(BalanceCrossActivity.this, BalanceActivity.class).putExtra("customer_code", BalanceCrossActivity.this.customerCode).putExtra("select", true).putExtra("selected_ids", ids.toString()), BalanceCrossActivity.REQUEST_BILLS);
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before a save, submit validates and asks for confirmation; after a save, it only
                // reprints.
                if (ApiClient.isEmpty(BalanceCrossActivity.this.paymentCode)) {
                    if (BalanceCrossActivity.crossInvoices(BalanceCrossActivity.this, true)) {
                        BalanceCrossActivity.this.showDialog(BalanceCrossActivity.DIALOG_CONFIRM_ID);
                    }
                } else {
                    // Resetting the counter gives a manual reprint a fresh three attempts.
                    BalanceCrossActivity.this.printCount = 0;
                    BalanceCrossActivity activity = BalanceCrossActivity.this;
                    activity.printDocument(activity.paymentCode);
                }
            }
        });
        updateAmounts();
    }

    /**
     * Validates the selected rows; unless only testing, saves the cross payment and prints it.
     */
    public static boolean crossInvoices(BalanceCrossActivity activity, boolean test) {
        // Does nothing and returns false once a payment has been saved, so a second confirm cannot
        // store it twice.
        if (ApiClient.isEmpty(activity.paymentCode)) {
            try {
                for (int i = 0; i < activity.selectedRows.size(); i++) {
                    InvoiceRow row = activity.selectedRows.get(i);
                    // A row gets zero when the open amount ran out before it: an open balance of
                    // -100 with invoices of 100 and 50 gives the second row 0 and fails here.
                    if (UiUtils.getDoubleOrDefault((EditText) row.rowView.findViewById(R.id.valueEdit), 0.0d) == 0.0d) {
                        throw new Exception("Invoice not crossed: " + row.code);
                    }
                }
            } catch (Exception ex) {
                UiUtils.showErrorDialog(activity, ex.getMessage());
                return false;
            }
            // Test mode only validates; the confirm dialog later calls this again with test=false,
            // which validates again before writing.
            if (test) {
                return true;
            }
            // Every insert and update below commits together or not at all; any return or
            // exception before setTransactionSuccessful rolls them back in the finally block.
            ApiClient.database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                double totalAmount = 0.0d;
                String doc = activity.nextDocumentNumber();
                // An empty or null document number aborts the save; paymentCode has not been set
                // yet, so submit still offers a new attempt.
                if (ApiClient.isEmpty(doc)) {
                    return false;
                }
                activity.paymentId = DatabaseHelper.minTempId("balance_debit");
                // The code joins the trimmed user code with the current time in milliseconds.
                activity.paymentCode = DocumentSequence.makePrefixedCode(UserSession.getInstance(activity).userCode.trim(), String.valueOf(System.currentTimeMillis()));
                values.put("_id", Integer.valueOf(activity.paymentId));
                values.put("type", 9);
                values.put("code", activity.paymentCode);
                values.put("doc", doc);
                values.put("amount", Double.valueOf(0.0d));
                values.put("balance", Double.valueOf(0.0d));
                // Dates are stored as whole seconds since the epoch, and expire_date copies
                // create_date.
                values.put("create_date", Integer.valueOf((int) (new Date().getTime() / 1000)));
                values.put("expire_date", values.getAsInteger("create_date"));
                values.put("exchange_rate", Double.valueOf(1.0d));
                values.put("currency_code", activity.currencyCode);
                values.put("customer_code", activity.customerCode);
                values.put("user_code", UserSession.getInstance(activity).userCode);
                values.put("comment", activity.commentEdit.getText().toString());
                values.put("number", "");
                values.put("account", "");
                // The header row itself carries zero amount and balance; the money sits in the
                // balance_debit_payments rows.
                ApiClient.database.insertOrThrow("balance_debit", null, values);
                values.clear();
                int index = 0;
                while (true) {
                    int i = index;
                    if (i >= activity.selectedRows.size()) {
                        break;
                    }
                    InvoiceRow row = activity.selectedRows.get(i);
                    int invoiceId = row.id;
                    // The amount is the one updateAmounts wrote into the row's value field.
                    double paidAmount = UiUtils.getDoubleOrDefault((EditText) row.rowView.findViewById(R.id.valueEdit), 0.0d);
                    values.clear();
                    values.put("_id", Integer.valueOf(DatabaseHelper.minTempId("balance_debit_payments")));
                    values.put("payment_code", activity.paymentCode);
                    values.put("payment_id", Integer.valueOf(activity.paymentId));
                    values.put("invoice_code", row.code);
                    values.put("invoice_id", Integer.valueOf(invoiceId));
                    values.put("user_code", UserSession.getInstance(activity).userCode);
                    values.put("amount", Double.valueOf(paidAmount));
                    ApiClient.database.insertOrThrow("balance_debit_payments", null, values);
                    // Reads the stored balance again rather than row.balance, so the update starts
                    // from the database value.
                    double invoiceBalance = DatabaseHelper.queryDouble("select balance from balance_debit where _id=?", new String[]{String.valueOf(invoiceId)}) - paidAmount;
                    ApiClient.database.execSQL("update balance_debit set balance=? where _id=?", new Object[]{Double.valueOf(ApiClient.round2(invoiceBalance)), Integer.valueOf(invoiceId)});
                    // totalAmount ends as the sum paid to the selected invoices and limits the
                    // open-row amounts below.
                    totalAmount += paidAmount;
                    index = i + 1;
                }
                // The open rows take the opposite of what has been crossed so far
                for (int i = 0; i < activity.openRows.size(); i++) {
                    InvoiceRow baseRow = activity.openRows.get(i);
                    int invoiceId = baseRow.id;
                    View view = baseRow.rowView;
                    // An unreadable value falls back to -100000, which the max below then limits
                    // to -totalAmount.
                    double amount = UiUtils.getDoubleOrDefault((EditText) view.findViewById(R.id.valueEdit), -100000.0d);
                    values.clear();
                    values.put("_id", Integer.valueOf(DatabaseHelper.minTempId("balance_debit_payments")));
                    values.put("payment_code", activity.paymentCode);
                    values.put("payment_id", Integer.valueOf(activity.paymentId));
                    values.put("invoice_code", baseRow.code);
                    values.put("invoice_id", Integer.valueOf(invoiceId));
                    values.put("user_code", UserSession.getInstance(activity).userCode);
                    // The open row takes the larger of its field value and -totalAmount; with an
                    // open balance of -150 and one invoice paid 100, the field shows -100, so
                    // crossAmount is -100, the balance becomes -150 - (-100) = -50 and totalAmount
                    // returns to 0.
                    double crossAmount = Math.max(amount, -totalAmount);
                    values.put("amount", Double.valueOf(crossAmount));
                    ApiClient.database.insertOrThrow("balance_debit_payments", null, values);
                    ApiClient.database.execSQL("update balance_debit set balance=? where _id=?", new Object[]{Double.valueOf(ApiClient.round2(DatabaseHelper.queryDouble("select balance from balance_debit where _id=?", new String[]{String.valueOf(invoiceId)}) - crossAmount)), Integer.valueOf(invoiceId)});
                    totalAmount += crossAmount;
                }
                // A history entry is written only when the session has a customer code.
                if (!ApiClient.isEmpty(UserSession.getInstance(activity).customerCode)) {
                    SoundPlayer.addHistory(activity, "payment", doc, "", "", 0.0d, null, null);
                }
                ApiClient.database.setTransactionSuccessful();
            } catch (Exception ex) {
                // Clearing the code lets the user submit again after a failed save.
                activity.paymentCode = null;
                UiUtils.showErrorDialog(activity, ex.getMessage());
                return false;
            } finally {
                ApiClient.database.endTransaction();
            }
            // Printing and locking the screen happen only after the commit; the submit button
            // stays usable, now as a print button.
            activity.printCount = 0;
            activity.printDocument(activity.paymentCode);
            activity.submitButton.setText(R.string.print_document);
            UiUtils.disableAllViews((ViewGroup) activity.findViewById(R.id.scrollView));
            return true;
        }
        return false;
    }

    /**
     * Returns null or an empty string when no number is available, and crossInvoices aborts on
     * both.
     */
    public final String nextDocumentNumber() {
        if (UserSession.getInstance(this).usesRoutePaymentDoc()) {
            // In route mode the number comes from the "route.payment.doc" preference and no
            // sequence is advanced.
            return getSharedPreferences("Settings", 0).getString("route.payment.doc", "");
        }
        // A setting picks sequence 40 over sequence 4.
        int sequence = UserSession.getInstance(this).settings.getBoolean("mobilvendor.payments_cross.sequence2", false) ? 40 : 4;
        DocumentSequence ds = DocumentSequence.create(this, sequence, null);
        if (ds == null) {
            return null;
        }
        // The code is read from ds before the sequence is advanced, and that earlier code is the
        // one returned.
        DocumentSequence.incrementSequence(this, sequence, null);
        return ds.code;
    }

    /**
     * Sends the document with this code to the "printer2" printer and waits for the outcome
     * through PrintResultListener; failures only show an error dialog.
     */
    public final void printDocument(String code) {
        try {
            BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
            BasePrinter.createDriver(this).printRaw(code, this, printer);
            PrintResultListener printCallback = new PrintResultListener(this);
            printer.execute(printCallback);
        } catch (Exception ex) {
            ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_alert, ex.getMessage()).show();
        }
    }

    public static final class PrintResultListener implements BasePrinter.PrinterListener {
        private final BalanceCrossActivity activity;

        @Override
        public void statusChanged(BasePrinter printer, int event) {
            // Only printer event 3 starts the confirmation; every other event is ignored.
            if (event != 3) {
                return;
            }
            this.activity.printCount++;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            // The dialog cannot be dismissed, so the user must choose yes or no.
            builder.setCancelable(false);
            builder.setTitle(R.string.printer);
            builder.setMessage(R.string.is_document_printed_confirm);
            builder.setPositiveButton(R.string.yes, new PrintConfirmListener(this));
            builder.setNegativeButton(R.string.no, new PrintRetryListener(this));
            builder.create().show();
        }

        public PrintResultListener(BalanceCrossActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Handles the "yes" answer: the screen finishes when there is no network or the session flag
     * is off, and otherwise the payment is synced first.
     */
    public static final class PrintConfirmListener implements DialogInterface.OnClickListener {
        private final PrintResultListener printCallback;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!ApiClient.isNetworkAvailable(this.printCallback.activity) || !UserSession.getInstance(this.printCallback.activity).hasSettingsFlag) {
                BalanceCrossActivity activity = this.printCallback.activity;
                activity.setResult(Activity.RESULT_OK, new Intent());
                this.printCallback.activity.finish();
                dialog.dismiss();
                return;
            }
            BalanceCrossActivity activity = this.printCallback.activity;
            BalanceCrossActivity context = this.printCallback.activity;
            int paymentId = this.printCallback.activity.paymentId;
            // Syncs only this payment by its id; onActivityResult finishes the screen if the sync
            // returns RESULT_OK, otherwise the screen stays open.
            activity.startActivityForResult(new Intent(context, SyncActivity.class).putExtra("single_action", "payment").putExtra("single_record_id", paymentId), BalanceCrossActivity.REQUEST_SYNC);
        }

        public PrintConfirmListener(PrintResultListener printCallback) {
            this.printCallback = printCallback;
        }
    }

    /**
     * Needs at least one open row and fills the selected invoices in order. For an open balance of
     * -150 with invoices of 100 and 80, they get 100 and 50, the open row shows -150 + 0 = -150
     * and the total is 150; with the 100 invoice alone, the open row shows -100.
     */
    public final void updateAmounts() {
        InvoiceRow baseRow = this.openRows.get(0);
        double amountOpen = Math.abs(baseRow.balance);
        double amountPaid = 0.0d;
        for (int i = 0; i < this.selectedRows.size(); i++) {
            InvoiceRow row = this.selectedRows.get(i);
            double paidAmount = Math.min(row.balance, amountOpen);
            ((EditText) row.rowView.findViewById(R.id.valueEdit)).setText(this.valueFormat.format(paidAmount));
            amountOpen -= paidAmount;
            amountPaid += paidAmount;
        }
        ((EditText) baseRow.rowView.findViewById(R.id.valueEdit)).setText(this.valueFormat.format(baseRow.balance + amountOpen));
        this.amountEdit.setText(this.valueFormat.format(amountPaid));
        // 0 and 8 are View.VISIBLE and View.GONE: more invoices can be added only while more than
        // 0.001 of the open amount remains.
        this.addInvoiceButton.setVisibility(amountOpen > 0.001d ? 0 : 8);
        // Submit needs at least one selected invoice.
        this.submitButton.setEnabled(this.selectedRows.size() > 0);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // The confirm dialog's "yes" runs the real save; "no" has no listener.
        if (id == DIALOG_CONFIRM_ID) {
            return UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), getString(R.string.confirm_document_confirm), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BalanceCrossActivity.crossInvoices(BalanceCrossActivity.this, false);
                }
            }, null, true);
        }
        return super.onCreateDialog(id);
    }
}
