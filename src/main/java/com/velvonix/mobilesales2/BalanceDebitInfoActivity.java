/*
 * Shows one balance_debit invoice, looked up by the "id" extra, with its detail fields, an amount
 * summary and the payments applied to it from balance_debit_payments. onCreate reads the invoice
 * once into fields and builds the detail views. When the balance is not negative it also adds a
 * bottom bar with new-payment and remove-payments buttons. refreshPayments then redraws the
 * summary and payment rows from those fields and the database. New payments return through
 * onActivityResult with request code 1001, and removals run from dialog 101. Both paths adjust
 * paidAmount and balance in memory, redraw, and call setResult(RESULT_OK).
 */
package com.velvonix.mobilesales2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.DocumentDownloader;
import app.db.UiUtils;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import java.text.DateFormat;

public class BalanceDebitInfoActivity extends DatabaseViewActivity
{
    public LinearLayout detailsLayout;
    public LinearLayout paymentsLayout;
    public TextView amountView;
    public TextView paidAmountView;
    public TextView balanceView;
    public Button removePaymentsButton;
    public Button newPaymentButton;
    /**
     * Taken from the "id" extra, defaulting to 0, and used as the balance_debit _id for this
     * invoice and as invoice_id for its payments.
     */
    public int invoiceId;
    /**
     * Comes from the "disable_payments" extra and hides the payment bar even for users who have
     * the CreatePayment right.
     */
    public boolean paymentsDisabled;
    /**
     * amount, balance and paidAmount are read once in onCreate, after which only onActivityResult
     * and the removal dialog change them; for example, amount 100 and balance 40 give paidAmount
     * 60.
     */
    public double amount;
    public double balance;
    public double paidAmount;
    /**
     * Seconds-based timestamp; refreshPayments compares it with the current time divided by 1000
     * to colour an overdue balance.
     */
    public int expireDate;
    public String currencySign;
    /**
     * Not used here except to pass on to PaymentEditActivity as "oldest".
     */
    public boolean oldestFirst;
    public String invoiceCode;
    public String customerCode;
    /**
     * Keys are the _ids of ticked payment rows, and every stored value is true. Only rows with
     * negative ids can be ticked, refreshPayments clears the set, and the removal dialog reads it
     * to build its id list.
     */
    public final SparseBooleanArray selectedPaymentIds = new SparseBooleanArray();
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        invoiceId = intent.getIntExtra("id", 0);
        oldestFirst = getIntent().getBooleanExtra("oldest", false);
        paymentsDisabled = getIntent().getBooleanExtra("disable_payments", false);
        
        detailsLayout = (LinearLayout)findViewById(R.id.detailsLayout);
        // One 3dp margin, converted to pixels, pads both the invoice block and the payments block.
        int margin = ApiClient.dpToPx(this, 3.0f);
        
        // The text after "b." comes from CommonHelpers.appendCustomerNameColumn, given the session
        // settings, this builder and the rest of the SQL, and is aliased customer_name. The inner
        // join on customers means an invoice without a matching customer yields no row. The left
        // joins can leave user_name and currency_sign null.
        StringBuilder queryBuilder = new StringBuilder("select a.*,b.");
        Cursor readCursor = ApiClient.database.rawQuery(CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, queryBuilder,
                " as customer_name," +
                "c.name as user_name," +
                "d.sign as currency_sign from balance_debit a " +
                "inner join customers b on b.code=a.customer_code " +
                "left join users c on c.code=a.user_code " +
                "left join currencies d on d.code=a.currency_code " +
                "where a._id=?"),
                new String[] {String.valueOf(invoiceId)});
        
        // Only the first row is read, since the filter is on a._id. When nothing matches, the
        // fields keep their defaults and the amount views are never created, so refreshPayments
        // skips them.
        if (readCursor.moveToNext())
        {
            LinearLayout billInfoLayout = addPaddedLayout(margin, margin, margin, margin, R.drawable.gradient_1);
            
            invoiceCode = readCursor.getString(readCursor.getColumnIndex("code"));
            customerCode = readCursor.getString(readCursor.getColumnIndex("customer_code"));
            currencySign = readCursor.getString(readCursor.getColumnIndex("currency_sign"));
            amount = readCursor.getDouble(readCursor.getColumnIndex("amount"));
            balance = readCursor.getDouble(readCursor.getColumnIndex("balance"));
            expireDate = readCursor.getInt(readCursor.getColumnIndex("expire_date"));
            
            setTitle(getString(R.string.invoice) + " " + invoiceCode);
            
            // Derived rather than stored; with amount 250 and balance 250 nothing has been paid
            // yet.
            paidAmount = amount - balance;
            
            addDetailRowFromCursor(billInfoLayout, R.string.code, readCursor, "code");
            addDetailRowFromCursor(billInfoLayout, R.string.quota, readCursor, "quota");
            addDetailRowFromCursor(billInfoLayout, R.string.doc, readCursor, "doc");
            addDetailRowFromCursor(billInfoLayout, R.string.comment, readCursor, "comment");
            
            DateFormat dateFormat = ApiClient.dateFormatDayMonthYear;
            addDetailRow(billInfoLayout, R.string.create_date,
                    dateFormat.format(ApiClient.dateFromTimestamp(readCursor.getInt(readCursor.getColumnIndex("create_date")))));
            addDetailRow(billInfoLayout, R.string.expire_date,
                    dateFormat.format(ApiClient.dateFromTimestamp(expireDate)));
            
            addDetailRowFromCursor(billInfoLayout, R.string.customer, readCursor, "customer_name");
            // The user join is a left join, so when the name is empty the raw user_code is shown
            // instead.
            addDetailRowFromCursor(billInfoLayout, R.string.user, readCursor, CommonHelpers.isColumnEmpty(readCursor, "user_name") ? "user_code" : "user_name");
            
            // These three rows start as placeholders; refreshPayments writes the formatted amounts
            // and picks the balance colour.
            amountView = addDetailRow(billInfoLayout, R.string.amount, "0.0");
            paidAmountView = addDetailRow(billInfoLayout, R.string.paid_amount, "0.0");
            balanceView = addDetailRow(billInfoLayout, R.string.saldo, "0.0");
        }
        
        readCursor.close();
        
        // Encabezado para listado de abonos.
        
        TextView paymentsHeaderView = (TextView)inflateView(R.layout.invoice_payments_header);
        paymentsHeaderView.setText(R.string.payments);
        
        // From here on detailsLayout is the padded container for payment rows, which
        // refreshPayments empties and refills on each call.
        detailsLayout = addPaddedLayout(margin, margin, margin, margin, 0);
        
        // Crea los botones para aplicar los abonos.
        
        if (balance >= 0)
        {
            paymentsLayout = createBottomLayout();
            
            // Opens the payment editor for a new payment (id 0) limited to this single invoice;
            // the 1001 request code is matched in onActivityResult.
            newPaymentButton = addIconButton(getString(R.string.new_payment), 0.5f, 0, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivityForResult(new Intent(BalanceDebitInfoActivity.this, PaymentEditActivity.class)
                            .putExtra("id", 0)
                            .putExtra("oldest", oldestFirst)
                            .putExtra("invoice_ids", new int[] {invoiceId})
                            .putExtra("customer_code", customerCode),
                            1001);
                }
            });
            
            removePaymentsButton = addIconButton(getString(R.string.remove_payments), 0.5f, 0, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dialog 101 is built in onCreateDialog and removes the ticked payments once
                    // confirmed.
                    showDialog(101);
                }
            });
            
            // Only the bar's visibility depends on the CreatePayment right or the extra, so
            // refreshPayments still sets the buttons' enabled state while they are hidden.
            paymentsLayout.setVisibility(!UserSession.getInstance(this).hasRight("CreatePayment") || paymentsDisabled ? View.GONE : View.VISIBLE);
        }
        
        refreshPayments();
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true))
        {
            // Item ids 101 and 102 are the ones matched in onOptionsItemSelected; the
            // "mobilvendor.enable_print" and "mobilvendor.enable_reports" settings default to
            // showing both items.
            menu.add(0, 101, 0, R.string.print).setShowAsAction(8);
        }
        
        if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_reports", true))
        {
            menu.add(0, 102, 0, R.string.report).setShowAsAction(8);
        }
        
        return true;
    }
    
    /**
     * Redraws the summary and the payment list from the current fields and the database. It runs
     * at the end of onCreate, after a new payment and after a removal, and leaves the remove
     * button disabled because the selection is reset.
     */
    public final void refreshPayments()
    {
        if (amountView != null)
        {
            amountView.setText(currencySign + " " + ApiClient.currencyFormat.format(amount));
            paidAmountView.setText(currencySign + " " + ApiClient.currencyFormat.format(paidAmount));
            balanceView.setText(currencySign + " " + ApiClient.currencyFormat.format(balance));
        
            // A balance below 0.001 counts as settled and turns green, so a rounding remainder
            // such as 0.0004 still shows as paid. An open balance turns red only once expireDate
            // is not later than now; otherwise its colour is left as it is.
            if (balance < 0.001)
            {
                balanceView.setTextColor(Color.rgb(0, 128, 0));
            }
            else if (expireDate <= (int)CommonHelpers.currentTimeDividedBy(1000L))
            {
                balanceView.setTextColor(Color.rgb(128, 0, 0));
            }
        }
        
        detailsLayout.removeAllViews();
        // The rows are built anew and unticked, so no earlier choice stays selected.
        selectedPaymentIds.clear();
        
        // Each payment link row (a) is joined to the balance_debit row of the payment itself
        // (b._id = a.payment_id) for its date, comment, number and type. The concept description
        // comes through a left join, so type_name can be null. Rows are sorted by the payment's
        // creation date.
        Cursor readCursor = ApiClient.database.rawQuery("select a._id,a.amount," +
                "b.create_date," +
                "b.comment," +
                "b.number," +
                "b.type," +
                "b.comment," +
                "b.number," +
                "c.description as type_name from balance_debit_payments a " +
                "inner join balance_debit b on b._id=a.payment_id " +
                "left join balance_debit_payment_concepts c on c._id=b.type " +
                "where a.invoice_id=? " +
                "order by b.create_date", new String[] {String.valueOf(invoiceId)});
        
        while (readCursor.moveToNext())
        {
            // Rows with a negative _id are drawn in light grey, and only they can be ticked for
            // removal.
            final int paymentRowId = readCursor.getInt(readCursor.getColumnIndex("_id"));
            boolean isTemporal = paymentRowId < 0;
            
            // Inflated without a parent; the row is attached to detailsLayout at the end of the
            // loop.
            View row = LayoutInflater.from(this).inflate(R.layout.invoice_payment_row, null, false);
            
            CheckBox checkBox = (CheckBox)row.findViewById(R.id.checkBox);
            ((TextView)row.findViewById(R.id.amountView)).setText(currencySign + " " + ApiClient.currencyFormat.format(readCursor.getDouble(readCursor.getColumnIndex("amount"))));
            
            if (isTemporal)
            {
                ((TextView)row.findViewById(R.id.amountView)).setTextColor(Color.LTGRAY);
            }
            
            // The box is enabled only on negative-id rows, which are the only ones the removal
            // query accepts.
            checkBox.setEnabled(isTemporal);
            // Keeps selectedPaymentIds in step with the boxes and enables the remove button while
            // at least one box is ticked.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        selectedPaymentIds.put(paymentRowId, true);
                    }
                    else
                    {
                        selectedPaymentIds.delete(paymentRowId);
                    }
                    
                    if (removePaymentsButton != null)
                    {
                        removePaymentsButton.setEnabled(selectedPaymentIds.size() > 0);
                    }
                }
            });
            
            int typeId = readCursor.getInt(readCursor.getColumnIndex("type"));
            TextView commentView = (TextView)row.findViewById(R.id.commentView);
            StringBuilder commentText = new StringBuilder();
            
            ((TextView)row.findViewById(R.id.typeView)).setText(readCursor.getString(readCursor.getColumnIndex("type_name")));
            
            // Types 1, 3 and 4 show the comment, type 2 shows the number.
            if ((typeId == 1 ||
                    typeId == 3 ||
                    typeId == 4) && !CommonHelpers.isColumnEmpty(readCursor, "comment"))
            {
                commentText.append(readCursor.getString(readCursor.getColumnIndex("comment")));
            }
            else if (typeId == 2)
            {
                if (!CommonHelpers.isColumnEmpty(readCursor, "number"))
                {
                    commentText.append(readCursor.getString(readCursor.getColumnIndex("number")));
                }
            }
            
            // An empty text, which covers other types as well as a missing comment or number, is
            // shown as an em dash rendered through fromHtml.
            commentView.setText(commentText.length() == 0 ? ApiClient.fromHtml("&mdash;") : commentText.toString());
            
            detailsLayout.addView(row);
        }
        
        // With no linked payments, a red "no payments" label replaces the list.
        if (readCursor.getCount() == 0)
        {
            TextView noPaymentsView = new TextView(this);
            
            noPaymentsView.setText(R.string.no_payments);
            noPaymentsView.setTextColor(Color.RED);
            detailsLayout.addView(noPaymentsView);
        }
        
        readCursor.close();
        
        if (newPaymentButton != null)
        {
            // A settled balance, under 0.001, cannot take another payment; a balance of 12.50
            // keeps the button enabled.
            newPaymentButton.setEnabled(balance >= 0.001);
        }
        
        if (removePaymentsButton != null)
        {
            // The rows were just rebuilt unticked, so there is nothing to remove until a box is
            // ticked again.
            removePaymentsButton.setEnabled(false);
        }
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a confirmed result from the payment editor counts. Its "amount" extra, defaulting
        // to 0, moves from balance to paid: with paid 60 and balance 40, an amount of 15 gives 75
        // and 25.
        if (requestCode == 1001 && resultCode == RESULT_OK)
        {
            paidAmount += data.getDoubleExtra("amount", 0);
            balance -= data.getDoubleExtra("amount", 0);
            
            refreshPayments();
            // Tells the calling screen that this invoice's payments changed.
            setResult(RESULT_OK);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public final Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Confirming removes every payment that owns a ticked row, including its rows on other
            // invoices.
            case 101:
            {
                return UiUtils.createSimpleDialog(this, getString(R.string.remove_payments),
                        getString(R.string.remove_payments_confirm),
                        R.string.remove, R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // SparseBooleanArray keeps its keys in ascending order, so ticking
                                // rows -3 and -7 builds "-7,-3". The keys are ints, so the list
                                // holds only numbers.
                                StringBuilder idList = new StringBuilder();
                                
                                for (int i = 0; i < selectedPaymentIds.size(); i++)
                                {
                                    if (idList.length() > 0)
                                    {
                                        idList.append(",");
                                    }
                                    
                                    idList.append(selectedPaymentIds.keyAt(i));
                                }
                                
                                // invoiceRemovedAmount collects only this invoice's share, while
                                // the local amount, which shadows the field, totals every removed
                                // row across all invoices.
                                double invoiceRemovedAmount = 0;
                                double amount = 0;
                                
                                ApiClient.database.beginTransaction();
                                
                                try
                                {
                                    // The "_id<0" filter and the invoice_code match keep only this
                                    // invoice's temporary rows, and distinct reduces them to the
                                    // payments that own them.
                                    Cursor readCursor = ApiClient.database.rawQuery("select distinct payment_code from balance_debit_payments " +
                                            "where invoice_code=? and " +
                                            "_id<0 and _id in (" + idList.toString() + ")",
                                            new String[] {invoiceCode});
                                    
                                    while (readCursor.moveToNext())
                                    {
                                        String paymentCode = readCursor.getString(0);
                                        // A payment can be spread over several invoices, so all of
                                        // its link rows are read, not just the ticked ones.
                                        Cursor rowCursor = ApiClient.database.rawQuery("select _id,invoice_code,amount,invoice_id from balance_debit_payments where payment_code=?",
                                                new String[] {paymentCode});
                                        
                                        while (rowCursor.moveToNext())
                                        {
                                            String rowInvoiceCode = rowCursor.getString(1);
                                            double rowAmount = rowCursor.getDouble(2);
                                            
                                            amount += rowAmount;
                                            
                                            if (invoiceCode.equals(rowInvoiceCode))
                                            {
                                                invoiceRemovedAmount += rowAmount;
                                            }
                                            
                                            // Each row's amount goes back onto the balance of the
                                            // invoice it paid, found through invoice_id (column
                                            // 3).
                                            ApiClient.database.execSQL("update balance_debit set balance=balance+? where _id=?",
                                                    new Object[] {rowAmount, rowCursor.getInt(3)});
                                        }
                                        
                                        rowCursor.close();
                                        
                                        // Only after balances are restored are the payment's
                                        // links, its retentions and its own balance_debit row
                                        // deleted by payment_code.
                                        ApiClient.database.execSQL("delete from balance_debit_payments where payment_code=?", new Object[] {paymentCode});
                                        ApiClient.database.execSQL("delete from balance_debit_retentions where payment_code=?", new Object[] {paymentCode});
                                        ApiClient.database.execSQL("delete from balance_debit where code=?", new Object[] {paymentCode});
                                    }
                                    
                                    readCursor.close();
                                    // Logs the removal as a negative amount, inside the same
                                    // transaction.
                                    SoundPlayer.addHistory(BalanceDebitInfoActivity.this, "payment", "", "", "", -amount, null, null);
                                    // All updates, deletions and the history entry commit
                                    // together. If any step throws, endTransaction rolls them back
                                    // and the in-memory adjustment below is skipped.
                                    ApiClient.database.setTransactionSuccessful();
                                }
                                finally
                                {
                                    ApiClient.database.endTransaction();
                                }
                                
                                setResult(RESULT_OK);
                                // Only this invoice's share is moved back: a 50 payment split 30
                                // here and 20 on another invoice adds 30 to balance and takes 30
                                // from paidAmount.
                                paidAmount -= invoiceRemovedAmount;
                                balance += invoiceRemovedAmount;
                                refreshPayments();
                            }
                        }, null, true);
            }
        }
        
        // Ids other than 101 fall through to the base class.
        return super.onCreateDialog(id);
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 101:
            {
                // Item 101, which the menu adds as print, opens an error dialog built from
                // not_available_fmt with the report label.
                UiUtils.showErrorDialog(this, getString(R.string.not_available_fmt, getString(R.string.report)));
                break;
            }
            case 102:
            {
                // Item 102, added as report, downloads a document for this invoice's id.
                DocumentDownloader.downloadDocument(this, invoiceId, 39, 0, 0);
                break;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
}
