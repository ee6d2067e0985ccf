/*
 * Manages merchandising inventory documents in the local SQLite database through
 * ApiClient.database, with confirm_date 0 marking a document as unconfirmed in all three
 * operations. createInventory reuses a recent unconfirmed header or inserts a new one with a
 * temporary id and a sequence code. confirmInventory checks the details, lot quantities and
 * coverage rules, then stamps confirm_date, advances sequence 10 and writes history in one
 * transaction. deleteInventory removes only unconfirmed documents, together with their details and
 * detail params.
 */
package app.inventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvonix.mobilesales2.DatabaseListActivity;
import com.velvonix.mobilesales2.LocationService;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.merch.InventoryEditActivity;

import app.invoice.Article;
import app.invoice.DocumentSequence;
import app.invoice.IdItem;
import app.invoice.UserSession;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;

import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;

public final class InventoryService {

    /**
     * Returns the local _id of the inventory to use, or 0 when no sequence is available or the
     * insert fails; timestamps are whole seconds stored as int.
     */
    public static int createInventory(final Context context,
                                             final int inventoryTypeId,
                                             final String customerCode,
                                             final String addressCode,
                                             final double lat,
                                             final double lon) {
        final Date date = new Date();
        final String baseUrl = ApiClient.baseUrl;
        // The reuse window is now - 43200 seconds; for example, now = 1000000 accepts create_date
        // of 956800 or later.
        final int now = (int) (date.getTime() / 1000L);
        int localId = 0;
        // Reuse an unconfirmed inventory created within the last 12 hours for the same customer and address
        if (!ApiClient.isEmpty(customerCode) && !ApiClient.isEmpty(addressCode)) {
            // A reused row must match the customer, address, current user and type, and must still
            // be unconfirmed; the code treats a result of 0 as no match.
            localId = DatabaseHelper.queryInt("select _id from merch_inventories where customer_code=? and " +
                         "customer_address_code=? and user_code=? and create_date>=? and type=? and confirm_date=0 " +
                            "limit 1", new String[] { customerCode, addressCode,
                            UserSession.getInstance(context).userCode, String.valueOf(now - 12 * 3600),
                            String.valueOf(inventoryTypeId) });
        }
        if (localId != 0) {
            return localId;
        }
        // Sequence type 10 only provides the code here; it is incremented when the document is
        // confirmed, and a null sequence aborts before any row is written.
        final DocumentSequence seq = DocumentSequence.create(context, 10, null);
        if (seq == null) {
            return 0;
        }
        int result = 0;
        final ContentValues v = new ContentValues();
        ApiClient.database.beginTransaction();
        try {
            result = DatabaseHelper.minTempId("merch_inventories");
            v.put("_id", result);
            v.put("code", seq.code);
            v.put("create_date", now);
            v.put("confirm_date", 0);
            v.put("lat", lat);
            v.put("lon", lon);
            v.put("customer_code", customerCode);
            v.put("customer_address_code", addressCode);
            v.put("user_code", UserSession.getInstance(context).userCode);
            v.put("type", inventoryTypeId);
            ApiClient.database.insertOrThrow("merch_inventories", null, v);
            ApiClient.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            UiUtils.showErrorDialog(context, e.getMessage());
            result = 0;
        }
        finally {
            ApiClient.database.endTransaction();
        }
        // Location is recorded only after a successful insert that has a customer code; the
        // address code is not checked here.
        if (result != 0 && !ApiClient.isEmpty(customerCode)) {
            LocationService.recordLocation(context, result, "merch_inventories");
        }
        return result;
    }

    /**
     * Each failed check shows a dialog and returns false before anything is written; true means
     * the confirmation was committed.
     */
    public static boolean confirmInventory(final InventoryEditActivity activity, final int docId) {
        final int count = DatabaseHelper.queryInt("select count(*) from merch_inventory_details where " +
                "merch_inventory_id=?", new String[] { String.valueOf(docId) });
        if (count == 0) {
            ApiClient.buildErrorDialog(activity, 17301543,
                    activity.getString(R.string.no_details_defined)).show();
            return false;
        }
        // Movement types "none" and "selfcheck" skip the lot check; a null movement from the left
        // join still goes through it.
        final String movement = DatabaseHelper.queryString("select b.movement from merch_inventories a left join " +
                "merch_inventory_types b on b._id=a.type where a._id=?", new String[] { String.valueOf(docId) });
        if (!"none".equals(movement) && !"selfcheck".equals(movement)) {
            // Only details whose article has lot_type 2 or 3 are checked against their
            // "lot.quantity" params.
            final Cursor detailCursor = ApiClient.database.rawQuery("select a._id,a.quantity,b.lot_type,a.article_code from " +
                    "merch_inventory_details a inner join articles b on b.code=a.article_code where " +
                            "a.merch_inventory_id=? and b.lot_type in (?, ?)", new String[] { String.valueOf(docId), String.valueOf(2), String.valueOf(3) });
            String error = null;
            while (detailCursor.moveToNext()) {
                final int rowId = detailCursor.getInt(0);
                final double qty = detailCursor.getDouble(1);
                final int lotType = detailCursor.getInt(2);
                final String code = detailCursor.getString(3);
                double lotQty = 0.0;
                int lotCount = 0;
                final Cursor lotCursor = ApiClient.database.rawQuery("select value from params where table_name=? and " +
                                "record_ref=? and code=?",
                        new String[] { "merch_inventory_details", String.valueOf(rowId), "lot.quantity" });
                while (lotCursor.moveToNext()) {
                    lotQty += lotCursor.getDouble(0);
                    ++lotCount;
                }
                lotCursor.close();
                // A lot_type 2 row with no lot params passes; a lot_type 3 row with none has
                // lotQty 0, so a quantity of 5 fails. The 1.0E-4 tolerance absorbs floating-point
                // rounding, and the first failing row stops the loop.
                if ((lotCount > 0 || lotType == 3) && Math.abs(lotQty - qty) > 1.0E-4) {
                    error = activity.getString(R.string.lot_quantity_error_fmt,
                            new Object[] { code, ApiClient.threeDecimalFormat.format(lotQty),
                                    ApiClient.threeDecimalFormat.format(qty) });
                    break;
                }
            }
            detailCursor.close();
            if (!ApiClient.isEmpty(error)) {
                ApiClient.buildErrorDialog(activity, 17301543, error).show();
                return false;
            }
        }
        // id holds fill_each and label holds the document code, which is later used for the
        // history entry.
        final IdItem inventory = DatabaseHelper.queryIntStringPair("select b.fill_each,a.code from " +
                        "merch_inventories a left join merch_inventory_types b on b._id=a.type where a._id=?",
                new String[] { String.valueOf(docId) });
        // When fill_each is 1, the number of detail rows must reach the number of active articles
        // allowed by the type's filters.
        if (inventory.id == 1) {
            final StringBuilder query = new StringBuilder();
            final ArrayList<String> qArgs = new ArrayList<>();
            Cursor inventoryCursor = ApiClient.database.rawQuery("select a.*,b.price_list_code,c.article_types,c.article_filter_code " +
                    "from merch_inventories a left join customers b on b.code=a.customer_code " +
                    "left join merch_inventory_types c on c._id=a.type where a._id=?",
                    new String[] { String.valueOf(docId) });
            String priceListCode = "";
            String typeCodes = "";
            String filterCode = "";
            if (inventoryCursor.moveToNext()) {
                priceListCode = inventoryCursor.getString(inventoryCursor.getColumnIndex("price_list_code"));
                typeCodes = inventoryCursor.getString(inventoryCursor.getColumnIndex("article_types"));
                filterCode = inventoryCursor.getString(inventoryCursor.getColumnIndex("article_filter_code"));
            }
            inventoryCursor.close();
            query.append("select count(a._id) from articles a");
            final UserSession session = UserSession.getInstance(activity);
            // The price list join applies only when the setting is on and the customer has a price
            // list; it keeps articles with a price valid on today's ISO date.
            if (session.settings.getBoolean("merch.inventory.price_list", false) && !ApiClient.isEmpty(priceListCode)) {
                query.append(" inner join article_prices ap on ap.article_code=a.code and " +
                        "ap.unit_code=a.unit_code and ap.price_list_code=? and " +
                        "(? between ap.valid_from and ap.valid_to)");
                qArgs.add(priceListCode);
                qArgs.add(ApiClient.dateFormatIso.format(new Date()));
            }
            query.append(" where a.status=1");
            Article.appendTypeFilter(typeCodes, query);
            if (!ApiClient.isEmpty(filterCode)) {
                SoundPlayer.appendFilter(filterCode, "a.", query, qArgs);
            }
            final int countArticles = DatabaseHelper.queryInt(query.toString(), qArgs.toArray(new String[qArgs.size()]));
            // count is the detail-row count from the first query; for example, 12 eligible
            // articles against 10 rows fails and reports 12 and 10.
            if (count < countArticles) {
                UiUtils.showErrorDialog(activity, activity.getString(R.string.every_article_fill_error,
                        new Object[] { countArticles, count }));
                return false;
            }
        }
        // The stamp, sequence increment and history are committed together; with no catch, an
        // exception rolls them all back and propagates.
        ApiClient.database.beginTransaction();
        try {
            DatabaseHelper.updateField("merch_inventories", "confirm_date", (int) (new Date().getTime() / 1000L), docId);
            DocumentSequence.incrementSequence(activity, 10, null);
            SoundPlayer.addHistory(activity, "merch_inventory", inventory.label, "", "", 0.0, null, null);
            ApiClient.database.setTransactionSuccessful();
        }
        finally {
            ApiClient.database.endTransaction();
        }
        return true;
    }

    public static boolean deleteInventory(final DatabaseListActivity activity, final int docId) {
        // A nonzero confirm_date means the document is confirmed, so it is kept.
        if (DatabaseHelper.queryInt("select confirm_date from merch_inventories where _id=?", new String[] { String.valueOf(docId) }) != 0) {
            UiUtils.showErrorDialog(activity, activity.getString(R.string.document_cannot_be_removed));
            return false;
        }
        ApiClient.database.beginTransaction();
        try {
            // Params go first because their subquery selects detail ids that the next statement
            // deletes; the header is removed last.
            ApiClient.database.execSQL("delete from params where table_name=? and record_ref in (select _id from " +
                    "merch_inventory_details where merch_inventory_id=?)", new Object[] { "merch_inventory_details", docId });
            ApiClient.database.execSQL("delete from merch_inventory_details where merch_inventory_id=?", new Object[] { docId });
            ApiClient.database.execSQL("delete from merch_inventories where _id=?", new Object[] { docId });
            ApiClient.database.setTransactionSuccessful();
        }
        finally {
            ApiClient.database.endTransaction();
        }
        return true;
    }
}
