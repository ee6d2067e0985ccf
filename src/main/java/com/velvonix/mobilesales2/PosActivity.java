/*
 * Point-of-sale screen where the user picks a customer and one of its addresses, chooses a
 * document type their rights allow, and starts a sale, and where the working day is opened and
 * closed. The customer picker returns under request 2002 to setCustomer, which fills the address
 * spinner, and the address selection decides whether the sale button is enabled. A sale goes to
 * the header editor (2003), then to HistoryActivity (2004) once a visit is recorded in
 * UserSession, and on return the visit ends and the default customer is reloaded. routeStarted,
 * read from the "Settings" preferences, decides whether sales are allowed and which day menu item
 * shows. Closing uses dialog 301, whose onPrepareDialog sets closeAction before its buttons call
 * saveCashClosing or open sync.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.handlers.PosCloseClickListener;
import app.invoice.CustomerUtil;
import app.invoice.DayEndReport;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Calendar;

public class PosActivity extends DatabaseDynActivity {
    /**
     * Code of the selected customer. When null or empty the sale button stays disabled.
     */
    public String customerCode;
    public String customerName;
    public RightDrawableEditText customerEdit;
    public Spinner customerAddressSpinner;
    /**
     * Set only by setCustomerAddress. It is null until the address spinner reports a selection.
     */
    public String customerAddressCode;
    public Spinner documentSpinner;
    public Button saleButton;
    /**
     * Fixed in onCreate. sourceTag becomes the visit's routeCode. routeType and weekDay are parsed
     * to ints for the visit and are also passed to the day-end report.
     */
    public String sourceTag;
    public String routeType;
    public String weekDay;
    /**
     * The "route.started" preference value, where 0 means the day is not open. It is reread in
     * onCreate and on every activity result.
     */
    public int routeStarted;
    /**
     * Either "close" or "sync", chosen in onPrepareDialog and read by the dialog's positive
     * button.
     */
    public String closeAction;

    public SharedPreferences settings;

    /**
     * A non-empty default code whose customer row yields an empty name is dropped. For example,
     * default "C1" with no matching name gives customerCode null, so setCustomer blanks the field
     * and no sale is possible.
     */
    public final void loadDefaultCustomer() {
        customerCode = UserSession.getInstance(this).settings.getString("posweb.customers.defaultCustomerCode", "");
        if (ApiClient.isEmpty(customerCode)) {
            customerName = "";
        } else {
            customerName = DatabaseHelper.queryString("select name from customers where code=?", new String[] {customerCode});
            if (ApiClient.isEmpty(customerName)) {
                customerCode = null;
            }
        }
        setCustomer(customerCode, customerName);
    }

    @Override
    public final void onActivityResult(int rq, int rs, Intent data) {
        // Reread before invalidating the menu, so onPrepareOptionsMenu sees a day just opened
        // through request 2001.
        routeStarted = getSharedPreferences("Settings", 0).getInt("route.started", 0);

        supportInvalidateOptionsMenu();
        if (rq==2002 && rs==RESULT_OK) {
            setCustomer(data.getStringExtra("code"), data.getStringExtra("name"));
        } else if (rq==2003 && rs==RESULT_OK) {
            int id = data.getIntExtra("id", 0);
            int type = data.getIntExtra("type", 0);
            // A value of 0, either no row for that id or no create date, means no document was
            // saved, so no visit is recorded and history is not opened.
            long createDate = DatabaseHelper.queryInt("select create_date from invoices where _id="+id, null);
            if (createDate!=0) {
                // The session is filled with this sale's customer, address and fixed POS route
                // values before saveVisit. Agenda and route detail are cleared.
                UserSession us = UserSession.getInstance(this);
                us.agendaId=0;
                us.routeCode=sourceTag;
                us.routeDetailCode=null;
                us.customerCode = customerCode;
                us.customerAddressCode = customerAddressCode;
                us.routeCustomerAddressCode = customerAddressCode;
                us.week = Integer.parseInt(routeType);
                us.day = Integer.parseInt(weekDay);
                us.sequenceBroken = false;
                us.saveVisit(this);

                SoundPlayer.setVisitState(this, 0);
                SoundPlayer.addHistory(this,"visit_start", null, null, null, 0, null, null);
                // Opens history to edit the document just created, returning under 2004 to end the
                // visit.
                startActivityForResult(new Intent(this, HistoryActivity.class).
                    putExtra("customer_code", this.customerCode).
                    putExtra("id_to_edit", id).
                    putExtra("view_type", type).
                    putExtra("pos", true),
                    2004);
            }
        } else if (rq==2004 && rs==RESULT_OK) {
            SoundPlayer.addHistory(this,"visit_end", null, null, null, 0, null, null);
            // The session's customer and address codes are copied into visitSequence and
            // visitStatus before clearVisit runs.
            UserSession.getInstance(this).visitSequence = UserSession.getInstance(this).customerCode;
            UserSession.getInstance(this).visitStatus   = UserSession.getInstance(this).customerAddressCode;
            UserSession.getInstance(this).clearVisit(this);
            // Resets the screen to the default customer for the next sale.
            loadDefaultCustomer();
        } else if (rq==2001 && rs==RESULT_OK) {
            // After the day is opened, unless the setting is false, zero-balance type 0 debit rows
            // are deleted and negative balances of other types are set to 0.
            if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.clear_balance_debit_on_route_start", true)) {
                SQLiteDatabase db = ApiClient.database;
                db.execSQL("delete from balance_debit where _id>0 and type=0 and balance=0.00");
                db.execSQL("update balance_debit set balance=0 where _id>0 and type!=0 and balance<0");
            }
            // Sync starts only with network, the session's settings flag, and the setting left at
            // its default true.
            if (ApiClient.isNetworkAvailable(this) && 
                UserSession.getInstance(this).hasSettingsFlag &&
                UserSession.getInstance(this).settings.getBoolean("mobilvendor.sync_after_route_start", true)) {
                startActivity(new Intent(this, SyncActivity.class));
            }
        }
        // Called for every request code, after the handling above.
        super.onActivityResult(rq, rs, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("Settings", 0);
        UserSession us = UserSession.getInstance(this);
        setContentView(R.layout.pos);

        this.sourceTag  = "POS";
        // weekDay comes from Calendar.DAY_OF_WEEK, so it runs 1 for Sunday to 7 for Saturday.
        this.routeType = "1";
        this.weekDay = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        customerEdit = (RightDrawableEditText) findViewById(R.id.customerEdit);
        // TYPE_NULL blocks typing. The customer changes only through the search drawable, which
        // opens the picker under 2002.
        customerEdit.setInputType(InputType.TYPE_NULL);
        customerEdit.setRightDrawable(R.drawable.search);
        customerEdit.setRightDrawableClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                startActivityForResult(new Intent(PosActivity.this, CustomersActivity.class).
                    putExtra("select", true).
                    putExtra("pos", true),
                    2002);
            }
        });

        customerAddressSpinner = (Spinner) findViewById(R.id.customerAddressSpinner);
        // Every selection updates customerAddressCode and the sale button's enabled state.
        customerAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                OptionItem addr = (OptionItem) customerAddressSpinner.getSelectedItem();
                setCustomerAddress(addr.code);
            }
            @Override
            public final void onNothingSelected(AdapterView<?> arg0) {
                setCustomerAddress(null);
            }
        });

        documentSpinner = (Spinner) findViewById(R.id.documentSpinner);
        ArrayAdapter adapter;
        // Only types the user has rights for are listed. Each IdItem pairs the id sent as the
        // "type" extra with its label. With no rights the list is empty, and the sale click
        // returns at the null-selection check.
        ArrayList<IdItem> values = new ArrayList<IdItem>();
        if (us.hasRight("CreateInvoice")) {
            values.add(new IdItem(1, getString(R.string.invoice)));
        }
        if (us.hasRight("CreateOrder")) {
            values.add(new IdItem(2, getString(R.string.order)));
        }
        if (us.hasRight("CreateQuote")) {
            values.add(new IdItem(17, getString(R.string.quote)));
        }
        if (us.hasRight("CreateRefund")) {
            values.add(new IdItem(6, getString(R.string.refund)));
        }
        if (us.hasRight("CreateRefundOrder")) {
            values.add(new IdItem(31, getString(R.string.refund_order)));
        }
        adapter = IdItem.createSpinnerAdapter(android.R.layout.simple_spinner_item,
            this, values);
        documentSpinner.setAdapter(adapter);
        
        saleButton = (Button) findViewById(R.id.saleBtn);
        saleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The day must be open before the document type is checked.
                if (routeStarted==0) {
                    UiUtils.showErrorDialog(PosActivity.this, getString(R.string.open_day_legend));
                    return;
                }
                if (documentSpinner.getSelectedItem()==null) {
                    return;
                }
                int documentType = ((IdItem)documentSpinner.getSelectedItem()).id;
                final UserSession us = UserSession.getInstance(PosActivity.this);
                Intent intent;
                // Coordinates come from the session, not from this screen.
                intent = new Intent(PosActivity.this, InvoiceHeaderEditActivity.class).
                    putExtra("customer_code", customerCode).
                    putExtra("customer_address_code", customerAddressCode).
                    putExtra("lat", us.latitude).
                    putExtra("lon", us.longitude).
                    putExtra("type", documentType).
                    putExtra("pos", true);
                startActivityForResult(intent, 2003);
            }
        });
        // Loads the default customer before routeStarted is read and the menu is refreshed.
        loadDefaultCustomer();
        routeStarted = getSharedPreferences("Settings", 0).getInt("route.started", 0);
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows "name code", or blank when the code is empty, and lists that customer's addresses
     * ordered by code. A null code is queried as "".
     */
    public final void setCustomer(String customerCode, String customerName) {
        this.customerCode = customerCode;
        if (ApiClient.isEmpty(customerCode)) {
            customerEdit.setText("");
        } else {
            customerEdit.setText(customerName+" "+customerCode);
        }
        
        ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        Cursor cur = ApiClient.database.rawQuery(
            "select * from customer_addresses where customer_code=? order by code",
            new String[] {customerCode==null?"":customerCode});
        // Each address becomes an OptionItem keyed by its code, with CustomerUtil.formatAddress
        // giving the label.
        while (cur.moveToNext()) {
            items.add(new OptionItem(cur.getString(cur.getColumnIndex("code")),
                                     CustomerUtil.formatAddress(this, cur)));
        }
        cur.close();
        // Clears the address and disables the sale button before the new adapter is set. The
        // button is enabled again only when the spinner reports a selection, so a customer with no
        // addresses cannot be sold to.
        setCustomerAddress(null);
        ArrayAdapter adapter = OptionItem.createSpinnerAdapter(
            android.R.layout.simple_spinner_item,
            this,
            items);
        customerAddressSpinner.setAdapter(adapter);
    }

    public final void setCustomerAddress(String addressCode) {
        this.customerAddressCode=addressCode;
        // Enabled only when both the customer code and the address code are non-empty.
        saleButton.setEnabled(!ApiClient.isEmpty(customerCode) && !ApiClient.isEmpty(customerAddressCode));
    }

    @Override
    public final Dialog onCreateDialog(final int what) {
        // Dialog 301 is the daily closing. The view is inflated once, and onPrepareDialog rewrites
        // its message, amount and button label each time it is shown.
        if (what==301) {
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.cash_close_dlg, null);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.daily_closing);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.close_day, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // In "close" mode the entered amount is read, with 0 as the default, and a
                    // read error only shows its message and leaves the day open. In "sync" mode
                    // the sync screen opens instead.
                    if ("close".equals(closeAction)) {
                        double cash;
                        try {
                            cash = UiUtils.getDoubleOrDefault((EditText)dialogView.findViewById(R.id.amountEdit), 0);
                        } catch (Exception e) {
                            UiUtils.showErrorDialog(PosActivity.this, e.getMessage());
                            return;
                        }
                        saveCashClosing(cash, true);
                    } else {
                        startActivity(new Intent(PosActivity.this, SyncActivity.class));
                    }
                }
            });
            builder.setNegativeButton(R.string.print_only, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Prints with a counted cash of 0 and closeDay false.
                    saveCashClosing(0, false);
                }
            });
            return builder.create();
        }
        return super.onCreateDialog(what);
    }

    
    /**
     * Opening cash comes from preferences. amount is the sum of type 1 balance_debit rows for this
     * user created after route.started. The three config rows store opening cash, expected cash
     * and the user's count. For example, opening 100, a sum of 30 and a count of 65 give 100, 70
     * and 65. The report is then printed with closeDay passed through.
     */
    public final void saveCashClosing(double cash, boolean closeDay) {
        double openingCash = settings.getFloat("route.startedCash", 0);
        double amount = DatabaseHelper.queryDouble("select sum(amount) from balance_debit "+
            "where user_code=? and create_date>? and type=1", 
            new String[] {UserSession.getInstance(this).userCode, String.valueOf(settings.getInt("route.started", 0))});
        
        SQLiteDatabase db = ApiClient.database;
        // The delete comes first, so repeated closings leave one row per code.
        db.execSQL("delete from config where code in (?,?,?)",
            new String[] {"route.startedCash", "route.closedCash", "route.userClosedCash"});
        db.execSQL("insert into config(code, value_d) values(?,?)",
            new Object[] {"route.startedCash", openingCash});
        db.execSQL("insert into config(code, value_d) values(?,?)",
            new Object[] {"route.closedCash", (openingCash - amount)});
        db.execSQL("insert into config(code, value_d) values(?,?)",
            new Object[] {"route.userClosedCash", cash});
        DayEndReport.printDayEnd(this, sourceTag, routeType, weekDay, 0,
            new PosCloseClickListener(this, cash), closeDay);
    }

    /**
     * Runs each time dialog 301 is shown. Unpaid invoices, when OBLIGATED_PAYMENT is "2" or "3",
     * take precedence. Pending unsent records come next. Only when neither applies is closeAction
     * "close".
     */
    @Override
    public final void onPrepareDialog(int what, Dialog dialog) {
        if (what==301) {
            String message = "";
            double cash = settings.getFloat("route.startedCash", 0);
            
            if (SoundPlayer.hasUnpaidInvoices(this, null) &&
                    ("2".equals(UserSession.getInstance(this).settings.getString("OBLIGATED_PAYMENT", "")) ||
                    "3".equals(UserSession.getInstance(this).settings.getString("OBLIGATED_PAYMENT", "")))) {
                closeAction = "sync";
                message = getString(R.string.invoices_must_be_charged_before_cash_closing)+"\r\n";
                StringBuilder builder = new StringBuilder(message);
                // Called a second time with the builder, whose contents then become the message.
                SoundPlayer.hasUnpaidInvoices(this, builder);
                message = builder.toString();
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.sync);
            } else {
                if (DatabaseHelper.hasPendingRecords(UserSession.getInstance(this).userCode, null)) {
                    closeAction = "sync";
                    //one or more records not sent
                    message = getString(R.string.have_not_sent_documents);
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.sync);
                } else {
                    closeAction = "close";
                }
            }
            if ("close".equals(closeAction)) {
                // This is the same sum as in saveCashClosing, so the prefilled amount is opening
                // cash minus that sum. For example, 100 - 30 prefills 70 in twoDecimalFormat.
                double amount = DatabaseHelper.queryDouble("select sum(amount) from balance_debit "+
                    "where user_code=? and create_date>? and type=1", 
                    new String[] {UserSession.getInstance(this).userCode, String.valueOf(settings.getInt("route.started", 0))});

                // Appended after any earlier text, so the confirmation follows it.
                message += getString(R.string.daily_closing_confirm);
                ((TextView)dialog.findViewById(R.id.amountEdit)).setText(ApiClient.twoDecimalFormat.format(cash-amount));
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.close_day);
            }
            ((TextView)dialog.findViewById(R.id.messageView)).setText(message);
            return;
        }
        super.onPrepareDialog(what, dialog);
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item 201 opens the day and 202 closes it.
        menu.add(Menu.NONE,201,Menu.NONE,R.string.open_day).
            setShowAsAction(8);
        menu.add(Menu.NONE,202,Menu.NONE,R.string.close_day).
            setShowAsAction(8);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Exactly one of the two items is visible, depending on routeStarted. Each
        // supportInvalidateOptionsMenu call reapplies this.
        menu.findItem(201).setVisible(routeStarted==0);
        menu.findItem(202).setVisible(routeStarted!=0);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case 201:
            // Checked again at selection time, so the route picker opens only while no day is
            // started.
            if (routeStarted==0) {
                startActivityForResult(new Intent(this, SelectRouteWeekDayActivity.class).putExtra("pos", true), 2001);
            }
            break;
        case 202:
            // Closing requires an open day and otherwise does nothing.
            if (routeStarted==0) {
                break;
            }
            showDialog(301);
            break;
        }
        // Called for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
}
