/*
 * Shows a customer's open balance documents (balance_debit rows of type 0) as a filterable list,
 * and lets the user pick invoices and start a payment for them. onBuildSummary builds the list
 * query from the intent extras, the filter fields and the session settings, and bindItem draws
 * each row from it. Ticked rows collect in selectedInvoices through checkChangeListener, and that
 * set feeds the payment button and coversAllInvoices. The crossMode, selectMode and paymentId
 * extras from onCreate change which rows are listed, what a tap does, and whether a finished
 * payment closes the screen.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BalanceActivity extends DatabaseListActivity {
    public boolean crossMode;
    public boolean selectMode;
    public boolean disablePayments;
    public String selectedIds;
    /**
     * Current time in epoch seconds, set in onDataLoaded; bindItem subtracts row timestamps from
     * it to get a row's age in days.
     */
    public int nowSeconds = 0;
    /**
     * 0 makes rows show and age by create_date; any other value uses expire_date.
     */
    public int dateMode = 0;
    public String customerCode;
    public int paymentId;
    /**
     * Absolute amount of the payment being applied when paymentId is set; stays 0 otherwise or if
     * no row matched.
     */
    public double paidAmount;
    /**
     * Keys are balance_debit _id values of ticked rows; only keys matter, because unticking
     * deletes the entry rather than storing false.
     */
    public final SparseBooleanArray selectedInvoices = new SparseBooleanArray();
    public Button payButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings, intent extras and the item layout are read before the list is added at the
        // end, because the query and the row binding depend on them.
        dateMode = UserSession.getInstance(this).settings.getInt(0, "BALANCE.DATE");
        crossMode = getIntent().getBooleanExtra("cross", false);
        selectMode = getIntent().getBooleanExtra("select", false);
        disablePayments = getIntent().getBooleanExtra("disable_payments", false);
        selectedIds = getIntent().getStringExtra("selected_ids");
        customerCode = getIntent().getStringExtra("customer_code");
        paymentId = getIntent().getIntExtra("payment_id", 0);
        itemLayoutId = R.layout.balance_item;
        // With a payment id, a header row shows that payment's code and its amount taken as
        // positive, so a stored negative amount shows as a plus.
        if (paymentId != 0) {
            Cursor cursor = ApiClient.database.rawQuery("select * from balance_debit where _id=? and customer_code=?", new String[]{String.valueOf(paymentId), customerCode});
            if (cursor.moveToNext()) {
                paidAmount = Math.abs(cursor.getDouble(cursor.getColumnIndex("amount")));
                int padding = ApiClient.dpToPx(this, 5.0f);
                addTopRowWithPadding(padding, padding, padding, padding, R.drawable.gradient_1);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                addDetailRow(layout, R.string.payment, cursor.getString(cursor.getColumnIndex("code")));
                addDetailRow(layout, R.string.total, ApiClient.currencyFormat.format(paidAmount));
                addViewWithWeight(layout, 1.0f);
            }
            cursor.close();
        }

        addTopRow();
        addIcon(R.drawable.filter);
        (addFilterField("code", R.string.filter_ell, 0.75f)).selectedValue = "";
        (addFilterButton("day", getString(R.string.days), 0.25f)).selectedValue = "";

        // The pay button exists only when the user may create payments and the screen is not
        // crossing, picking or blocked for payments; elsewhere payButton stays null, and later
        // code checks for that.
        if (UserSession.getInstance(this).hasRight("CreatePayment") && !crossMode && !selectMode && !disablePayments) {
            addBottomRow();
            payButton = addIconButton("payment", getString(paymentId == 0 ? R.string.new_payment : R.string.apply_to_invoices), 1f, R.drawable.add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean oldest = false;
                    // With PayOldInvoicesFirst the ticked ids must be the first outstanding rows
                    // in list order, or an error is shown and nothing opens. Without that right,
                    // oldest is sent as false.
                    if (UserSession.getInstance(BalanceActivity.this).hasRight("PayOldInvoicesFirst")) {
                        ArrayList<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < selectedInvoices.size(); i++) {
                            ids.add(selectedInvoices.keyAt(i));
                        }
                        oldest = coversAllInvoices(ids);
                        if (!oldest) {
                            UiUtils.showErrorDialog(BalanceActivity.this, getString(R.string.older_invoices_pay_error));
                            return;
                        }
                    }
                    Intent intent = new Intent(BalanceActivity.this, PaymentEditActivity.class);
                    // The ids are read from the selection again into an int array, because
                    // coversAllInvoices removes entries from the list it is given.
                    int[] ids = new int[selectedInvoices.size()];
                    for (int i = 0; i < selectedInvoices.size(); i++) {
                        ids[i] = selectedInvoices.keyAt(i);
                    }
                    intent.putExtra("invoice_ids", ids);
                    intent.putExtra("customer_code", customerCode);
                    intent.putExtra("oldest", oldest);
                    if (paymentId != 0) {
                        intent.putExtra("payment_id", paymentId);
                    }
                    startActivityForResult(intent, 1001);
                }
            });
            // Starts disabled; onDataLoaded and checkChangeListener enable it once invoices are
            // ticked or the user has CreateAdvancePayment.
            payButton.setEnabled(false);
        }

        addListTo(middleLayout);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true)) {
            com.actionbarsherlock.view.MenuItem mi;
            mi = menu.add(Menu.NONE, 103, Menu.NONE, R.string.print_balance);
            mi.setShowAsAction(8);
        }
        return true;
    }

    @Override
    public final void onBuildSummary(StringBuilder sb, ArrayList args) {
        sb.append("select a._id,a.type,a.code,a.quota,a.comment,a.currency_code,a.amount,a.balance,a.create_date,a.expire_date,b.sign as currency_sign,a.user_code from balance_debit a");
        sb.append(" left join currencies b on b.code=a.currency_code");
        sb.append(" where a.type=0");
        // With no selected_ids the list is limited to the session's sales department unless the
        // setting is "1". With selected_ids, those ids are left out instead, one placeholder per
        // comma-separated part.
        if (ApiClient.isEmpty(selectedIds)) {
            if (!"1".equals(UserSession.getInstance(this).settings.getString("SHOW_BALANCE_ALL_SALES_DEPARTMENTS", ""))) {
                sb.append(" and a.sales_department_code=?");
                args.add(UserSession.getInstance(this).salesDepartmentCode);
            }
        } else {
            sb.append(" and a._id not in (");
            String[] parts = selectedIds.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                args.add(parts[i].trim());
            }
            sb.append(")");
        }
        // Cross mode lists only rows with a negative balance; select mode lists only rows still
        // owing more than half a cent.
        if (crossMode) {
            sb.append(" and a.balance<0");
        } else if (selectMode) {
            sb.append(" and a.balance>0.005");
        }
        HashMap<String, FilterOption> filters = this.filters;
        if (!"".equals(filters.get("code").getSelectedValue())) {
            String value = filters.get("code").getSelectedValue();
            // The code filter text is first offered to ApiClient.appendDateFilter against
            // create_date; only if that returns false is it matched as a substring of the code.
            if (!ApiClient.appendDateFilter(value, "a.create_date", sb)) {
                sb.append(" and (a.code like ?)");
                args.add("%" + value + "%");
            }
        }
        sb.append(" and a.customer_code=?");
        args.add(customerCode);
        // The day filter selects an age band between the chosen option's bound and the bound of
        // the option before it. With the default options, picking "60" gives create_date from
        // now-60*86400 up to now-30*86400. Picking "30" has the empty "all" option before it, so
        // the band is now-30 days up to now. Index 0 ("all") adds nothing.
        if (!ApiClient.isEmpty(filters.get("day").getSelectedValue())) {
            List<OptionItem> options = filters.get("day").options;
            int index = OptionItem.indexOfCode(filters.get("day").getSelectedValue(), options);
            if (index > 0) {
                int now = (int) CommonHelpers.currentTimeDividedBy(1000L);
                sb.append(" and a.create_date>=? and a.create_date<?");
                String days = filters.get("day").options.get(index).code;
                String previousDays = filters.get("day").options.get(index - 1).code;
                args.add(String.valueOf(now - Integer.parseInt(days) * 86400));
                args.add(String.valueOf(now - Integer.parseInt(ApiClient.isEmpty(previousDays) ? "0" : previousDays) * 86400));
            }
        }
        if (UserSession.getInstance(this).settings.getBoolean("SHOW_BALANCE_OF_USER", false)) {
            sb.append(" and a.user_code=?");
            args.add(UserSession.getInstance(this).userCode);
        }
        // The sort order also decides which rows count as "oldest" in coversAllInvoices, since
        // that method reruns this query.
        sb.append(UserSession.getInstance(this).settings.getBoolean("SHOW_BALANCE_ORDER_BY_CREATE_DATE", false) ? " order by a.create_date,a.expire_date" : " order by a.expire_date");
    }

    @Override
    public final void bindItem(View view, Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final int quota = cursor.getInt(cursor.getColumnIndex("quota"));
        final int createDate = cursor.getInt(cursor.getColumnIndex("create_date"));
        final int expireDate = cursor.getInt(cursor.getColumnIndex("expire_date"));
        final double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        final double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
        String caption = cursor.getString(cursor.getColumnIndex("code"));
        String currency = cursor.getString(cursor.getColumnIndex("currency_sign")) + " ";
        StringBuilder sb = new StringBuilder();
        sb.append(caption);
        if (UserSession.getInstance(this).settings.getBoolean("SHOW_BALANCE_DEBIT_USER", false) && !CommonHelpers.isColumnEmpty(cursor, "user_code")) {
            sb.append(", " + getString(R.string.user) + " ");
            sb.append(cursor.getString(cursor.getColumnIndex("user_code")));
        }
        ((TextView) view.findViewById(R.id.codeView)).setText(sb.toString());
        ((TextView) view.findViewById(R.id.balanceView)).setText(currency + ApiClient.currencyFormat.format(balance));
        // The age uses nowSeconds from the last load and is cut down to whole days by integer
        // division; for example, 200000 seconds shows as 2 days.
        int days = nowSeconds - (dateMode == 0 ? createDate : expireDate);
        sb = new StringBuilder();
        if (quota > 1) {
            sb.append(getString(R.string.quota) + " " + quota + ", ");
        }
        sb.append(ApiClient.dateFormat.format(ApiClient.dateFromTimestamp(dateMode == 0 ? createDate : expireDate)) + ", ");
        sb.append(String.valueOf(days / 86400) + " " + getString(R.string.days));
        ((TextView) view.findViewById(R.id.daysView)).setText(sb.toString());
        ((TextView) view.findViewById(R.id.amountView)).setText(getString(R.string.total_short) + " " + currency + ApiClient.currencyFormat.format(amount));
        // Green marks a row paid off (under 0.001), no colour marks a row not yet due, and red
        // marks a row past its expire date.
        if (balance < 0.001) {
            view.setBackgroundColor(Color.rgb(200, 255, 200));
        } else if (expireDate > nowSeconds) {
            view.setBackground(null);
        } else {
            view.setBackgroundColor(Color.rgb(255, 200, 200));
        }
        CheckBox cb = view.findViewById(R.id.checkBox);
        // The listener is removed before setChecked, so restoring a recycled row's state does not
        // fire into selectedInvoices.
        cb.setOnCheckedChangeListener(null);
        // A row can be ticked when it owes at least 0.005, or when a payment with a zero amount is
        // being applied to a zero-balance row, and only for users with CreatePayment outside
        // select and payment-blocked modes.
        cb.setEnabled((balance >= 0.005 || (paymentId != 0 && paidAmount == 0 && balance == 0)) && UserSession.getInstance(this).hasRight("CreatePayment") && !selectMode && !disablePayments);
        cb.setVisibility(balance >= 0 ? View.VISIBLE : View.INVISIBLE);
        // A row that cannot be ticked is shown unticked even if its id is still in
        // selectedInvoices.
        cb.setChecked(cb.isEnabled() && selectedInvoices.get(id, false));
        if (cb.isEnabled()) {
            cb.setTag(id);
            cb.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    public final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the row id, set in bindItem only when the box is enabled, so only
            // those boxes reach this listener.
            int id = (Integer) buttonView.getTag();
            if (isChecked && !selectedInvoices.get(id, false)) {
                selectedInvoices.put(id, true);
            } else if (!isChecked) {
                selectedInvoices.delete(id);
            }
            if (payButton != null) {
                payButton.setEnabled(selectedInvoices.size() > 0 || UserSession.getInstance(BalanceActivity.this).hasRight("CreateAdvancePayment"));
            }
        }
    };

    @Override
    public final List<OptionItem> loadOptions(String tag) {
        // Builds the day-band options from a comma-separated setting, with at most 10 parts. The
        // default "30,60" gives bounds 0,30,60,9999 and options "0…30", "30…60" and ">60", with
        // codes 30, 60 and 9999, after "all". A part that is not a number becomes its own position
        // index.
        if ("day".equals(tag)) {
            List<OptionItem> list = new ArrayList<>();
            list.add(new OptionItem("", getString(R.string.all)));
            String balanceDays = UserSession.getInstance(this).settings.getString("general.balance_days", "30,60");
            String[] parts = balanceDays.split(",", 10);
            int[] bounds = new int[parts.length + 2];
            bounds[0] = 0;
            for (int i = 0; i < parts.length; i++) {
                try {
                    bounds[i + 1] = Integer.parseInt(parts[i].trim());
                } catch (Exception e) {
                    bounds[i + 1] = i;
                }
            }
            bounds[bounds.length - 1] = 9999;
            for (int i = 1; i < bounds.length; i++) {
                if (i < bounds.length - 1) {
                    list.add(new OptionItem(String.valueOf(bounds[i]), String.valueOf(bounds[i - 1]) + "…" + String.valueOf(bounds[i])));
                } else {
                    list.add(new OptionItem(String.valueOf(bounds[i]), ">" + String.valueOf(bounds[i - 1])));
                }
            }
            return list;
        }
        return super.loadOptions(tag);
    }

    @Override
    public final void onDataLoaded(Cursor items) {
        Date today = new Date();
        String sn = ApiClient.tag;
        // Refreshes the time base before rows are drawn against it, and updates the pay button to
        // the current selection.
        nowSeconds = (int) (today.getTime() / 1000);
        if (payButton != null) {
            payButton.setEnabled(selectedInvoices.size() > 0 || UserSession.getInstance(this).hasRight("CreateAdvancePayment"));
        }
        ApiClient.setTitleWithCount(this, R.string.balance, items.getCount());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a payment or an info screen returns OK, the selection is cleared and the list
        // reloaded. When applying an existing payment, the payment id is passed back and this
        // screen closes.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            selectedInvoices.clear();
            refreshList();
            if (paymentId != 0) {
                setResult(RESULT_OK, new Intent().putExtra("payment_id", paymentId));
                finish();
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            selectedInvoices.clear();
            refreshList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Context item 101 is the "info" entry added in onCreateItemMenu and opens the row
            // under selectedId.
            case 101: {
                Intent intent = new Intent(this, BalanceDebitInfoActivity.class);
                intent.putExtra("id", selectedId);
                startActivity(intent);
            }
            break;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            // Prints the customer's balance through the "printer2" printer; any failure is shown
            // as an error dialog instead of being thrown.
            case 103: {
                try {
                    BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
                    BasePrinter.createDriver(this).printText(customerCode, this, printer);
                    printer.start();
                } catch (Exception ex) {
                    ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_alert, ex.getMessage()).show();
                }
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemSelected(int id) {
        // Select mode hands the tapped row id back to the caller and closes.
        if (selectMode) {
            setResult(RESULT_OK, new Intent().putExtra("id", id));
            finish();
            return;
        }
        if (crossMode) {
            Intent intent = new Intent(this, BalanceCrossActivity.class);
            intent.putExtra("customer_code", customerCode);
            intent.putExtra("id", selectedId);
            startActivityForResult(intent, 1002);
        } else {
            // Outside cross mode, a tapped row opens its info screen, with oldest telling whether
            // it is the first outstanding row in the current list.
            if (paymentId != 0) {
                // items are not opened while a payment is being applied
                return;
            }
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(selectedId);
            boolean oldest = coversAllInvoices(ids);
            Intent intent = new Intent(this, BalanceDebitInfoActivity.class);
            intent.putExtra("id", selectedId);
            intent.putExtra("oldest", oldest);
            intent.putExtra("disable_payments", disablePayments);
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public final void onCreateItemMenu(int id, ContextMenu menu) {
        menu.setHeaderTitle(listAdapter.getCursor().getString(listAdapter.getCursor().getColumnIndex("code")));
        menu.add(Menu.NONE, 101, Menu.NONE, R.string.info);
    }

    /**
     * Reruns the list query with the current filters and order, then walks rows with a positive
     * balance in order, removing each one's id from ids. It stops at the first such row that is
     * not in ids. It returns true when every id was matched first. For rows A, B, C all owing
     * money, {A,B} gives true and {B} gives false. An empty list returns true, and the given list
     * is emptied or shortened.
     */
    public final boolean coversAllInvoices(ArrayList<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        ArrayList<Object> args = new ArrayList<>();
        onBuildSummary(sb, args);
        // Every argument added by onBuildSummary is a String, so the copy into a String array
        // holds.
        Cursor cursor = ApiClient.database.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
        while (cursor.moveToNext()) {
            double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
            // Settled or credit rows are skipped, so they neither block nor count toward the
            // match.
            if (balance <= 0) {
                continue;
            }
            int i = ids.indexOf(cursor.getInt(cursor.getColumnIndex("_id")));
            if (i == -1) {
                break;
            }
            ids.remove(i);
            if (ids.size() == 0) {
                break;
            }
        }
        cursor.close();
        return ids.size() == 0;
    }
}
