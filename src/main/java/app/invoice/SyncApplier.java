/*
 * Applies a decoded sync response to the local database inside one transaction. For each TableDef
 * whose table name is a key of the response, it may first clear old rows by table-specific rules,
 * then inserts every JSON row with the table's compiled insertSql. It also records any
 * "<table>_versions" entries, adds addon columns after addon_fields versions, and flags the table
 * migrationPending. An exception before setTransactionSuccessful rolls back every table of the
 * response. buildRequest returns null and findNextId returns 0, so this step sends nothing of its
 * own.
 */
package app.invoice;

import android.database.sqlite.SQLiteStatement;

import com.velvonix.mobilesales2.SyncActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ApiClient;
import app.db.DatabaseHelper;

public class SyncApplier extends SyncActivity.SyncStep {

    public final List<SyncActivity.TableDef> items;
    public final String userCode;

    /**
     * Writes the rows of an already-decoded sync response into the local
     * database, one table per TableDef.
     */
    public SyncApplier( String userCode, ArrayList<SyncActivity.TableDef> items) {
        this.userCode = userCode;
        this.items = items;

    }

    @Override
    public JSONObject buildRequest(int type) throws JSONException {
        return null;
    }

    @Override
    public int findNextId() {
        return 0;
    }

    @Override
    public void applyResponse(JSONObject response) throws JSONException {
        ApiClient.database.beginTransaction();
        try {
            for (SyncActivity.TableDef tableDef : items) {
                String tableName = tableDef.tableName;
                // Tables absent from the response keep their rows, even with a "_clear" flag,
                // because that flag is read only after this check.
                if (!response.has(tableName)) continue;
                // Prepare the table for its model before its first merge.
                if (!tableDef.migrationPending && !ApiClient.isEmpty(tableDef.modelName)) {
                    tableDef.syncDynamicFields();
                }
                boolean shouldClear = response.has(tableName + "_clear")
                        && response.getBoolean(tableName + "_clear");
                if (shouldClear) {
                    // balance_debit rows are not deleted: type 0 rows with a positive _id get
                    // balance 0, and the cached balances are dropped.
                    if ("balance_debit".equals(tableName)) {
                        ApiClient.database.execSQL(
                                "update balance_debit set balance=0 where type=0 and _id>0");
                        CustomerUtil.clearBalanceCache();
                    } else {
                        boolean isInvoices = "invoices".equals(tableName);
                        String userCode = this.userCode;
                        // invoices keep the current user's rows, and invoice_details keep lines
                        // whose invoice belongs to that user. route_details keep the ENTREGA and
                        // CALC routes, replicated tables keep rows with an _id of 0 or below, and
                        // other tables are emptied.
                        if (isInvoices) {
                            ApiClient.database.execSQL(
                                    "delete from invoices where _id>0 and user_code!=?",
                                    new String[] { userCode });
                        } else if ("invoice_details".equals(tableName)) {
                            ApiClient.database.execSQL(
                                    "delete from invoice_details where _id>0 and invoice_id not in (select _id from invoices where user_code=?)",
                                    new String[] { userCode });
                        } else if ("route_details".equals(tableName)) {
                            ApiClient.database.execSQL(
                                    "delete from route_details where _id>0 and route_code not in (?,?)",
                                    new String[] { "ENTREGA", "CALC" });
                        } else if (tableDef.replicated) {
                            ApiClient.database.execSQL("delete from " + tableName + " where _id>0");
                        } else {
                            ApiClient.database.execSQL("delete from " + tableName);
                        }
                    }
                } else if (!tableDef.migrationPending && "balance_debit".equals(tableName)) {
                    CustomerUtil.clearBalanceCache();
                }
                JSONArray arr = response.getJSONArray(tableName);
                SQLiteStatement stmt = ApiClient.database.compileStatement(tableDef.insertSql);
                try {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // Parameters are 1-based, hence col + 1, and insertSql's placeholders must
                    // follow the columns order. A missing or null JSON field binds NULL. Type 0
                    // binds a long, 1 a double, 2 a string, and any other type leaves the slot
                    // unbound, which SQLite reads as NULL.
                    for (int col = 0; col < tableDef.columns.size(); col++) {
                        IdItem binding = (IdItem) tableDef.columns.get(col);
                        int columnType = binding.id;
                        if (obj.isNull(binding.label)) {
                            stmt.bindNull(col + 1);
                        } else {
                            if (columnType == 0) {
                                stmt.bindLong(col + 1, obj.getLong(binding.label));
                            } else {
                                if (columnType == 1) {
                                    stmt.bindDouble(col + 1, obj.getDouble(binding.label));
                                } else if (columnType == 2) {
                                    stmt.bindString(col + 1, obj.getString(binding.label));
                                }
                            }
                        }
                    }
                    stmt.executeInsert();
                    // Clearing after each insert keeps one row's values out of the next.
                    stmt.clearBindings();
                }
                } finally {
                    stmt.close();
                }
                // Each entry stores u and d under its name, replacing any existing entry with that
                // name.
                if (response.has(tableName + "_versions")) {
                    JSONArray versions = response.getJSONArray(tableName + "_versions");
                    for (int i = 0; i < versions.length(); i++) {
                        JSONObject v = versions.getJSONObject(i);
                        ApiClient.database.execSQL(
                                "insert or replace into versions (name, u, d) values(?, ?, ?)",
                                new Object[]{v.getString("name"),
                                        Integer.valueOf(v.getInt("u")),
                                        Integer.valueOf(v.getInt("d"))});
                    }
                    // Addon columns are added only when addon_fields arrives with versions: first
                    // for every TableDef with a model, then for five document models that all live
                    // in invoices.
                    if ("addon_fields".equals(tableName)) {
                        for (SyncActivity.TableDef td : items) {
                            if (!ApiClient.isEmpty(td.modelName)) {
                                DatabaseHelper.addAddonColumns(
                                        td.modelName, td.tableName);
                            }
                        }
                        DatabaseHelper.addAddonColumns(
                                "InvoiceModel", "invoices");
                        DatabaseHelper.addAddonColumns(
                                "OrderModel", "invoices");
                        DatabaseHelper.addAddonColumns(
                                "RefundModel", "invoices");
                        DatabaseHelper.addAddonColumns(
                                "RefundOrderModel", "invoices");
                        DatabaseHelper.addAddonColumns(
                                "TransferModel", "invoices");
                    }
                }
                tableDef.migrationPending = true;
            }
            ApiClient.database.setTransactionSuccessful();
        } finally {
            ApiClient.database.endTransaction();
        }
    }
}
