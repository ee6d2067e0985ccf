/*
 * Runs one customer visit screen. onCreate copies the visit parameters from the launching intent
 * into the shared UserSession, records a visit start, and builds a list of Row items: customer
 * details, section headers of type 23, and action rows, all shown through RowAdapter. onResume
 * calls refresh, which recomputes balance, delivery, credit and installed-inventory values and
 * rebuilds the obligated-action rows of type 24 from JSON stored on the address or agenda entry.
 * onItemSelected dispatches on the row type; obligated rows not yet done block sales and
 * merchandising actions through isBlockedByAction. Leaving goes through onBackPressed and dialog
 * 202, which records the visit end and clears the session visit.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.map.Map1Activity;
import com.velvonix.mobilesales2.merch.InstallInfoActivity;
import com.velvonix.mobilesales2.merch.InventoryEditActivity;
import com.velvonix.mobilesales2.merch.InventoryMovementHeaderEditActivity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.DocumentDownloader;
import app.db.UiUtils;
import app.inventory.InventoryService;
import app.invoice.Article;
import app.invoice.CustomerUtil;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;
import config.Preferences;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerVisitActivity extends ScanActivity {

    /**
     * Filled from the launching intent in onCreate and also copied into UserSession. Some queries
     * below read these fields and others read the session copies, so both must stay in step.
     */
    public String customerCode;
    public String customerAddressCode;
    public String customerName;
    public String customerComment;
    public String address;
    /**
     * Barcode of the customer address, read in onCreate. deliverBarcode compares scanned text with
     * it after trimming both sides, and an empty value hides the scan button.
     */
    public String barcode;
    /**
     * Stored coordinates of the address, read in onCreate. A value of 0 for both hides the
     * location hint, and either one at 0 removes the map and panorama menu items. LocationReceiver
     * measures its distance from these.
     */
    public double latitude;
    public double longitude;
    public TextView hintView;
    public Button barcodeButton;
    /**
     * Gate for the visit actions. While false, onItemSelected refuses every id above 10, and
     * onBackPressed skips all obligated checks and goes straight to the exit confirmation 202.
     */
    public boolean locationConfirmed;
    /**
     * Set when a document, form, install or inventory is started, or when onBackPressed finds a
     * completed phase-0 obligated row. End-of-visit obligated rows (phase 1) only block leaving
     * once this is true.
     */
    public boolean actionStarted;
    /**
     * Epoch seconds of the last forced location refresh. onItemSelected re-records the location
     * when 300 seconds or more have passed since this value.
     */
    public int lastPromptTime = 0;

    /**
     * One list entry. type is the dispatch code that getItemId returns, and the same numbers
     * appear as cases in onItemSelected, for example 12 new invoice, 23 section header and 24
     * obligated action. done, kind, objectCode and phase describe obligated rows. For type 10
     * rows, kind instead holds the full comment text shown on tap.
     */
    public final class Row {
        public int type;
        public final int layout;
        public final String title;
        public String value;
        public boolean done;
        public String kind;
        public String objectCode;
        public int phase;

        public Row(int type, int layout, String title, String value) {
            this.type = type;
            this.layout = layout;
            this.title = title;
            this.value = value;
        }

        /**
         * Header row with the item_header layout and type 0. Callers overwrite type to 23 for
         * section headers or to 24 for obligated-action headers, so refresh can find and remove
         * them.
         */
        public Row(String title) {
            this.type = 0;
            this.layout = R.layout.item_header;
            this.title = title;
            this.value = "";
        }
    }

    /**
     * The three view types match the layouts used by rows. This lets a recycled convertView always
     * have the same layout as the row it is reused for.
     */
    public final class RowAdapter extends ArrayAdapter<Row> {

        @Override
        public final int getViewTypeCount() {
            return 3;
        }

        @Override
        public final int getItemViewType(int position) {
            // item_value maps to 1 and item_value_bold to 2. Every other layout, including
            // item_header, maps to 0, so getViewTypeCount must stay at 3 or more while these three
            // values are returned.
            switch (getItem(position).layout) {
                case R.layout.item_value:
                    return 1;
                case R.layout.item_value_bold:
                    return 2;
            }
            return 0;
        }

        public RowAdapter(Context context) {
            // getView inflates each row's own layout, so the resource passed here is not used for
            // drawing rows.
            super(context, R.layout.item_with_image);
        }

        @Override
        public final long getItemId(int position) {
            Row row = getItem(position);
            return row.type;
        }

        /**
         * Linear scan that returns the first row with the given type, or null when none exists.
         * refresh relies on the null to skip values for rows that were never added, for example
         * because the user lacks a right.
         */
        public final Row findRowByType(int type) {
            for (int i = 0; i < getCount(); i++) {
                Row row = getItem(i);
                if (row.type == type) {
                    return row;
                }
            }
            return null;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            Row row = getItem(position);
            if (convertView == null) {
                holder = new RowHolder();
                convertView = LayoutInflater.from(getContext()).inflate(row.layout, null);
                holder.nameText = (TextView)convertView.findViewById(R.id.nameView);
                holder.valueText = (TextView)convertView.findViewById(R.id.valueView);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder)convertView.getTag();
            }
            holder.nameText.setText(row.title);
            if (holder.valueText != null) {
                holder.valueText.setText(row.value);
                // Type 2 (phone and fax rows) gets phone-number links and type 3 (email) gets
                // email links. All other types switch link clicking off, so a recycled view does
                // not keep clickable links from an earlier row.
                switch (row.type) {
                case 2:
                    Linkify.addLinks(holder.valueText, Linkify.PHONE_NUMBERS);
                    holder.valueText.setLinksClickable(true);
                    break;
                case 3:
                    Linkify.addLinks(holder.valueText, Linkify.EMAIL_ADDRESSES);
                    holder.valueText.setLinksClickable(true);
                    break;
                default:
                    holder.valueText.setLinksClickable(false);
                    break;
                }
            }
            return convertView;
        }

        public final class RowHolder {
            public TextView nameText;
            public TextView valueText;
        }
    }

    /**
     * Registered for the background-location broadcast at the end of onCreate and unregistered in
     * onDestroy.
     */
    public final LocationReceiver locationReceiver = new LocationReceiver();
    public RowAdapter adapter;
    /**
     * Visit comment choices, loaded lazily the first time dialog 201 is prepared. The dialog's
     * click handler indexes this same list, so the order of the list and the dialog must match.
     */
    public ArrayList<OptionItem> comments = null;
    /**
     * The comment chosen for this visit. It is loaded in onCreate, replaced by the dialog 201
     * handler, and its code is checked by onBackPressed.
     */
    public OptionItem visitComment = null;
    /**
     * Rebuilt each time dialog 206 is prepared from the current rights. The dialog's click handler
     * indexes it to get the history view type.
     */
    public final ArrayList<IdItem> historyOptions = new ArrayList<IdItem>();
    /**
     * Inventory type chosen in the list dialog of case 21. It is shared between the dialog's item
     * listener, which sets it, and the create listener, which reads it.
     */
    public int inventoryType;
    /**
     * Document type carried into dialog 208 so that its buttons pass it on to the next activity.
     */
    public int invoiceType;
    /**
     * Message for dialog 207, set just before showDialog(207) is called.
     */
    public String temperatureNotice;
    /**
     * Codes that are hidden from the pick lists of cases 18–21. refresh clears these three lists
     * and addObligatedActions refills them from completed "once" actions and from *_once entries.
     */
    public final ArrayList<String> doneActionCodes = new ArrayList<String>();
    public final ArrayList<String> doneRequestCodes = new ArrayList<String>();
    public final ArrayList<String> doneInventoryCodes = new ArrayList<String>();
    /**
     * True when the customer code is "LEAD". Leads get no obligated actions and no sales rows, but
     * they do get a create-customer row (type 34).
     */
    public boolean isLead;

    /**
     * Updates the values of rows that exist and rebuilds the obligated rows. It is called from
     * onResume and after a sync returns (request 1004). Each block first looks up its row by type
     * and does nothing when the row is absent.
     */
    public final void refresh() {
        Row row;
        UserSession session = UserSession.getInstance(this);

        // Salda y creditos.

        row = adapter.findRowByType(17);
        if (row != null) {
            // Row 17 shows the balance that CustomerUtil.getBalance computes for this customer and
            // sales department.
            double balance = CustomerUtil.getBalance(this, session.customerCode, session.salesDepartmentCode, null);
            row.value = ApiClient.currencyFormat.format(balance);
        }
        row = adapter.findRowByType(27);
        // Row 27 shows the sum of negative balance_debit entries of type 0 for the customer.
        if (row != null) {
            double balance = DatabaseHelper.queryDouble("select sum(balance) from balance_debit where customer_code=? and balance<0 and type in (0)",
                new String[] { session.customerCode });
            row.value = ApiClient.currencyFormat.format(balance);
        }

        // Pedidos.

        row = adapter.findRowByType(15);
        // Row 15 summarises, per invoice type, the pending (status 0) documents on waybills that
        // this user dispatched today, optionally limited to the visited customer and address.
        if (row != null) {
            String userCode = UserSession.getInstance(this).userCode;
            String customerCode = session.customerCode;
            String customerAddressCode = session.customerAddressCode; // opcional
            int time = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
            ArrayList<String> queryParams = new ArrayList<String>();
                StringBuilder sql = new StringBuilder("select c.type,count(*) from invoices_in_waybills a ").
                                    append("inner join waybills b on b._id=a.waybill_id ").
                                    append("inner join invoices c on c._id=a.invoice_id ").
                                    append("where a.status=0 and b.user_code=? ").
                                    append("and b.dispatch_date>=? and b.dispatch_date<?");
            queryParams.add(userCode);
            // The window runs from 10 seconds before today's start to the start of the next day,
            // with the upper bound exclusive. With a day start T, dispatch dates in [T-10,
            // T+86400) are counted.
            queryParams.add(String.valueOf(time - (10)));
            queryParams.add(String.valueOf(time + (24 * 60 * 60)));
            if (!ApiClient.isEmpty(customerCode)) {
                sql.append(" and c.customer_code=?");
                queryParams.add(customerCode);
            }
            if (!ApiClient.isEmpty(customerAddressCode)) {
                sql.append(" and c.customer_address_code=?");
                queryParams.add(customerAddressCode);
            }
            // Grouping yields one entry per type. Types 1, 2 and 3 use the invoice, order and
            // transfer format strings, and any other type is shown as "? count"; entries are
            // joined with ", ".
            sql.append(" group by c.type order by c.type");
            StringBuilder summary = new StringBuilder();
            Cursor cursor = ApiClient.database.rawQuery(sql.toString(),
                queryParams.toArray(new String[queryParams.size()]));
            while (cursor.moveToNext()) {
                int type = cursor.getInt(0);
                int count = cursor.getInt(1);
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                if (type == 1) {
                    summary.append(getString(R.string.invoices_fmt, count));
                }
                else if (type == 2) {
                    summary.append(getString(R.string.orders_fmt, count));
                }
                else if (type == 3) {
                    summary.append(getString(R.string.transfers_fmt, count));
                }
                else {
                    summary.append("? ").append(count);
                }
            }
            cursor.close();
            row.value = summary.toString();
        }

        // Linea de Credito.

        row = adapter.findRowByType(5);
        if (row != null) {
            String sql = "select credit_limit from customer_policies where code=? and sales_department_code=?";
            Cursor cursor = ApiClient.database.rawQuery(sql, new String[] {
                session.customerCode,
                session.salesDepartmentCode});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                row.value = ApiClient.currencyFormat.format(cursor.getDouble(0));
                row = adapter.findRowByType(6);
                if (row != null) {
                    row.value = ApiClient.currencyFormat.format(
                        cursor.getDouble(0) - CustomerUtil.getBalance(null, session.customerCode, session.salesDepartmentCode, null));
                }
            }
            cursor.close();
        }

        // Inventario en equipos.

        row = adapter.findRowByType(30);
        // Row 30 shows how many articles have positive stock installed at this customer address,
        // using the same count as onCreate.
        if (row != null) {
            int total = DatabaseHelper.queryInt("select count(*) from customer_inventory where customer_code=? and customer_address_code=? and stock>0",
                new String[] {
                    session.customerCode,
                    session.customerAddressCode});
            row.value = getString(R.string.records_fmt, String.valueOf(total));
        }

        // Acciones Obligadas

        doneActionCodes.clear();
        // All type 24 rows, headers included, are removed one at a time until none is left, and
        // are then inserted again. This keeps refresh from duplicating them on every resume.
        doneRequestCodes.clear();
        doneInventoryCodes.clear();
        do {
            row = adapter.findRowByType(24);
            if (row != null) {
                adapter.remove(row);
            }
        } while (row != null);
        // Al principio.
        int position = -1;
        // Phase-0 (before-sale) rows go just before the first type 23 header, which is the
        // special-actions header when it exists and otherwise the actions header. With no header
        // they go at the end.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            row = adapter.getItem(i);
            if (row.type == 23)
            {
                position = i;
                break;
            }
        }
        if (position == -1)
        {
            position = adapter.getCount();
        }
        addObligatedActions(0, position);
        // Al final.
        position = adapter.getCount();
        // Phase-1 (end-of-visit) rows are appended after everything else, so they follow the
        // phase-0 block.
        addObligatedActions(1, position);

        // Changes to row.value are not seen by the adapter on its own, so this call redraws the
        // updated values.
        adapter.notifyDataSetChanged();
    }

    /**
     * Inserts the obligated rows for one phase starting at position, advancing position after each
     * insert so the rows keep their JSON order. It does nothing unless the visit belongs to a
     * route detail or an agenda entry.
     */
    public final void addObligatedActions(int phase, int position) {
        UserSession session = UserSession.getInstance(this);
        String sql;
        Row row;
        // For phase 1, only records stamped with order_=1 count as done. onItemSelected case 24
        // stamps order_ on records created from phase-1 rows, which keeps them apart from the same
        // form filled before the sale.
        String phaseFilter = (phase == 0 ? "" : " and order_=" + phase);
        if (!ApiClient.isEmpty(session.routeDetailCode) || session.agendaId != 0) {
            String json;
            // Without an agenda entry the JSON comes from the address's data column. Otherwise it
            // comes from the agenda row, whose id is concatenated into the SQL as an integer.
            if (session.agendaId == 0) {
                sql = "select data from customer_addresses where code=? and customer_code=?";
                json = DatabaseHelper.queryString(sql, new String[] {
                    customerAddressCode,
                    customerCode});
            }
            else {
                sql = "select data from user_agenda where _id=" + session.agendaId;
                json = DatabaseHelper.queryString(sql, null);
            }
            if (ApiClient.isEmpty(json)) {
                return;
            }
            try {
                JSONArray actions = null;
                if (!isLead) {
                    // The stored data is either a bare JSON array of actions or an object with an
                    // obligated_actions array. Any other object leaves actions null and the method
                    // returns.
                    if (json.startsWith("[")) {
                        actions = new JSONArray(json);
                    }
                    else {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("obligated_actions")) {
                            actions = jsonObject.getJSONArray("obligated_actions");
                        }
                    }
                }
                if (actions == null) {
                    return;
                }
                boolean added = false;
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    // Entries with an "o" key are used only for the phase it names. Entries
                    // without it are processed for both phases, so they can appear twice.
                    if (action.has("o")) {
                        if (action.getInt("o") != phase) {
                            continue;
                        }
                    }
                    String actionType = action.getString("type");
                    String code = action.getString("code");
                    // Condiciones de especializacion.
                    String userFilterCode = DatabaseHelper.queryString("select user_filter_code from merch_obligated_actions where code=?", new String[]{ code });
                    if (!ApiClient.isEmpty(userFilterCode)) {
                        String userCode = session.userCode;
                        if (!SoundPlayer.matchesUserFilter(userCode, session.roleCode, session.groupCode, userFilterCode)) {
                            continue;
                        }
                    }
                    String customerFilterCode = DatabaseHelper.queryString("select customer_filter_code from merch_obligated_actions where code=?", new String[]{ code });
                    if (!ApiClient.isEmpty(customerFilterCode)) {
                        if (!SoundPlayer.matchesCustomerFilter(customerCode, customerAddressCode, customerFilterCode)) {
                            continue;
                        }
                    }
                    // For "action" the referenced form is loaded from form_lists. The entry is
                    // skipped when no form code is found, when its own customer or user filter
                    // fails, or when the user lacks the right for its type.
                    if ("action".equals(actionType)) {
                        sql = "select code,description,filter_code,user_filter_code,type from form_lists where code=?";
                        Cursor cursor = ApiClient.database.rawQuery(sql, new String[] {
                            action.getString("object_code") });
                        String formCode = null;
                        String formDescription = null;
                        String formFilterCode = null;
                        String formUserFilterCode = null;
                        int formType = 0;
                        if (cursor.moveToNext()) {
                            formCode = cursor.getString(0);
                            formDescription = cursor.getString(1);
                            formFilterCode = cursor.getString(2);
                            formUserFilterCode = cursor.getString(3);
                            formType = cursor.getInt(4);
                        }
                        cursor.close();
                        if (!ApiClient.isEmpty(formCode)) {
                            // Condiciones de especializacion.
                            if (!ApiClient.isEmpty(formFilterCode)
                            && !SoundPlayer.matchesCustomerFilter(session.customerCode, session.customerAddressCode, formFilterCode)) {
                                continue;
                            }
                            if (!ApiClient.isEmpty(formUserFilterCode)) {
                                String userCode = session.userCode;
                                if (!SoundPlayer.matchesUserFilter(userCode, session.roleCode, session.groupCode, formUserFilterCode)) {
                                    continue;
                                }
                            }
                            // Form type 0 needs TakeQuiz, type 1 needs Merchandising and type 4
                            // needs Censoring. Forms of any other type are never shown as
                            // obligated.
                            if (!((formType == 0 && session.hasRight("TakeQuiz"))
                            || (formType == 1 && session.hasRight("Merchandising"))
                            || (formType == 4 && session.hasRight("Censoring")))) {
                                continue;
                            }
                            // The header is inserted once per call, just before the first entry
                            // that passes every check, so a phase with no visible entries gets no
                            // header. Marking it done stops isBlockedByAction from treating it as
                            // pending.
                            if (!added) {
                                added = true;
                                String title = getString(R.string.obligated_action);
                                if (phase == 1) {
                                    title = title + ": " + getString(R.string.visit_end);
                                }
                                row = new Row(title);
                                row.type = 24;
                                row.done = true; // El encabezado no bloquea.
                                adapter.insert(row, position++);
                            }
                            // queryInt returns the _id of a form result confirmed today for this
                            // customer and address (0 when none is found, as the check below
                            // relies on). Any non-zero value marks the row done.
                            int count = DatabaseHelper.queryInt("select _id from form_results " +
                                "where create_date>=? and coalesce(confirm_date, 0)!=0 and form_list_code=? and customer_code=? and customer_address_code=?" + phaseFilter,
                                new String[] {
                                    String.valueOf(ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()))),
                                    formCode,
                                    session.customerCode,
                                    ApiClient.isEmpty(session.customerAddressCode) ? "" : session.customerAddressCode });
                            String status = (count == 0 ? "" : getString(R.string.done));
                            row = new Row(24, R.layout.item_value_bold, formDescription, status);
                            row.done = (count != 0);
                            row.kind = "action";
                            row.objectCode = formCode;
                            row.phase = phase;
                            adapter.insert(row, position++);
                            // A completed entry flagged "once" puts its form code into
                            // doneActionCodes. The quiz and merch-action pick lists then leave
                            // that form out for the rest of the visit.
                            if (count != 0 && (action.has("once") && action.getBoolean("once"))) {
                                doneActionCodes.add(formCode);
                            }
                        }
                    }
                    else if ("request".equals(actionType)) {
                        // Request entries need the Merchandising right and an existing
                        // merch_requests row. They then pass the same customer and user filter
                        // checks as forms.
                        if (session.hasRight("Merchandising")) {
                            sql = "select code,description,filter_code,user_filter_code from merch_requests where code=?";
                            Cursor cursor = ApiClient.database.rawQuery(sql, new String[] {
                                action.getString("object_code") });
                            String requestCode = null;
                            String requestDescription = null;
                            String requestFilterCode = null;
                            String requestUserFilterCode = null;
                            if (cursor.moveToNext()) {
                                requestCode = cursor.getString(0);
                                requestDescription = cursor.getString(1);
                                requestFilterCode = cursor.getString(2);
                                requestUserFilterCode = cursor.getString(3);
                            }
                            cursor.close();
                            if (!ApiClient.isEmpty(requestCode)) {
                                // Condiciones de especializacion.
                                if (!ApiClient.isEmpty(requestFilterCode)
                                && !SoundPlayer.matchesCustomerFilter(session.customerCode, session.customerAddressCode, requestFilterCode)) {
                                    continue;
                                }
                                if (!ApiClient.isEmpty(requestUserFilterCode)) {
                                    String userCode = session.userCode;
                                    if (!SoundPlayer.matchesUserFilter(userCode, session.roleCode, session.groupCode, requestUserFilterCode)) {
                                        continue;
                                    }
                                }
                                if (!added) {
                                    added = true;
                                    String title = getString(R.string.obligated_action);
                                    row = new Row(title);
                                    row.type = 24;
                                    row.done = true; // El encabezado no bloquea.
                                    adapter.insert(row, position++);
                                }
                                int count = DatabaseHelper.queryInt("select _id from merch_installs " +
                                    "where create_date>=? and coalesce(confirm_date, 0)!=0 and merch_request_code=? and customer_code=? and customer_address_code=?" + phaseFilter,
                                    new String[] {
                                        String.valueOf(ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()))),
                                        requestCode,
                                        session.customerCode,
                                        ApiClient.isEmpty(session.customerAddressCode) ? "" : session.customerAddressCode });
                                String status = (count == 0 ? "" : getString(R.string.done));
                                row = new Row(24, R.layout.item_value_bold, requestDescription, status);
                                row.done = (count != 0);
                                row.kind = "request";
                                row.objectCode = requestCode;
                                row.phase = phase;
                                adapter.insert(row, position++);
                                if (count != 0 && (action.has("once") && action.getBoolean("once"))) {
                                    doneRequestCodes.add(requestCode);
                                }
                            }
                        }
                    }
                    else if ("inventory".equals(actionType)) {
                        if (session.hasRight("Merchandising")) {
                            if (!added) {
                                added = true;
                                String title = getString(R.string.obligated_action);
                                row = new Row(title);
                                row.type = 24;
                                row.done = true; // El encabezado no bloquea.
                                adapter.insert(row, position++);
                            }
                            // Without object_code the inventory type defaults to "1". That code is
                            // used both to check for an inventory confirmed today and to look up
                            // the type description for the title.
                            String objectCode = (action.has("object_code") ? action.getString("object_code") : String.valueOf(1));
                            int count = DatabaseHelper.queryInt("select _id from merch_inventories " +
                                "where create_date>=? and coalesce(confirm_date, 0)!=0 and customer_code=? and customer_address_code=? and type=?" + phaseFilter,
                                new String[] {
                                    String.valueOf(ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()))),
                                    session.customerCode,
                                    session.customerAddressCode,
                                    objectCode });
                            sql = "select description from merch_inventory_types where _id=?";
                            String inventoryDescription = DatabaseHelper.queryString(sql, new String[] { objectCode });
                            // The base title switches to the shortage string for one specific
                            // session.contextType; a non-empty type description is added after a
                            // colon.
                            String title = ("zaimella".equals(session.contextType) ? getString(R.string.shortage) : getString(R.string.take_inventory)) +
                                (ApiClient.isEmpty(inventoryDescription) ? "" : ": " + inventoryDescription);
                            String status = (count == 0 ? "" : getString(R.string.done));
                            row = new Row(24, R.layout.item_value_bold, title, status);
                            row.done = (count != 0);
                            row.kind = "inventory";
                            row.objectCode = objectCode;
                            row.phase = phase;
                            adapter.insert(row, position++);
                            if (count != 0 && (action.has("once") && action.getBoolean("once"))) {
                                doneInventoryCodes.add(String.valueOf(objectCode));
                            }
                        }
                    }
                    else if ("action_once".equals(actionType)) {
                        doneActionCodes.add(action.getString("object_code"));
                    }
                    else if ("inventory_once".equals(actionType)) {
                        String inventoryType = (action.has("object_code") ? action.getString("object_code") : String.valueOf(1));
                        doneInventoryCodes.add(inventoryType);
                    }
                    else if ("request_once".equals(actionType)) {
                        doneRequestCodes.add(action.getString("object_code"));
                    }
                }
            }
            catch (JSONException ex) {
            }
        }
    }

    @Override
    public final void onBackPressed() {
        if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
            return;
        }
        int id;
        if (locationConfirmed) {
            Preferences settings = UserSession.getInstance(this).settings;
            boolean isCustomerVisitNeeded = false;
            // When this setting is on and no comment has been chosen, the visit needs a comment
            // unless user_history already holds an entry other than visit_start, visit_end or
            // comment for this user, customer and address.
            if (settings.getBoolean("mobilvendor.visits.comment_obligated_when_no_actions", false)
            && ApiClient.isEmpty(visitComment.code)) {
                String sql = "select _id from user_history where " +
                    "user_code=? and customer_code=? and customer_address_code=? and action not in (?,?,?) limit 1";
                int count = DatabaseHelper.queryInt(sql, new String[] {
                    UserSession.getInstance(this).userCode,
                    customerCode,
                    customerAddressCode,
                    "visit_start",
                    "visit_end",
                    "comment" });
                if (count == 0) {
                    isCustomerVisitNeeded = true;
                }
            }
            if (!isCustomerVisitNeeded) {
                // A chosen comment equal to the configured closed-customer code skips the
                // obligated checks below but still leads to dialog 202. This lets the user leave a
                // closed customer without doing the required actions.
                String closedCustomerComment = settings.getString("mobilvendor.visits.customer_closed_comment_code", "");
                if (!ApiClient.isEmpty(closedCustomerComment)
                && !ApiClient.isEmpty(visitComment.code)
                && closedCustomerComment.equals(visitComment.code)) {
                    isCustomerVisitNeeded = true;
                }
                if (!isCustomerVisitNeeded) {
                    // Only obligated entries with a kind and object code are considered; headers
                    // have neither. A phase-0 entry runs isBlockedByAction(0), which reports the
                    // first pending phase-0 row anywhere in the list. Phase-1 entries are only
                    // enforced once actionStarted is true. Example: all phase-0 rows done and one
                    // phase-1 row pending leads to a block with that row's title.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Row row = adapter.getItem(i);
                        if (row.type == 24 &&
                        !ApiClient.isEmpty(row.kind) && !ApiClient.isEmpty(row.objectCode)) {
                            if (row.phase == 0) {
                                if (isBlockedByAction(0)) { // Antes de la venta.
                                    return;
                                }
                                if (row.done) { // Inicio de la visita.
                                    actionStarted = true;
                                }
                            }
                        }
                        if (row.type == 24 &&
                        !ApiClient.isEmpty(row.kind) && !ApiClient.isEmpty(row.objectCode)) {
                            if (row.phase == 1) {
                                if (actionStarted) { // Fin de la visita.
                                    if (isBlockedByAction(1)) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                id = 202;
            }
            else {
                id = 201;
            }
        }
        else {
            id = 202;
        }
        showDialog(id);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationConfirmed = true;
        addTopRow();

        UserSession session = UserSession.getInstance(this);
        // The hint and scan button only appear for users with ConfirmVisitLocation, and only when
        // the caller did not pass has_barcode.
        if (session.hasRight("ConfirmVisitLocation") && !getIntent().getBooleanExtra("has_barcode", false)) {
            int padding = ApiClient.dpToPx(this, 5.0F);
            hintView = new TextView(this);
            hintView.setText(R.string.customer_address_visit_hint);
            UiUtils.setTextStyle(hintView, this, android.R.style.TextAppearance_Small);
            hintView.setPadding(padding, padding, padding, padding);
            hintView.setTextColor(0xFF0000D5);
            hintView.setTypeface(null, Typeface.BOLD);
            topLayout.addView(hintView);
            barcodeButton = addButton("barcode", getString(R.string.read_barcode), 1.0F, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    startCameraScan();
                }
            });
        }

        // The visit parameters are copied into the session before saveVisit. The route address
        // code falls back to the visited address when the intent does not carry one.
        customerCode = getIntent().getStringExtra("customer_code");
        customerAddressCode = getIntent().getStringExtra("customer_address_code");
        session.agendaId = getIntent().getIntExtra("user_agenda_id", 0);
        session.routeCode = getIntent().getStringExtra("route_code");
        session.routeDetailCode = getIntent().getStringExtra("route_detail_code");
        session.customerCode = customerCode;
        session.customerAddressCode = customerAddressCode;
        session.routeCustomerAddressCode = getIntent().getStringExtra("route_customer_address_code");
        if (ApiClient.isEmpty(session.routeCustomerAddressCode)) {
            session.routeCustomerAddressCode = session.customerAddressCode;
        }
        session.week = getIntent().getIntExtra("week", 0);
        session.day = getIntent().getIntExtra("day", 0);
        session.sequenceBroken = getIntent().getBooleanExtra("is_sequence_break", false);
        session.latitude = getIntent().getDoubleExtra("lat", 0);
        session.longitude = getIntent().getDoubleExtra("lon", 0);
        session.saveVisit(this);
        isLead = customerCode != null && "LEAD".equals(customerCode);

        // The visit start time seeds lastPromptTime and is passed to loadVisitComment. The
        // visit_start history entry is what the exit check in onBackPressed excludes.
        lastPromptTime = (int)CommonHelpers.currentTimeDividedBy(1000L);
        visitComment = SoundPlayer.loadVisitComment(this, lastPromptTime);
        SoundPlayer.addHistory(this, "visit_start", null, null, null, 0, null, null);

        adapter = new RowAdapter(this);

        // Informacion de contactos.

        int contactCount = DatabaseHelper.queryInt("select count(*) from customer_contacts where customer_code=? and customer_address_code=?",
            new String[] {
                session.customerCode,
                session.customerAddressCode });

        // Informacion del cliente.

        String sql = "select a.street1,a.street2,a.block,a.phone,a.fax,a.email,a.reference," +
                     "b.*,c.min_sale,c.max_sale,c.credit_limit,c.status,coalesce(a.contact,b.contact) as contact," +
                     " a.barcode,a.lat,a.lon,d.description as bt_description,a.description as a_description,b.comment as customer_comment," +
                     " b.payment_method_code,e.description as payment_method_description" +
                     ",f.description as cluster_description,g.description as sb_description,h.description as cg_description" +
                     ", max_postdated_checks,postdated_checks,postdated_checks_amount" +
                     " from customer_addresses a" +
                     " inner join customers b on b.code=a.customer_code" +
                     " left join customer_policies c on c.code=b.code and c.sales_department_code=?" +
                     " left join business_types d on d.code=b.business_type_code" +
                     " left join payment_methods e on e.code=b.payment_method_code" +
                     " left join clusters f on f.code=b.cluster_code" +
                     " left join subchannels g on g.code=b.subchannel_code" +
                     " left join customer_groups h on h.code=b.customer_group_code" +
                     " where a.code=? and a.customer_code=?";
        Cursor cursor = ApiClient.database.rawQuery(sql, new String[] {
            session.salesDepartmentCode,
            session.customerAddressCode,
            session.customerCode});
        Preferences settings = session.settings;
        // When the address row is not found, no info rows are added, barcode stays null and the
        // coordinates stay 0, so the hint and scan button are hidden below.
        if (cursor.moveToNext()) {
            customerName = cursor.getString(cursor.getColumnIndex(UserSession.getInstance(this).settings.getNameColumn()));
            barcode = cursor.getString(cursor.getColumnIndex("barcode"));
            latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
            address = CustomerUtil.formatAddress(this, cursor);
            setTitle(customerName + " " + session.customerCode);
            adapter.add(new Row(getString(R.string.info)));
            adapter.add(new Row(0, R.layout.item_value, getString(R.string.name),
                cursor.getString(cursor.getColumnIndex(UserSession.getInstance(this).settings.getNameColumn()))));
            if (!ApiClient.isEmpty(cursor.getString(cursor.getColumnIndex("commercial_name")))) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.commercial_name), cursor.getString(cursor.getColumnIndex("commercial_name"))));
            }
            // Optional rows are only added when their column has a value. Description rows append
            // the matching code, for example "Retail (R1)".
            if (!CommonHelpers.isColumnEmpty(cursor, "bt_description")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.business_type),
                    cursor.getString(cursor.getColumnIndex("bt_description")) + " (" + cursor.getString(cursor.getColumnIndex("business_type_code")) + ")"));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "sb_description")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.subchannel),
                    cursor.getString(cursor.getColumnIndex("sb_description")) + " (" + cursor.getString(cursor.getColumnIndex("subchannel_code")) + ")"));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "cg_description")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.customer_group),
                    cursor.getString(cursor.getColumnIndex("cg_description")) + " (" + cursor.getString(cursor.getColumnIndex("customer_group_code")) + ")"));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "cluster_description")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.cluster),
                    cursor.getString(cursor.getColumnIndex("cluster_description")) + " " + cursor.getString(cursor.getColumnIndex("cluster_code"))));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "a_description")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.address_description),
                    cursor.getString(cursor.getColumnIndex("a_description"))));
            }
            adapter.add(new Row(8, R.layout.item_value, getString(R.string.address), address));
            if (contactCount > 0) {
                adapter.add(new Row(7, R.layout.item_value, getString(R.string.contacts), getString(R.string.contacts) + ": " + contactCount));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "reference")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.reference), cursor.getString(cursor.getColumnIndex("reference"))));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "contact")) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.contact), cursor.getString(cursor.getColumnIndex("contact"))));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "phone")) {
                adapter.add(new Row(2, R.layout.item_value, getString(R.string.phone), cursor.getString(cursor.getColumnIndex("phone"))));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "fax")) {
                // For one specific contextType the fax value is shown under the credit-limit
                // caption. It stays type 2, so it is still linked as a phone number.
                String caption = ("servifreno".equals(session.contextType) ? getString(R.string.credit_limit) : getString(R.string.fax));
                adapter.add(new Row(2, R.layout.item_value, caption, cursor.getString(cursor.getColumnIndex("fax"))));
            }
            if (!CommonHelpers.isColumnEmpty(cursor, "email")) {
                adapter.add(new Row(3, R.layout.item_value, getString(R.string.email), cursor.getString(cursor.getColumnIndex("email"))));
            }
            if (!cursor.isNull(cursor.getColumnIndex("min_sale"))) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.min_sale),
                    ApiClient.currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("min_sale")))));
            }
            if (!cursor.isNull(cursor.getColumnIndex("max_sale"))) {
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.max_sale),
                    ApiClient.currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("max_sale")))));
            }
            if (!cursor.isNull(cursor.getColumnIndex("payment_method_code"))) {
                String paymentMethodCode = cursor.getString(cursor.getColumnIndex("payment_method_code"));
                String paymentMethodDescription = cursor.getString(cursor.getColumnIndex("payment_method_description"));
                // The code alone is shown when the description equals it; otherwise the row reads
                // "description code".
                String paymentMethod =
                    (!paymentMethodCode.equals(paymentMethodDescription)) ?
                        (paymentMethodDescription + " " + paymentMethodCode) : paymentMethodCode;
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.payment_term), paymentMethod));
            }
            if (!cursor.isNull(cursor.getColumnIndex("credit_limit"))) {
                double creditLimit = cursor.getDouble(cursor.getColumnIndex("credit_limit"));
                adapter.add(new Row(5, R.layout.item_value, getString(R.string.credit_limit),
                    ApiClient.currencyFormat.format(creditLimit)));
                // The available-credit row is optional; when present, refresh recalculates it
                // together with the credit-limit row.
                if (settings.getBoolean("VISIT.SHOW_AVAILABLE_CREDIT", false)) {
                    adapter.add(new Row(6, R.layout.item_value, getString(R.string.available_credit),
                        ApiClient.currencyFormat.format(creditLimit - CustomerUtil.getBalance(null, session.customerCode, session.salesDepartmentCode, null))));
                }
            }
            // Shown as "count / amount (max. n)", with the amount formatted by groupedFormat.
            // Example: 2 checks totalling 150 with a maximum of 5 read "2 / 150 (max. 5)" before
            // formatting.
            if (settings.getBoolean("mobilvendor.show_postdated_checks", true)
            && !cursor.isNull(cursor.getColumnIndex("max_postdated_checks"))) {
                StringBuilder caption = new StringBuilder()
                    .append(String.valueOf(cursor.getInt(cursor.getColumnIndex("postdated_checks"))))
                    .append(" / ")
                    .append(ApiClient.groupedFormat.format(cursor.getDouble(cursor.getColumnIndex("postdated_checks_amount"))));
                StringBuilder value = new StringBuilder()
                    .append("(max. ")
                    .append(String.valueOf(cursor.getInt(cursor.getColumnIndex("max_postdated_checks"))))
                    .append(")");
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.postdated_checks),
                    caption + " " + value));
            }
            // Status codes P, S and A map to the pending, suspended and active strings; any other
            // non-null code is shown as "?".
            if (!cursor.isNull(cursor.getColumnIndex("status"))) {
                String status = cursor.getString(cursor.getColumnIndex("status"));
                if ("P".equals(status)) {
                    status = getString(R.string.pending);
                }
                else if ("S".equals(status)) {
                    status = getString(R.string.suspended);
                }
                else if ("A".equals(status)) {
                    status = getString(R.string.active);
                }
                else {
                    status = "?";
                }
                adapter.add(new Row(0, R.layout.item_value, getString(R.string.status), status));
            }
            customerComment = cursor.getString(cursor.getColumnIndex("customer_comment"));
            if (!ApiClient.isEmpty(customerComment)) {
                // CRLF line breaks become <br> before HTML parsing. Text longer than 60 characters
                // is cut and followed by "...", while the full raw comment is kept in row.kind for
                // the id 10 info dialog.
                CharSequence comment = ApiClient.fromHtml(customerComment.replaceAll("\r\n", "<br>"));
                Row row = new Row(10, R.layout.item_value, getString(R.string.customer_comment),
                    comment.length() > 60 ? ApiClient.truncate(60, comment.toString()) + "..." : comment.toString());
                row.kind = customerComment;
                adapter.add(row);
            }
            if (settings.getBoolean("mobilvendor.customers.show_additional_fields", false)) {
                ArrayList<OptionItem> additionalFields =
                    (ArrayList<OptionItem>) DatabaseHelper.loadAddonFields("CustomerModel");
                // cluster_code is skipped because the cluster already has its own row. A field
                // with no matching column makes getColumnIndex return -1, the read throws, and the
                // catch skips that field. Values longer than 75 characters are truncated.
                for (OptionItem addonField: additionalFields) {
                    if ("cluster_code".equals(addonField.code)) {
                        continue;
                    }
                    try {
                        String value = cursor.getString(cursor.getColumnIndex(addonField.code));
                        if (ApiClient.isEmpty(value)) {
                            continue;
                        }
                        CharSequence objectComment = ApiClient.fromHtml(value.replaceAll("\r\n", "<br>"));
                        Row row = new Row(10, R.layout.item_value, addonField.label,
                            objectComment.length() > 75 ? ApiClient.truncate(75, objectComment.toString()) + "..." : objectComment.toString());
                        row.kind = value;
                        adapter.add(row);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
        cursor.close();

        // This header also has type 23, so when it exists refresh places the phase-0 obligated
        // rows before it.
        if (settings.getBoolean("mobilvendor.einv_barcodes", false)) {
            Row specialHeader = new Row(getString(R.string.special_actions));
            specialHeader.type = 23;
            adapter.add(specialHeader);
            adapter.add(new Row(29, R.layout.item_value_bold, getString(R.string.read_barcodes_of_einv_invoices), ""));
        }

        Row actionsHeader = new Row(getString(R.string.actions));
        actionsHeader.type = 23;
        adapter.add(actionsHeader);

        if (isLead) {
            adapter.add(new Row(34, R.layout.item_value_bold, getString(R.string.create_customer), ""));
        }

        adapter.add(new Row(11, R.layout.item_value_bold, getString(R.string.comment_of_visit), visitComment.label));

        if (session.hasRight("CreateInvoice") && !isLead) {
            // The invoice row shows a default sequence: the customer's sequence_code when that
            // addon field is configured and the value is non-null, otherwise the "sequence.1"
            // preference, which falls back to "INVFA".
            String defaultSequence = null;
            if (OptionItem.indexOfCode("sequence_code", DatabaseHelper.loadAddonFields("CustomerModel")) != -1) {
                String sequenceCode = DatabaseHelper.queryString("select sequence_code from customers where code=?", new String[] { session.customerCode });
                defaultSequence = sequenceCode;
            }
            if (defaultSequence == null) {
                defaultSequence = getSharedPreferences("Settings", MODE_PRIVATE).getString("sequence.1", "INVFA");
            }
            adapter.add(new Row(12, R.layout.item_value_bold, getString(R.string.new_invoice), defaultSequence));
        }

        if (session.hasRight("CreateOrder") && !isLead) {
            adapter.add(new Row(13, R.layout.item_value_bold, getString(R.string.new_order), ""));
        }

        if (session.hasRight("CreateQuote") && !isLead) {
            adapter.add(new Row(22, R.layout.item_value_bold, getString(R.string.new_quote), ""));
        }

        if (session.hasRight("CreateRefund") && !isLead) {
            adapter.add(new Row(14, R.layout.item_value_bold, getString(R.string.new_refund), ""));
        }

        if (session.hasRight("CreateRefundOrder") && !isLead) {
            adapter.add(new Row(32, R.layout.item_value_bold, getString(R.string.new_refund_order), ""));
        }

        if (session.hasRight("Dispatcher") && !isLead) {
            adapter.add(new Row(15, R.layout.item_value_bold, getString(R.string.delivery), ""));
        }

        if (session.hasRight("TakeQuiz")) {
            adapter.add(new Row(18, R.layout.item_value_bold, getString(R.string.take_quiz), ""));
        }

        if (session.hasRight("Merchandising") && !isLead) {
            adapter.add(new Row(19, R.layout.item_value_bold, getString(R.string.new_merchandising_action), ""));
            adapter.add(new Row(20, R.layout.item_value_bold, getString(R.string.make_new_or_check_install), ""));
            adapter.add(new Row(21, R.layout.item_value_bold, ("zaimella".equals(session.contextType) ? getString(R.string.shortage) : getString(R.string.take_inventory)), ""));
            int total = DatabaseHelper.queryInt("select count(*) from customer_inventory where customer_code=? and customer_address_code=? and stock>0",
                new String[] {
                    session.customerCode,
                    session.customerAddressCode });
            adapter.add(new Row(30, R.layout.item_value_bold, getString(R.string.installed_inventory), getString(R.string.records_fmt, String.valueOf(total))));
            if (settings.getBoolean("MERCH.MOVEMENTS", false)) {
                sql = "select p2 from data_extras1 where type=110 and p1=?";
                String source = DatabaseHelper.queryString(sql, new String[] { session.customerCode });
                if (!ApiClient.isEmpty(source)) {
                    adapter.add(new Row(26, R.layout.item_value_bold, getString(R.string.new_inventory_movement), ""));
                }
            }
        }

        // The history row appears when any of these rights is held. The options inside dialog 206
        // are worked out separately in onPrepareDialog.
        if (session.hasRight("CreateInvoice")
        || session.hasRight("CreateOrder")
        || session.hasRight("CreateRefund")
        || session.hasRight("Merchandising")
        || session.hasRight("TakeQuiz")) {
            adapter.add(new Row(16, R.layout.item_value_bold, getString(R.string.history), ""));
        }

        if ((session.hasRight("CreatePayment") || settings.getBoolean("SHOW_BALANCE", true))
        && !isLead) {
            adapter.add(new Row(17, R.layout.item_value_bold, getString(R.string.balance_and_payments), ""));
            if (session.hasRight("CreatePayment")) {
                if (settings.getBoolean("mobilvendor.payments_cross", false)) {
                    adapter.add(new Row(27, R.layout.item_value_bold, getString(R.string.cross_documents), ""));
                }
            }
        }

        // The scan button is hidden when the address has no barcode, and the hint when it has no
        // coordinates. Location counts as confirmed only when neither is visible. Example: the
        // right is granted, a barcode exists and the coordinates are 0, so the button stays and
        // confirmation waits for a scan.
        if (barcodeButton != null && ApiClient.isEmpty(barcode)) {
            barcodeButton.setVisibility(View.GONE);
        }
        if (hintView != null && latitude == 0 && longitude == 0) {
            hintView.setVisibility(View.GONE);
        }
        View barcodeButton = this.barcodeButton;
        View hintView = this.hintView;
        locationConfirmed = ((barcodeButton == null || barcodeButton.getVisibility() == View.GONE)
                          && (hintView == null || hintView.getVisibility() == View.GONE));

        addListTo(middleLayout);
        listView.setAdapter(adapter);
        // The receiver listens for the background-location broadcast so that a fix close to the
        // address can confirm the location without a scan.
        IntentFilter filter = new IntentFilter("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
        ApiClient.registerReceiverCompat(this, locationReceiver, filter);
        Article.checkRequiredSale(this);
        firstStart = false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        Preferences settings = UserSession.getInstance(this).settings;
        if (settings.getBoolean("mobilvendor.enable_reports", true)) {
            menu.add(0, 4, 0, R.string.report).setShowAsAction(8);
        }
        if (latitude != 0 && longitude != 0) {
            menu.add(0, 8, 0, R.string.show_on_map).setShowAsAction(8);
            menu.add(0, 9, 0, R.string.panorama).setShowAsAction(8);
        }
        menu.add(0, 31, 0, R.string.sync).setShowAsAction(8);
        return true;
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        if (id == 201) {
            final ListView listView = ((AlertDialog)dialog).getListView();
            if (comments == null) {
                comments = OptionItem.queryItems(
                    "select code,description from comments where list_code=? order by code",
                    new String[] { "visit" });
            }
            // The current visit comment is pre-checked when its code is in the list.
            int selectedIndex = OptionItem.indexOfCode(visitComment.code, comments);
            ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, this, comments);
            listView.setAdapter(adapter);
            if (selectedIndex != -1) {
                listView.setItemChecked(selectedIndex, true);
            }
        }
        else if (id == 206) {
            // Each IdItem id is the HistoryActivity view type opened on click, and entries follow
            // the user's rights, for example 1 for invoices and 11 for forms.
            historyOptions.clear();
            UserSession session = UserSession.getInstance(this);
            if (session.hasRight("CreateInvoice")) {
                historyOptions.add(new IdItem(1, getString(R.string.invoices)));
            }
            if (session.hasRight("CreateOrder")) {
                historyOptions.add(new IdItem(2, getString(R.string.orders)));
            }
            if (session.hasRight("CreateQuote")) {
                historyOptions.add(new IdItem(17, getString(R.string.quotes)));
            }
            if (session.hasRight("CreateRefund")) {
                historyOptions.add(new IdItem(6, getString(R.string.refunds)));
            }
            if (session.hasRight("CreateRefundOrder")) {
                historyOptions.add(new IdItem(31, getString(R.string.refund_orders)));
            }
            if (session.hasRight("CreatePayment")) {
                historyOptions.add(new IdItem(4, getString(R.string.payments)));
            }
            if (session.hasRight("TakeQuiz") || session.hasRight("Merchandising")) {
                historyOptions.add(new IdItem(11, getString(R.string.forms)));
            }
            if (session.hasRight("Merchandising")) {
                historyOptions.add(new IdItem(8, getString(R.string.installs)));
            }
            if (session.hasRight("Merchandising")) {
                historyOptions.add(new IdItem(10, getString(R.string.inventories)));
            }
            if (session.hasRight("Merchandising") && session.settings.getBoolean("MERCH.MOVEMENTS", false)) {
                historyOptions.add(new IdItem(29, getString(R.string.inventory_movements)));
            }
            ArrayAdapter<IdItem> adapter = IdItem.createSpinnerAdapter(android.R.layout.simple_list_item_1, this, historyOptions);
            ((AlertDialog)dialog).getListView().setAdapter(adapter);
        }
        else if (id == 208) {
            // Dialog 208 shows the customer's identity data. The create-invoice button is enabled
            // only when the identity passes validation, and the edit button only with the
            // UpdateCustomer right.
            UserSession session = UserSession.getInstance(this);
            boolean enabled = false;
            Button createButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            String customerCode = session.customerCode;
            String customerAddressCode = session.customerAddressCode;
            String sql = "select a.street1,a.street2,a.block,a.phone,a.fax,a.email,b.* from customer_addresses a " +
                         "inner join customers b on b.code=a.customer_code " +
                         "where a.code=? and a.customer_code=?";
            Cursor cursor = ApiClient.database.rawQuery(sql, new String[] {
                customerAddressCode,
                customerCode});
            if (cursor.moveToNext()) {
                dialog.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                TextView codeText = (TextView)dialog.findViewById(R.id.codeView);
                codeText.setText(customerCode);
                UiUtils.setDialogValueFromCursor(cursor, R.id.nameView, dialog, "name");
                UiUtils.setDialogValueFromCursor(cursor, R.id.identityTypeView, dialog, "identity_type");
                TextView addressText = (TextView)dialog.findViewById(R.id.addressView);
                addressText.setText(CustomerUtil.formatAddress(this, cursor));
                UiUtils.setDialogValueFromCursor(cursor, R.id.phoneView, dialog, "phone");
                UiUtils.setDialogValueFromCursor(cursor, R.id.faxView, dialog, "fax");
                UiUtils.setDialogValueFromCursor(cursor, R.id.emailView, dialog, "email");
                String companyName = cursor.getString(cursor.getColumnIndex("company_name"));
                TextView companyNameText = (TextView)dialog.findViewById(R.id.companyNameView);
                companyNameText.setText(ApiClient.isEmpty(companyName) ? ApiClient.fromHtml("&mdash;") : companyName);
                try {
                    String identityType = cursor.getString(cursor.getColumnIndex("identity_type"));
                    String identity = cursor.getString(cursor.getColumnIndex("identity_"));
                    TextView identityText = (TextView)dialog.findViewById(R.id.identityView);
                    identityText.setText(ApiClient.isEmpty(identity) ? ApiClient.fromHtml("&mdash;") : identity);
                    // An empty identity type always fails. For type C or R, any exception from the
                    // matching validator lands in the catch below; for other types only an empty
                    // identity fails. A pass colours the identity green and enables the create
                    // button, while a failure colours it red.
                    if (ApiClient.isEmpty(identityType)) {
                        throw new Exception("Invalid identity type");
                    }
                    else if ("C".equals(identityType)) {
                        SoundPlayer.validateCedula(this, identity);
                    }
                    else if ("R".equals(identityType)) {
                        SoundPlayer.validateRuc(this, identity);
                    }
                    else if (ApiClient.isEmpty(identity)) {
                        throw new Exception("Invalid identity");
                    }
                    identityText.setTextColor(0xFF00FF00);
                    enabled = true;
                }
                catch (Exception ex) {
                    TextView identityText = (TextView)dialog.findViewById(R.id.identityView);
                    identityText.setTextColor(0xFFFF0000);
                }
            }
            cursor.close();
            createButton.setEnabled(enabled);
            Button editButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            editButton.setEnabled(UserSession.getInstance(this).hasRight("UpdateCustomer"));
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public final void onItemSelected(int id) {
        // Ids 10 and below (contacts, address, comment text) stay usable before the location is
        // confirmed. The error text asks for a visit at the address when there is no barcode, and
        // for a barcode scan otherwise.
        if (id > 10 && !locationConfirmed) {
            UiUtils.showErrorDialog(this, getString(
                ApiClient.isEmpty(barcode) ? R.string.customer_address_visit_hint : R.string.customer_address_barcode_hint));
            return;
        }
        // Shows the full comment of the tapped type 10 row, with CRLF turned into <br> as when it
        // was shortened.
        if (id == 10) {
            Row row = adapter.getItem(selectedPosition);
            AlertDialog dialog = ApiClient.buildInfoDialog(this, row.title, ApiClient.fromHtml(row.kind.replaceAll("\r\n", "<br>")));
            dialog.show();
            return;
        }
        if (id > 10) {
            Date date = new Date();
            String url = ApiClient.baseUrl;
            int timestamp = (int)(date.getTime() / 1000L);
            UserSession session = UserSession.getInstance(this);
            // Clears the session coordinates and records a new location when they are missing or
            // 300 seconds have passed since the last prompt. Example: last prompt at 1000 and now
            // 1299 keeps the fix, while 1300 refreshes it.
            if (session.latitude == 0 || session.longitude == 0 || (timestamp-lastPromptTime) >= 5 * 60) {
                session.latitude = 0;
                session.longitude = 0;
                LocationService.recordLocation(this, 0, null);
                lastPromptTime = timestamp;
            }
        }
        try {
            // With GpsMustBeActive on a device that has GPS, a disabled GPS provider blocks every
            // action. Any exception while checking is ignored and the action goes ahead.
            if (UserSession.getInstance(this).hasRight("GpsMustBeActive") && ApiClient.hasGps(this)) {
                LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    UiUtils.showErrorDialog(this, getString(R.string.enable_gps_hint));
                    return;
                }
            }
        }
        catch (Exception ex) {
        }
        UserSession session = UserSession.getInstance(this);
        Dialog dialog;
        Intent intent;
        switch (id) {
        case 7:
            dialog = CustomerUtil.createContactsDialog(this, session.customerCode, session.customerAddressCode);
            dialog.show();
            break;
        case 8:
            intent = new Intent(this, Map1Activity.class)
                .putExtra("customer_code", session.customerCode)
                .putExtra("customer_address_code", session.customerAddressCode);
            startActivity(intent);
            break;
        case 11:
            showDialog(201);
            break;
        case 12: case 13: case 14: case 22: case 32: // Invoice, Order, Refund, Quote, Refund Order
            if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
                return;
            }
            if (isBlockedByAction(0)) {
                return;
            }
            // Refunds and refund orders skip the department check. For other documents, when the
            // setting is on, the customer must have a policy for the session's sales department,
            // or an error is shown.
            if (!(id == 14 || id == 32)) {
                String salesDepartmentCode = UserSession.getInstance(this).salesDepartmentCode;
                boolean canCreateNewDocument;
                Preferences settings = UserSession.getInstance(this).settings;
                if (!settings.getBoolean("CHECK_SALES_DEPARTMENT_ON_SALE", false)) {
                    canCreateNewDocument = true;
                }
                else {
                    String sql = "select sales_department_code from customer_policies where code=? and sales_department_code=?";
                    String result = DatabaseHelper.queryString(sql, new String[] {
                        customerCode,
                        salesDepartmentCode});
                    if (salesDepartmentCode.equals(result)) {
                        canCreateNewDocument = true;
                    }
                    else {
                        canCreateNewDocument = false;
                        UiUtils.showErrorDialog(this, getString(R.string.sales_department_not_same_error_fmt, salesDepartmentCode, customerCode));
                    }
                }
                if (!canCreateNewDocument) {
                    return;
                }
            }
            int documentType;
            // Row ids map to document types as follows: 13 becomes 2, 22 becomes 17, 14 becomes 6,
            // 32 becomes 31 and 12 becomes 1. These equal the history view types of orders,
            // quotes, refunds, refund orders and invoices in dialog 206.
            if (id == 13) {
                documentType = 2;
            }
            else if (id == 22) {
                documentType = 17;
            }
            else if (id == 14) {
                documentType = 6;
            }
            else if (id == 32) {
                documentType = 31; // Pedido de Devoluciones
            }
            else {
                documentType = 1;
            }
            if (session.hasRight("RegisterTemperature")) {
                SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
                int lastTime = pref.getInt("temperature.last_measure.time", 0);
                int now = (int)CommonHelpers.currentTimeDividedBy(1000L);
                // More than 4 hours (14400 seconds) since the last temperature measure shows
                // dialog 207 and stops the document. A lastTime of 0 shows "-" as the previous
                // time.
                if ((now - lastTime) > (4 * (60*60))) {
                    String timeText = (lastTime == 0 ? "-" :
                        ApiClient.dateFromTimestamp(lastTime).toString());
                    temperatureNotice = String.format(getString(R.string.register_temperature_notice_fmt), timeText);
                    showDialog(207);
                    return;
                }
            }
            // For invoices, if the user's sequence for the preferred object has type 1, the
            // customer identity dialog 208 comes first, with invoiceType holding the document
            // type.
            if (documentType == 1) {
                String sequence = getSharedPreferences("Settings", MODE_PRIVATE).getString("sequence.1", "INVFA");
                String sql = "select b.type from users a inner join sequences b on b.code=a.sequence_code where a.code=? and b.object=?";
                int sequenceType = DatabaseHelper.queryInt(sql, new String[] {
                    UserSession.getInstance(CustomerVisitActivity.this).userCode,
                    sequence });
                if (sequenceType == 1) {
                    invoiceType = documentType;
                    showDialog(208);
                    return;
                }
            }
            actionStarted = true;
            intent = new Intent(this, InvoiceHeaderEditActivity.class);
            intent.putExtra("customer_code", session.customerCode)
                  .putExtra("customer_address_code", session.customerAddressCode)
                  .putExtra("lat", session.latitude)
                  .putExtra("lon", session.longitude)
                  .putExtra("type", documentType);
            // Result 1001 returns the new document's id and type, and onActivityResult opens it in
            // HistoryActivity.
            startActivityForResult(intent, 1001);
            break;
        case 15: // Dispatch
            if (isBlockedByAction(0)) {
                return;
            }
            actionStarted = true;
            intent = new Intent(this, HistoryActivity.class)
                .putExtra("view_type", 998)
                .putExtra("customer_code", session.customerCode);
            startActivity(intent);
            break;
        case 16:
            showDialog(206);
            break;
        case 17:
            intent = new Intent(this, BalanceActivity.class)
                .putExtra("customer_code", session.customerCode)
                .putExtra("customer_name", customerName);
            startActivity(intent);
            break;
        case 18:
            if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
                return;
            }
            if (isBlockedByAction(0)) {
                return;
            }
            // Active forms (status 1) of type 0, filtered by customer and user rules, minus codes
            // in doneActionCodes. Picking one creates a form result; an id of 0 means none was
            // created, and then nothing opens.
            final ArrayList<OptionItem> quizzes = CustomerUtil.loadFilterCodes(this,
                "select code,description,filter_code,user_filter_code from form_lists where status=? and type=? order by description",
                new String[] {
                    String.valueOf(1),
                    String.valueOf(0) },
                customerCode, customerAddressCode, doneActionCodes);
            if (quizzes.size() == 0) {
                UiUtils.showInfoDialog(this, String.format(getString(R.string.not_available_fmt), getString(R.string.quizzes)));
                return;
            }
            dialog = UiUtils.createChoiceDialog(this, getString(R.string.select_quiz), quizzes,
                DialogInterface.BUTTON_NEGATIVE, R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String actionCode = quizzes.get(which).code;
                        UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                        int id = SoundPlayer.createFormResult(CustomerVisitActivity.this,
                            actionCode, session.customerCode, session.customerAddressCode, session.latitude, session.longitude,
                            0, 0, true, null);
                        if (id == 0) {
                            return;
                        }
                        actionStarted = true;
                        startActivity(new Intent(CustomerVisitActivity.this, HistoryActivity.class)
                            .putExtra("customer_code", session.customerCode)
                            .putExtra("id_to_edit", id)
                            .putExtra("view_type", 11));
                    }
                }, null);
            dialog.show();
            break;
        case 19:
            if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
                return;
            }
            if (isBlockedByAction(0)) {
                return;
            }
            // Same as the quiz case, but for forms of type 1 (merchandising actions).
            final ArrayList<OptionItem> actions = CustomerUtil.loadFilterCodes(this,
                "select code,description,filter_code,user_filter_code from form_lists where status=? and type=? order by description",
                new String[] {
                    String.valueOf(1),
                    String.valueOf(1) },
                customerCode, customerAddressCode, doneActionCodes);
            if (actions.size() == 0) {
                UiUtils.showInfoDialog(this, String.format(getString(R.string.not_available_fmt), getString(R.string.merch_actions)));
                return;
            }
            dialog = UiUtils.createChoiceDialog(this, getString(R.string.select_action), actions,
                DialogInterface.BUTTON_NEGATIVE, R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String actionCode = actions.get(which).code;
                        UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                        int id = SoundPlayer.createFormResult(CustomerVisitActivity.this,
                            actionCode, session.customerCode, session.customerAddressCode, session.latitude, session.longitude,
                            0, 0, true, null);
                        if (id == 0) {
                            return;
                        }
                        actionStarted = true;
                        startActivity(new Intent(CustomerVisitActivity.this, HistoryActivity.class)
                            .putExtra("customer_code", session.customerCode)
                            .putExtra("id_to_edit", id)
                            .putExtra("view_type", 11));
                    }
                }, null);
            dialog.show();
            break;
        case 20:
            if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
                return;
            }
            if (isBlockedByAction(0)) {
                return;
            }
            int time = (int)CommonHelpers.currentTimeDividedBy(1000L);
            // Lists requests whose window overlaps today: start before now plus one day and end
            // after now minus one day. Each is labelled as new.
            final ArrayList<OptionItem> requests = CustomerUtil.loadFilterCodes(this,
                "select code,description,filter_code,user_filter_code from merch_requests where status=? and start_date<? and end_date>? order by description",
                new String[] {
                    String.valueOf(1),
                    String.valueOf(time + (24*(60*60))),
                    String.valueOf(time - (24*(60*60))) },
                customerCode, customerAddressCode, doneRequestCodes);
            for (int i = 0; i < requests.size(); i++) {
                OptionItem option = requests.get(i);
                option.label = getString(R.string.new_) + " - " + option.label;
            }
            // Existing installs for this address are appended as check entries. value 1 marks them
            // so the click handler opens the install by id instead of creating a new one.
            String sql = "select _id,merch_request_code,create_date from merch_installs where _id>0 and customer_code=? and customer_address_code=?";
            Cursor cursor = ApiClient.database.rawQuery(sql, new String[] {
                session.customerCode,
                session.customerAddressCode
            });
            while (cursor.moveToNext()) {
                OptionItem option = new OptionItem(cursor.getString(0),
                    getString(R.string.check) + " - " +
                    cursor.getString(1) + " - " +
                    ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(cursor.getInt(2))));
                option.value = 1;
                requests.add(option);
            }
            cursor.close();
            if (requests.size() == 0) {
                UiUtils.showInfoDialog(this, String.format(getString(R.string.not_available_fmt), getString(R.string.install_requests)));
                return;
            }
            dialog = UiUtils.createChoiceDialog(this, getString(R.string.select_request), requests,
                DialogInterface.BUTTON_NEGATIVE, R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                        int id;
                        Intent intent;
                        if (requests.get(which).value == 1) {
                            id = Integer.parseInt(requests.get(which).code);
                            intent = new Intent(CustomerVisitActivity.this, InstallInfoActivity.class)
                                .putExtra("id", id);
                        } else {
                            id = SoundPlayer.createInstall(CustomerVisitActivity.this,
                                requests.get(which).code, session.customerCode, session.customerAddressCode,
                                session.latitude, session.longitude);
                            if (id == 0) {
                                return;
                            }
                            actionStarted = true;
                            intent = new Intent(CustomerVisitActivity.this, HistoryActivity.class)
                                .putExtra("customer_code", session.customerCode)
                                .putExtra("id_to_edit", id)
                                .putExtra("view_type", 8);
                        }
                        startActivity(intent);
                    }
                }, null);
            dialog.show();
            break;
        case 21:
            if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
                return;
            }
            if (isBlockedByAction(0)) {
                return;
            }
            int count = DatabaseHelper.queryInt("select count(*) from merch_inventory_types where status=1 and movement!=?",
                new String[] { "selfcheck" });
            // With at most one active non-selfcheck inventory type, an inventory of type 1 is
            // created directly without asking.
            if (count <= 1) {
                int inventoryId = InventoryService.createInventory(this, 1, session.customerCode, session.customerAddressCode,
                    session.latitude, session.longitude);
                if (inventoryId == 0) {
                    return;
                }
                actionStarted = true;
                intent = new Intent(this, HistoryActivity.class)
                    .putExtra("view_type", 10)
                    .putExtra("customer_code", session.customerCode)
                    .putExtra("id_to_edit", inventoryId);
                startActivity(intent);
                return;
            }
            final ArrayList<OptionItem> inventoryTypes = OptionItem.queryItems(
                "select _id,description from merch_inventory_types where status=1 and movement!=? order by _id",
                new String[] { "selfcheck" });
            // Types already done for a "once" action are removed from the choices.
            for (int i = 0; i < doneInventoryCodes.size(); i++) {
                String inventoryType = doneInventoryCodes.get(i);
                int position = OptionItem.indexOfCode(inventoryType, inventoryTypes);
                if (position != -1) {
                    inventoryTypes.remove(position);
                }
            }
            if (inventoryTypes.size() == 0) {
                UiUtils.showInfoDialog(this, String.format(getString(R.string.not_available_fmt), getString(R.string.inventories)));
                return;
            }
            // The default selection is the first type, or the second when the first has code 0 and
            // a second exists. The item listener updates inventoryType, and the last listener
            // creates the inventory of that type.
            inventoryType = Integer.parseInt(inventoryTypes.get(0).code);
            if (inventoryType == 0 && inventoryTypes.size() > 1) {
                inventoryType = Integer.parseInt(inventoryTypes.get(1).code);
            }
            dialog = UiUtils.createListDialog(this, getString(R.string.select_type),
                inventoryTypes, OptionItem.indexOfCode(String.valueOf(inventoryType), inventoryTypes),
                R.string.select,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        inventoryType = Integer.parseInt(inventoryTypes.get(which).code);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                        int id = InventoryService.createInventory(CustomerVisitActivity.this, inventoryType,
                            session.customerCode, session.customerAddressCode,
                            session.latitude, session.longitude);
                        if (id == 0) {
                            return;
                        }
                        actionStarted = true;
                        startActivity(new Intent(CustomerVisitActivity.this, HistoryActivity.class)
                            .putExtra("view_type", 10)
                            .putExtra("customer_code", session.customerCode)
                            .putExtra("id_to_edit", id));
                    }
                });
            dialog.show();
            break;
        case 24: // Obligated Action
            if (!DatabaseHelper.warnAllUnconfirmed(this, false)) {
                return;
            }
            Row row = adapter.getItem(selectedPosition);
            // A done row does nothing. When creating the form result or install fails (id 0), the
            // row is marked done in memory so it stops blocking until the next refresh rebuilds
            // it; a failed inventory returns without marking.
            if (row.done) {
                // El formulario ya fue completado.
                return;
            }
            if (ApiClient.isEmpty(row.kind) || ApiClient.isEmpty(row.objectCode)) {
                return;
            }
            if ("action".equals(row.kind)) {
                int formResultId = SoundPlayer.createFormResult(this,
                    row.objectCode, session.customerCode, session.customerAddressCode,
                    session.latitude, session.longitude,
                    0, 0, true, null);
                if (formResultId == 0) {
                    row.done = true;
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Records created from end-of-visit rows are stamped with their phase in order_,
                // which is what the phaseFilter in addObligatedActions checks when deciding
                // whether they are done.
                if (row.phase != 0) {
                    ApiClient.database.execSQL("update form_results set order_=? where _id=?",
                        new Object[] { Integer.valueOf(row.phase), Integer.valueOf(formResultId) });
                }
                intent = new Intent(this, HistoryActivity.class)
                    .putExtra("customer_code", session.customerCode)
                    .putExtra("id_to_edit", formResultId)
                    .putExtra("view_type", 11); // FormResult
                startActivity(intent);
            }
            else if ("request".equals(row.kind)) {
                int installId = SoundPlayer.createInstall(this,
                    row.objectCode, session.customerCode, session.customerAddressCode,
                    session.latitude, session.longitude);
                if (installId == 0) {
                    row.done = true;
                    adapter.notifyDataSetChanged();
                    return;
                }
                if (row.phase != 0) {
                    ApiClient.database.execSQL("update merch_installs set order_=? where _id=?",
                        new Object[] { Integer.valueOf(row.phase), Integer.valueOf(installId) });
                }
                intent = new Intent(this, HistoryActivity.class)
                    .putExtra("customer_code", session.customerCode)
                    .putExtra("id_to_edit", installId)
                    .putExtra("view_type", 8); // Install
                startActivity(intent);
            }
            else if ("inventory".equals(row.kind)) {
                int type = (!ApiClient.isEmpty(row.objectCode) ? Integer.parseInt(row.objectCode) : 1);
                int inventoryId = InventoryService.createInventory(this, type,
                    session.customerCode, session.customerAddressCode,
                    session.latitude, session.longitude);
                if (inventoryId == 0) {
                    return;
                }
                if (row.phase != 0) {
                    ApiClient.database.execSQL("update merch_inventories set order_=? where _id=?",
                        new Object[] { Integer.valueOf(row.phase), Integer.valueOf(inventoryId) });
                }
                intent = new Intent(this, InventoryEditActivity.class)
                    .putExtra("id", inventoryId);
                startActivity(intent);
            }
            break;
        case 26:
            intent = new Intent(this, InventoryMovementHeaderEditActivity.class);
            intent.putExtra("customer_code", session.customerCode)
                  .putExtra("customer_address_code", session.customerAddressCode)
                  .putExtra("lat", session.latitude)
                  .putExtra("lon", session.longitude);
            startActivityForResult(intent, 1003);
            break;
        case 27: // Cross Balance
            intent = new Intent(this, BalanceActivity.class)
                .putExtra("customer_code", session.customerCode)
                .putExtra("customer_name", customerName)
                .putExtra("cross", true);
            startActivity(intent);
            break;
        case 29:
            intent = new Intent(this, TakeInvoicePhotoActivity.class);
            startActivity(intent);
            break;
        case 30: // Inventario en equipos.
            // Unsent inventory records for the user stop the listing and offer a sync. Sync result
            // 1004 then refreshes the screen.
            if (DatabaseHelper.hasPendingRecords(UserSession.getInstance(this).userCode, "merch_inventories")) {
                Dialog confirmDialog = UiUtils.createSimpleDialog(this,
                    getString(R.string.sync),
                    getString(R.string.have_not_sent_documents),
                    R.string.sync, R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(CustomerVisitActivity.this, SyncActivity.class), 1004);
                        }
                    },
                    null, true);
                confirmDialog.show();
                return;
            }
            StringBuilder text = new StringBuilder();
            String articleCode = "";
            sql = "select b.description,a.article_code,a.stock,c.lot,c.quantity from customer_inventory a " +
            "inner join articles b on b.code=a.article_code " +
            "left join customer_inventory_lots c on c.article_code=a.article_code and c.customer_code=a.customer_code and c.customer_address_code=a.customer_address_code and c.quantity>0 " +
            "where a.customer_code=? and a.customer_address_code=? and stock>0 " +
            "order by b.description,a.article_code";
            cursor = ApiClient.database.rawQuery(sql, new String[] {
                session.customerCode,
                session.customerAddressCode });
            // Rows are sorted by article, so a header line "description code: stock" is written
            // only when the code changes, and each lot follows on a tab-indented line. Example:
            // article A with lots X (2) and Y (3) gives one header line followed by two lot lines.
            while (cursor.moveToNext()) {
                if (text.length() > 0) {
                    text.append("\r\n");
                }
                String code = cursor.getString(1);
                if (!code.equals(articleCode)) {
                    articleCode = code;
                    text.append(cursor.getString(0)).append(" ").append(articleCode)
                        .append(": ").append(ApiClient.threeDecimalFormat.format(cursor.getDouble(2)));
                    text.append("\r\n");
                }
                String lot = cursor.getString(3);
                if (!ApiClient.isEmpty(lot)) {
                    text.append("\t").append(getString(R.string.lot)).append(" ").append(lot)
                        .append(": ").append(ApiClient.threeDecimalFormat.format(cursor.getDouble(4)));
                }
            }
            cursor.close();
            if (text.length() == 0) {
                text.append(getString(R.string.none));
            }
            dialog = UiUtils.createSimpleDialog(this,
                getString(R.string.installed_inventory),
                text.toString(),
                R.string.print, R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BasePrinter printer = null;
                        try {
                            // Prints through the printer configured under "printer2" using the
                            // two-column driver output for this customer and address. Any failure
                            // is shown in an error dialog.
                            printer = BasePrinter.createPrinter(CustomerVisitActivity.this, "printer2");
                            BasePrinter.createDriver(CustomerVisitActivity.this)
                                .printTwoColumns(customerCode, customerAddressCode, printer);
                            printer.start();
                        }
                        catch (Exception ex) {
                            AlertDialog errorDialog = ApiClient.buildErrorDialog(
                                CustomerVisitActivity.this, android.R.drawable.ic_dialog_alert, ex.getMessage());
                            errorDialog.show();
                        }
                    }
                },
                null, true);
            dialog.show();
            break;
        case 34:
            // A lead hands the create-customer request back to the caller with the lead codes,
            // then runs the normal exit flow so the result is returned when the activity finishes.
            setResult(RESULT_OK, new Intent()
                .putExtra("action", "createCustomer")
                .putExtra("lead_customer_code", customerCode)
                .putExtra("lead_customer_address_code", customerAddressCode));
            onBackPressed();
            break;
        }
    }

    @Override
    public final void deliverBarcode(String text, String symbology, String rawData) {
        // A match after trimming plays the found sound, hides the hint and button, and confirms
        // the location. Anything else plays the not-found sound and shows a toast. The superclass
        // is told about every scan either way.
        if (!ApiClient.isEmpty(barcode) && text.trim().equals(barcode.trim())) {
            SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
            hintView.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.GONE);
            locationConfirmed = true;
        }
        else {
            SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
            Toast.makeText(this, getString(R.string.invalid_barcode), Toast.LENGTH_LONG).show();
        }
        super.deliverBarcode(text, symbology, rawData);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results 1001 and 1003 carry the id and type of the record just saved, which are opened
        // in HistoryActivity for the current customer.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            int id = data.getIntExtra("id", 0);
            int type = data.getIntExtra("type", 0);
            startActivity(new Intent(this, HistoryActivity.class)
                .putExtra("customer_code", UserSession.getInstance(this).customerCode)
                .putExtra("id_to_edit", id)
                .putExtra("view_type", type));
        }
        else if (requestCode == 1002 && resultCode == RESULT_OK) {
            // After the customer identity is edited from dialog 208, an invoice header of type 1
            // is opened for the returned customer and address codes.
            String code = data.getStringExtra("code");
            String addressCode = data.getStringExtra("address_code");
            UserSession session = UserSession.getInstance(this);
            Intent intent = new Intent(this, InvoiceHeaderEditActivity.class);
            intent.putExtra("customer_code", code)
                  .putExtra("customer_address_code", addressCode)
                  .putExtra("lat", session.latitude)
                  .putExtra("lon", session.longitude)
                  .putExtra("type", 1);
            startActivityForResult(intent, 1001);
        }
        else if (requestCode == 1003 && resultCode == RESULT_OK) {
            int id = data.getIntExtra("id", 0);
            int type = data.getIntExtra("type", 0);
            startActivity(new Intent(this, HistoryActivity.class)
                .putExtra("customer_code", UserSession.getInstance(this).customerCode)
                .putExtra("id_to_edit", id)
                .putExtra("view_type", type));
        }
        else if (requestCode == 1004 && resultCode == RESULT_OK) {
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case 4: // Report
            // Downloads a document for the customer's _id, looked up by customerCode.
            DocumentDownloader.downloadDocument(CustomerVisitActivity.this,
                DatabaseHelper.queryInt("select _id from customers where code=?", new String[] { customerCode }), 5, 0, 0);
            break;
        case 8: // Map
            UserSession session = UserSession.getInstance(this);
            intent = new Intent(this, Map1Activity.class)
                .putExtra("customer_code", session.customerCode)
                .putExtra("customer_address_code", session.customerAddressCode);
            startActivity(intent);
            break;
        case 9: // Panorama
            intent = new Intent(this, PanoramaActivity.class)
                .putExtra("title", address)
                .putExtra("lat", latitude).putExtra("lon", longitude);
            startActivity(intent);
            break;
        case 31: // Sync
            startActivityForResult(new Intent(this, SyncActivity.class), 1004);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        if (id == 201) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.comment_of_visit);
            builder.setSingleChoiceItems(new CharSequence[0], -1, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Stores the chosen comment and writes a "comment" history entry. Row 11 is
                    // updated inside one transaction, which is committed only if every step
                    // succeeds.
                    OptionItem item = comments.get(which);
                    visitComment.code = item.code;
                    visitComment.label = item.label;
                    ApiClient.database.beginTransaction();
                    try {
                        SoundPlayer.addHistory(CustomerVisitActivity.this,
                            "comment", "", item.code, item.label, 0, null, null);
                        Row row = adapter.findRowByType(11);
                        if (row != null) {
                            row.value = visitComment.label;
                            adapter.notifyDataSetChanged();
                        }
                        ApiClient.database.setTransactionSuccessful();
                    }
                    finally {
                        ApiClient.database.endTransaction();
                    }
                }
            });
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        }
        if (id == 208) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.customer);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.customer_sri_dlg, null);

            builder.setView(dialogView);

            builder.setPositiveButton(R.string.create_invoice,
                new DialogInterface.OnClickListener() {
                    // Starts the invoice with the type saved in invoiceType; result 1001 then
                    // opens it.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                        actionStarted = true;
                        Intent intent = new Intent(CustomerVisitActivity.this, InvoiceHeaderEditActivity.class);
                        intent.putExtra("customer_code", session.customerCode)
                              .putExtra("customer_address_code", session.customerAddressCode)
                              .putExtra("lat", session.latitude)
                              .putExtra("lon", session.longitude)
                              .putExtra("type", invoiceType);
                        startActivityForResult(intent, 1001);
                    }
                });
            builder.setNegativeButton(R.string.edit,  new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                    // Opens the customer identity editor; its result 1002 continues straight into
                    // a new invoice.
                    Intent intent = new Intent(CustomerVisitActivity.this, CustomerEditSriActivity.class);
                    intent.putExtra("code", session.customerCode)
                          .putExtra("address_code", session.customerAddressCode)
                          .putExtra("invoice_type", invoiceType);
                    startActivityForResult(intent, 1002);
                }
            });
            return builder.create();
        }
        if (id == 207) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.register_temperature);
            builder.setMessage(temperatureNotice);
            builder.setPositiveButton(R.string.register,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(CustomerVisitActivity.this, TemperatureEditActivity.class));
                    }
                });
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
        if (id == 202) {
            return UiUtils.createSimpleDialog(this,
                getString(R.string.leave_customer),
                getString(R.string.leave_customer_confirm),
                R.string.yes, R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Confirmed exit: records visit_end and stores the customer and address
                        // codes in visitSequence and visitStatus before clearVisit. Afterwards the
                        // activity finishes.
                        SoundPlayer.addHistory(CustomerVisitActivity.this, "visit_end", null, null, null, 0, null, null);
                        UserSession session = UserSession.getInstance(CustomerVisitActivity.this);
                        session.visitSequence = session.customerCode;
                        session.visitStatus = session.customerAddressCode;
                        session.clearVisit(CustomerVisitActivity.this);
                        finish();
                    }
                },
                null, true);
        }
        if (id == 206) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.history);
            builder.setItems(new CharSequence[0], new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    IdItem item = historyOptions.get(which);
                    startActivity(new Intent(CustomerVisitActivity.this, HistoryActivity.class)
                        .putExtra("view_type", item.id)
                        .putExtra("customer_code", UserSession.getInstance(CustomerVisitActivity.this).customerCode));
                }
            });
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public final void onResume() {
        // refresh runs first so returning from a document or form updates balances and obligated
        // rows. The activity closes when the session no longer holds a customer or an address
        // code.
        refresh();
        if (ApiClient.isEmpty(UserSession.getInstance(this).customerCode) ||
            ApiClient.isEmpty(UserSession.getInstance(this).customerAddressCode)) {
            finish();
        }
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Confirms the location when a broadcast fix lies within the configured accuracy of the stored
     * address coordinates. The setting is in metres and is turned into km. Example: the default
     * 125 becomes 0.125 km. Nothing changes when the scan button was never created.
     */
    public final class LocationReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if ("location".equals(action)) {
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lon", 0);
                double distance = ApiClient.distanceKm(lat, lon, latitude, longitude);
                Preferences settings = UserSession.getInstance(CustomerVisitActivity.this).settings;
                double alloweddistance = settings.getDouble("tracking.location_accuracy", 125.0) * 0.001;
                if (distance <= alloweddistance) {
                    if (barcodeButton != null) {
                        hintView.setVisibility(View.GONE);
                        barcodeButton.setVisibility(View.GONE);
                        locationConfirmed = true;
                    }
                }
            }
        }
    }

    /**
     * Returns true and shows its title for the first row of type 24 in the given phase that is not
     * done. Headers are always marked done, so they never block.
     */
    public final boolean isBlockedByAction(int phase/*before(0) or after(1)*/) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Row row = adapter.getItem(i);
            if (!(row.type == 24 && !row.done)) {
                continue;
            }
            if (row.phase == phase) {
                UiUtils.showInfoDialog(this, getString(R.string.action_is_obligated_fmt, row.title));
                return true;
            }
        }
        return false;
    }
}
