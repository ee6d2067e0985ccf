/*
 * Runs the life cycle of sales documents in the local SQLite database: creating a header with its
 * checks and numbering, copying lines from a parent document, recalculating header totals,
 * confirming, cancelling and deleting. Every method works through the shared ApiClient.database
 * handle and the UserSession settings, and the larger steps open transactions that nest inside one
 * another, such as createInvoice calling copyInvoiceDetails and updateInvoiceTotals. The usual
 * order is createInvoice, then line edits followed by updateInvoiceTotals, then confirmInvoice.
 * cancelInvoice reverses the effects of a confirmed document, while deleteInvoice accepts only
 * unconfirmed ones. Inventory moves with factor -1 on confirmation and +1 on cancellation, so the
 * two calls offset each other. Receivable rows are built by registerBalance and split across
 * quotas by allocateBalanceDebits.
 */
package app.invoice;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.Promo.PromoAction;
import app.invoice.scan.InvoiceLineDialogs;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velvonix.mobilesales2.HistoryActivity;
import com.velvonix.mobilesales2.InvoiceHeaderEditActivity;
import com.velvonix.mobilesales2.LocationService;
import com.velvonix.mobilesales2.R;

import config.Preferences;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and small value types, so it keeps no state of its own. Everything it
 * reads or writes lives in the database or the user session.
 */
public final class InvoiceOperations {

    /**
     * Rebuilds every header total of invoiceId from its lines and writes them back in one update.
     * When dialogs is non-null, the same figures are copied into it so an open editor shows them
     * without reloading. Callers run this after lines change, and both copyInvoiceDetails and
     * confirmInvoice call it after adding lines.
     */
    public static void updateInvoiceTotals(Activity activity, int invoiceId, InvoiceLineDialogs dialogs) {
        // Each array has one slot per tax index 0 to 19, matching the columns tax0_apply through
        // tax19_value. A slot's apply flag ends at 1 as soon as any single line applies that tax.
        double[] taxBases = new double[20];
        double[] taxValues = new double[20];
        int[] taxApply = new int[20];
        for (int i = 0; i < 20; i++) {
            taxBases[i] = 0;
            taxValues[i] = 0;
            taxApply[i] = 0;
        }
        double quantity = 0;
        double subtotal = 0.0d;
        double subtotal2 = 0.0d;
        double subtotalTaxable = 0.0d;
        double subtotalNontaxable = 0.0d;
        double taxes = 0.0d;
        double quantityAlt = 0;
        double discount2 = 0.0d;
        double discountPromo = 0.0d;
        Cursor detailCursor = ApiClient.database.rawQuery("select * from invoice_details where invoice_id=?", new String[]{String.valueOf(invoiceId)});
        while (detailCursor.moveToNext()) {
            double curTaxes = detailCursor.getDouble(detailCursor.getColumnIndex("taxes"));
            quantity += detailCursor.getDouble(detailCursor.getColumnIndex("quantity"));
            quantityAlt = detailCursor.getDouble(detailCursor.getColumnIndex("quantity_alt")) + quantityAlt;
            subtotal = detailCursor.getDouble(detailCursor.getColumnIndex("subtotal")) + subtotal;
            // A line whose taxes are below 0.0001 counts as nontaxable, so a line with taxes
            // 0.00005 adds its subtotal2 to the nontaxable sum and not to the taxable one.
            if (curTaxes < 1.0E-4d) {
                subtotalNontaxable = detailCursor.getDouble(detailCursor.getColumnIndex("subtotal2")) + subtotalNontaxable;
            } else {
                subtotalTaxable = detailCursor.getDouble(detailCursor.getColumnIndex("subtotal2")) + subtotalTaxable;
            }
            taxes += curTaxes;
            discountPromo += detailCursor.getDouble(detailCursor.getColumnIndex("discount"));
            subtotal2 += detailCursor.getDouble(detailCursor.getColumnIndex("subtotal2"));
            discount2 += detailCursor.getDouble(detailCursor.getColumnIndex("discount2"));
            detailCursor.getDouble(detailCursor.getColumnIndex("total"));
            // Only lines that apply a tax add to that tax's base and value. An invoice where no
            // line applies tax3 therefore keeps tax3_base and tax3_value at 0.
            for (int tax = 0; tax < 20; tax++) {
                if (detailCursor.getInt(detailCursor.getColumnIndex("tax" + tax + "_apply")) == 1) {
                    taxApply[tax] = 1;
                    taxBases[tax] = taxBases[tax] + detailCursor.getDouble(detailCursor.getColumnIndex("tax" + tax + "_base"));
                    taxValues[tax] = taxValues[tax] + detailCursor.getDouble(detailCursor.getColumnIndex("tax" + tax + "_value"));
                }
            }
        }
        detailCursor.close();
        // The discount percentage and the other charges are read as a pair. The code treats
        // latitude as discount_p and longitude as other_charges.
        GeoPoint2 discountAndCharges = DatabaseHelper.queryDoublePair("select discount_p,other_charges from invoices where _id=?", new String[]{String.valueOf(invoiceId)});
        // The header discount is a percentage of the summed line subtotal. For example, subtotal
        // 200 with discount_p 5 gives 200 * 0.01 * 5 = 10. This value is stored in discount but is
        // not subtracted from the total computed below.
        double disc = subtotal * 0.01d * discountAndCharges.latitude;
        Preferences settings = UserSession.getInstance(activity).settings;
        // Rounding scales come from the settings. The defaults are 4 decimals for bases, 4 for
        // taxes and 2 for the total.
        int roundBase = settings.getInt(4, "ROUNDING.SALE.HEADER.BASE");
        int roundTax = settings.getInt(4, "ROUNDING.SALE.HEADER.TAX");
        int roundTotal = settings.getInt(2, "ROUNDING.SALE.HEADER.TOTAL");

        // The summed taxes are rounded once as a whole, while each per-tax value below is rounded
        // on its own. The total is built from the per-tax values, so the taxes column and the
        // total can differ in the last decimal.
        taxes = ApiClient.roundScale(roundTax, taxes);
        // The total starts from the summed subtotal2 of the lines and collects each rounded
        // per-tax value inside the loop.
        double totalBeforeCharges = subtotal2;
        ContentValues values = new ContentValues();
        for (int tax = 0; tax < 20; tax++) {
            taxBases[tax] = ApiClient.roundScale(roundBase, taxBases[tax]);
            taxValues[tax] = ApiClient.roundScale(roundTax, taxValues[tax]);
            values.put("tax" + tax + "_apply", Integer.valueOf(taxApply[tax]));
            values.put("tax" + tax + "_base", Double.valueOf(taxBases[tax]));
            values.put("tax" + tax + "_value", Double.valueOf(taxValues[tax]));
            totalBeforeCharges += taxValues[tax];
        }

        // For example, subtotal2 100, tax values 12 and other charges 3 give a total of 115.00 at
        // the default scale of 2.
        double total = ApiClient.roundScale(roundTotal, totalBeforeCharges + discountAndCharges.longitude);
        values.put("subtotal_taxable", Double.valueOf(subtotalTaxable));
        values.put("subtotal_nontaxable", Double.valueOf(subtotalNontaxable));
        // The header subtotal is written as taxable plus nontaxable, which equals the summed line
        // subtotal2 and not the summed line subtotal used for the discount above.
        values.put("subtotal", Double.valueOf(subtotalTaxable + subtotalNontaxable));
        values.put("taxes", Double.valueOf(taxes));
        values.put("discount", Double.valueOf(disc));
        values.put("discount_promo", Double.valueOf(discountPromo));
        values.put("total", Double.valueOf(total));
        values.put("subtotal2", Double.valueOf(subtotal2));
        values.put("discount2", Double.valueOf(discount2));
        values.put("quantity", Double.valueOf(quantity));
        values.put("quantity_alt", Double.valueOf(quantityAlt));
        // The id is an int joined into the where clause, so only that one header row changes.
        ApiClient.database.update("invoices", values, "_id=" + invoiceId, null);
        if (dialogs != null) {
            dialogs.subtotalTaxable = subtotalTaxable;
            dialogs.subtotalNonTaxable = subtotalNontaxable;
            dialogs.subtotal = subtotalTaxable + subtotalNontaxable;
            dialogs.taxes = taxes;
            dialogs.discountAmount = disc;
            dialogs.promoDiscount = discountPromo;
            dialogs.total = total;
        }
    }

    /**
     * Creates a draft header and returns its new id, or 0 when a check fails or the insert
     * transaction throws. Checks that fail show their own dialog before returning. The header
     * insert, any copied lines and the route and waybill parameters commit together. The location
     * is recorded only after the commit. additionalParams must not be null, because its key set is
     * read unconditionally.
     */
    public static int createInvoice(
            InvoiceHeaderEditActivity activity, String customerCode, String customerAddressCode,
            int documentType, String conceptCode, String conceptOrigin, int concept,
            String priceListCode, String policyCode, String orgStorageCode, String destStorageCode,
            String paymentCode, String paymentCode2, String salesDepartmentCode,
            String reference, int dispatchDate, int parentId, int parentId2,
            int accountReceivableParentId, double defaultDiscount, double otherCharges,
            double lat, double lon, boolean isCatalogSale, int waybillId, ContentValues additionalParams) {

        // 1. Validate the maximum number of documents per day for the client
        Preferences settings = UserSession.getInstance(activity).settings;
        String maxCountKey = "mobilvendor.max_count_" + documentType;
        // The per-type limit defaults to 0, and 0 turns the daily check off.
        int maxCountPerDay = settings.getInt(0, maxCountKey);

        // The check runs only when both the customer and the address codes are present.
        if (maxCountPerDay > 0 && customerCode != null && customerAddressCode != null) {
            // start of current day in epoch seconds
            int startOfDay = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
            // Counts the same customer, address and type created in the window from startOfDay up
            // to, but not including, startOfDay + 86400 seconds. Documents with status 3, labelled
            // canceled by getStatusLabel, are left out.
            long count = DatabaseHelper.queryInt(
                    "select count(*) from invoices where create_date>=? and create_date<? and customer_code=? and customer_address_code=? and type=? and status not in (3)",
                    new String[]{String.valueOf(startOfDay), String.valueOf(86400 + startOfDay), customerCode, customerAddressCode, String.valueOf(documentType)}
            );

            // For example, with a limit of 2 and two documents already created today, count 2 >= 2
            // blocks a third.
            if (count >= maxCountPerDay) {
                String typeName = SoundPlayer.getDocumentTypeName(activity, documentType);
                String errorMessage = activity.getString(R.string.max_documents_per_day_fmt, typeName, maxCountPerDay);
                UiUtils.showErrorDialog(activity, errorMessage);
                return 0;
            }
        }

        // 2. Validate that no unconfirmed records of the user exist
        String recordInDraft = DatabaseHelper.queryString(
                "select code from invoices where user_code=? and confirm_date=0 and _id<0 limit 1",
                new String[]{UserSession.getInstance(activity).userCode}
        );

        // Any unconfirmed header of the current user with a negative _id blocks creation, whatever
        // its type. The message names that draft's code.
        if (!ApiClient.isEmpty(recordInDraft)) {
            String docName = activity.getString(R.string.invoice);
            String errorMessage = String.format(activity.getString(R.string.unconfirmed_record_exists_fmt), docName, recordInDraft);
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, errorMessage).show();
            return 0;
        }

        // 3. SRI (EC) Final consumer policy validation (if applicable)
        String countryCode = UserSession.getInstance(activity).settings.getString("COUNTRY_CODE", "EC");
        // Rejects credit documents (types 6 and 31) only when all of these hold: the country
        // setting is EC, the session has feature 16384, the current epoch second has reached the
        // fixed threshold, and the customer's identity_ equals the fixed constant. A null customer
        // code is looked up as an empty string.
        if ("EC".equalsIgnoreCase(countryCode) && UserSession.getInstance(activity).hasFeature(16384)
                && (documentType == 6 || documentType == 31) && (int) androidx.fragment.app.CommonHelpers.currentTimeDividedBy(1000L) >= 1754006400
                && "9999999999999".equals(DatabaseHelper.queryString("select identity_ from customers where code=?", new String[]{customerCode == null ? "" : customerCode}))) {
            String errorMsg = "El SRI no permite la emisi\u00f3n de una Nota de cr\u00e9dito a Consumidor final";
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, errorMsg).show();
            return 0;
        }

        // An empty department argument falls back to the session's sales department.
        String finalSalesDepartmentCode = salesDepartmentCode;
        if (ApiClient.isEmpty(salesDepartmentCode)) {
            finalSalesDepartmentCode = UserSession.getInstance(activity).salesDepartmentCode;
        }

        String model = null;
        // Only invoices (type 1) use a model, and only when the customer add-on fields contain
        // sequence_code. In that case the customer's own sequence code is passed to
        // DocumentSequence.
        if (documentType == 1 && OptionItem.indexOfCode("sequence_code", DatabaseHelper.loadAddonFields("CustomerModel")) != -1) { // Invoice type
            model = DatabaseHelper.queryString("select sequence_code from customers where code=?", new String[]{customerCode});
        }

        // 4. Call DocumentSequence to generate the following document number
        DocumentSequence sequence = DocumentSequence.create(activity, documentType, model);
        // A null sequence returns 0 here without a dialog of its own.
        if (sequence == null) return 0;

        String documentCode = sequence.code;

        // 5. Confirm the number is not in the local database (no duplicates)
        long existingDocumentId = DatabaseHelper.queryInt("select _id from invoices where code=?", new String[]{ documentCode });
        // The generated code must not already exist locally. A match stops creation so that two
        // headers never share a document code.
        if (existingDocumentId != 0) {
            String duplicateMsg = String.format(activity.getString(R.string.sequence_already_taken_by_document_fmt), documentCode);
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, duplicateMsg).show();
            return 0;
        }

        // Prepare ContentValues for the main record
        ContentValues values = new ContentValues();
        // This id is reused for the header, the copied lines, the parameters and the location
        // record.
        int generatedInvoiceId = DatabaseHelper.minTempId("invoices");

        values.put("_id", generatedInvoiceId);
        values.put("type", documentType);
        values.put("status", 0);
        values.put("concept_code", conceptCode);
        values.put("concept_origin", conceptOrigin);
        values.put("concept", concept);
        values.put("code", documentCode);
        values.put("comment", reference);
        values.put("customer_code", customerCode);
        values.put("customer_address_code", customerAddressCode);
        values.put("price_list_code", priceListCode);
        values.put("discount_policy_code", policyCode);
        values.put("org_storage_code", orgStorageCode);
        values.put("dest_storage_code", destStorageCode);
        values.put("payment_method_code", paymentCode);
        values.put("payment_method_code_2", paymentCode2);
        values.put("sales_department_code", finalSalesDepartmentCode);
        values.put("user_code", UserSession.getInstance(activity).userCode);

        // create_date is stored in epoch seconds, the same unit the daily window above compares
        // against.
        int createDate = (int)(new Date().getTime() / 1000L);
        values.put("create_date", createDate);
        values.put("confirm_date", 0);
        values.put("print_date", 0);
        values.put("dispatch_date", dispatchDate);

        // Financial values initialize to zero; they are recalculated when lines are added
        values.put("subtotal", 0.0);
        // The amount columns start at zero and are filled in by updateInvoiceTotals as lines are
        // added.
        values.put("taxes", 0.0);
        values.put("discount_p", defaultDiscount);
        values.put("discount", 0.0);
        values.put("other_charges", otherCharges);
        // The total starts equal to the other charges, so a header with no lines still shows them.
        values.put("total", otherCharges + 0.0);

        values.put("parent_id", parentId);
        values.put("account_receivable_parent_id", accountReceivableParentId);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("sequence_code", sequence.objectName);
        // confirmInvoice later reads register_bad_sequence and, for invoices, skips the receivable
        // and the history entry when it is 1.
        values.put("register_bad_sequence", sequence.registerBad);
        values.put("is_catalog_sale", isCatalogSale ? 1 : 0);

        // Add any additional provided params to the main record
        for (String key : additionalParams.keySet()) {
            // Each extra parameter is stored as a string and replaces any column of the same name
            // set above, _id included.
            values.put(key, additionalParams.getAsString(key));
        }

        // 6. An invoice created from a parent document takes its comment (or code) and user
        if (parentId != 0 && documentType == 1) {
            // For an invoice made from a parent, the parent's comment replaces the reference, or
            // the parent's code is used when that comment is empty. The parent's user is kept as
            // order_user_code only when it is not null.
            Cursor cursor = ApiClient.database.rawQuery("select comment,user_code,code from invoices where _id=?", new String[] { String.valueOf(parentId) });
            if (cursor.moveToNext()) {
                values.put("comment", ApiClient.isEmpty(cursor.getString(0)) ? cursor.getString(2) : cursor.getString(0));
                if (!cursor.isNull(1)) {
                    values.put("order_user_code", cursor.getString(1));
                }
            }
            cursor.close();
        }

        // 7. Database Transaction
        // Get Routings preferences
        SharedPreferences sharedPrefs = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Route settings come from the private "Settings" preferences. Week and day default to "1"
        // when unset.
        String routeCode = sharedPrefs.getString("route.code", "");
        String routeWeek = sharedPrefs.getString("route.week", "1");
        String routeDay = sharedPrefs.getString("route.day", "1");

        // The header, copied lines and parameters share one transaction, so a failure in any of
        // them leaves no partial document.
        ApiClient.database.beginTransaction();
        try {
            // Insert header invoice record
            ApiClient.database.insertOrThrow("invoices", null, values);

            // Copy details from the parent document if we are creating by reference
            if (parentId != 0 && (documentType == 1 || documentType == 6 || documentType == 31 || documentType == 20)) {
                // A parent copies all its lines for types 1, 6, 31 and 20. Otherwise parentId2,
                // when set, copies in converting mode, which limits the copy to exchange lines.
                copyInvoiceDetails(activity, generatedInvoiceId, parentId, waybillId, false);
            } else if (parentId2 != 0) {
                copyInvoiceDetails(activity, generatedInvoiceId, parentId2, waybillId, true);
            }

            // Save active routings for this visit/invoice
            if (!ApiClient.isEmpty(routeCode)) {
                // Old route rows for this id are deleted before the three new rows are written, so
                // the parameters are never duplicated.
                ApiClient.database.execSQL("delete from invoice_params where invoice_id=?", new Object[]{generatedInvoiceId});
                ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{generatedInvoiceId, "Route", routeCode});
                ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{generatedInvoiceId, "Route.Week", routeWeek});
                ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{generatedInvoiceId, "Route.Day", routeDay});
            }

            // Link waybill if applicable
            if (waybillId != 0) {
                // The waybill link is written only when the waybill id resolves to a non-empty
                // code. Only the Waybill and Waybill.Id rows are replaced, and the route rows
                // stay.
                String waybillCode = DatabaseHelper.queryString("select code from waybills where _id=" + waybillId, null);
                if (!ApiClient.isEmpty(waybillCode)) {
                    ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code in (?, ?)", new Object[]{generatedInvoiceId, "Waybill", "Waybill.Id"});
                    ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{generatedInvoiceId, "Waybill", waybillCode});
                    ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{generatedInvoiceId, "Waybill.Id", waybillId});
                }
            }

            ApiClient.database.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning here skips setTransactionSuccessful, so the finally block rolls back the
            // header and any copied lines. copyInvoiceDetails has already shown its error dialog.
            return 0;
        } finally {
            ApiClient.database.endTransaction();
        }

        // 8. Post creation: record the location unless it's a transfer
        if (documentType != 3) {
            // Every type except 3, which getModelName maps to TransferModel, records the device
            // location against the new header after the commit.
            LocationService.recordLocation(activity, generatedInvoiceId, "invoices");
        }

        return generatedInvoiceId;
    }

    /**
     * Adds or removes each lot reserved by one line to or from inventory_lots in storageCode, all
     * in one transaction. An empty storage code makes this do nothing.
     */
    public static void updateReservedLots(int invoiceDetailId, int invoiceId, String storageCode, boolean reserve) {
        if (ApiClient.isEmpty(storageCode)) return;

        // The sign is chosen when the statement is built, and MAX clamps the result at zero.
        // Releasing 5 from a reservation of 3 therefore leaves 0, not -2.
        String query = "update inventory_lots set quantity_reserved=MAX(quantity_reserved" + (reserve ? "+" : "-") + "?,0) where storage_code=? and article_code=? and lot=?";
        ApiClient.database.beginTransaction();
        try {
            // Only the lots of the given line are used, each with its own quantity. A lot without
            // a lot.quantity parameter moves 0.
            for (LotEntry lot : loadLots(invoiceId, invoiceDetailId)) {
                ApiClient.database.execSQL(query, new Object[]{lot.quantity, storageCode, lot.articleCode, lot.lot});
            }
            ApiClient.database.setTransactionSuccessful();
        } finally {
            ApiClient.database.endTransaction();
        }
    }

    /**
     * Releases the lots every line of the invoice reserved, each in its line's storage or else the
     * invoice's; other documents keep their reservations.
     */
    public static void releaseReservedLots(int invoiceId) {
        Cursor lines = ApiClient.database.rawQuery("select a._id,ifnull(nullif(a.org_storage_code,''),b.org_storage_code) from invoice_details a inner join invoices b on b._id=a.invoice_id where a.invoice_id=?", new String[]{String.valueOf(invoiceId)});
        while (lines.moveToNext()) {
            updateReservedLots(lines.getInt(0), invoiceId, lines.getString(1), false);
        }
        lines.close();
    }

    /**
     * Spreads amount over the open quotas of a receivable with allocateBalanceDebits, then lowers
     * each quota's balance by its share.
     */
    public static void settleBalanceDebits(double amount, int balanceDebitId, SherlockFragmentActivity act, String invoiceCode) {
        // Resolve the balance debits to pay off, and from that update the balance of that invoice
        int roundTotal = UserSession.getInstance(act).settings.getInt(2, "ROUNDING.SALE.HEADER.TOTAL");
        ArrayList<BalanceEntry> debits = allocateBalanceDebits(amount, balanceDebitId, act, invoiceCode);
        String sql = "update balance_debit set balance=? where _id=?";
        for (BalanceEntry entry : debits) {
            // Entries that got no share are left untouched. A quota with balance 50 and share 30
            // is set to 20, rounded to the total scale.
            if (entry.amount > 0) {
                ApiClient.database.execSQL(sql, new Object[]{ApiClient.roundScale(roundTotal, entry.balance - entry.amount), entry.id});
            }
        }
        // Clearing the cache makes later balance lookups read the updated rows.
        CustomerUtil.clearBalanceCache();
    }

    /**
     * Turns a confirmed header into receivable rows. An invoice (type 1) becomes one or more type
     * 0 debits split by quotas. A refund (type 6) becomes a type 4 credit applied against the
     * parent's debits. Any other type writes nothing.
     */
    public static void registerBalance(SherlockFragmentActivity act, int invoiceId) {
        ContentValues values = new ContentValues();
        // The inner join on payment_methods means a header whose payment method has no match
        // returns no row. values then stays empty and nothing is written.
        Cursor cursor = ApiClient.database.rawQuery("select a.*,b.days,b.has_quotas,c.currency_code,d.code as parent_code from invoices a inner join payment_methods b on b.code=a.payment_method_code left join customers c on c.code=a.customer_code left join invoices d on d._id=a.parent_id where a._id=?", new String[]{String.valueOf(invoiceId)});
        int invoiceType;
        boolean hasQuotas;
        String paymentMethodCode;
        int accountStatus;
        int accountReceivableParentId;
        int days;
        String parentCode;
        if (cursor.moveToNext()) {
            accountStatus = cursor.getInt(cursor.getColumnIndex("account_status"));
            invoiceType = cursor.getInt(cursor.getColumnIndex("type"));
            days = cursor.getInt(cursor.getColumnIndex("days"));
            hasQuotas = cursor.getInt(cursor.getColumnIndex("has_quotas")) == 1;
            paymentMethodCode = cursor.getString(cursor.getColumnIndex("payment_method_code"));
            parentCode = cursor.getString(cursor.getColumnIndex("parent_code"));
            accountReceivableParentId = cursor.getInt(cursor.getColumnIndex("account_receivable_parent_id"));
            // values is reused as the template for every row inserted below, so only _id, quota,
            // dates and amounts change between rows.
            values.put("code", cursor.getString(cursor.getColumnIndex("code")));
            values.put("doc", cursor.getString(cursor.getColumnIndex("code")));
            values.put("quota", 1);
            values.put("type", 0);
            values.put("create_date", cursor.getInt(cursor.getColumnIndex("create_date")));
            // The due date is a placeholder equal to the creation date and is replaced on each
            // insert path below.
            values.put("expire_date", cursor.getInt(cursor.getColumnIndex("create_date")));
            values.put("subtotal", Double.valueOf(ApiClient.round2(cursor.getDouble(cursor.getColumnIndex("subtotal2")))));
            values.put("subtotal_taxable", Double.valueOf(ApiClient.round2(cursor.getDouble(cursor.getColumnIndex("subtotal_taxable")))));
            values.put("subtotal_nontaxable", Double.valueOf(ApiClient.round2(cursor.getDouble(cursor.getColumnIndex("subtotal_nontaxable")))));
            values.put("taxes", Double.valueOf(ApiClient.round2(cursor.getDouble(cursor.getColumnIndex("taxes")))));
            values.put("amount", Double.valueOf(ApiClient.round2(cursor.getDouble(cursor.getColumnIndex("total")))));
            values.put("balance", Double.valueOf(ApiClient.round2(cursor.getDouble(cursor.getColumnIndex("total")))));
            values.put("exchange_rate", 1.0);
            String currencyCode = cursor.getString(cursor.getColumnIndex("currency_code"));
            // A customer without a currency gets "USD".
            values.put("currency_code", currencyCode == null ? "USD" : currencyCode);
            values.put("customer_code", cursor.getString(cursor.getColumnIndex("customer_code")));
            values.put("sales_department_code", cursor.getString(cursor.getColumnIndex("sales_department_code")));
            values.put("user_code", cursor.getString(cursor.getColumnIndex("user_code")));
        } else {
            parentCode = null;
            accountStatus = 0;
            hasQuotas = false;
            paymentMethodCode = null;
            accountReceivableParentId = 0;
            invoiceType = 0;
            days = 0;
        }
        cursor.close();
        // Rows are written only when the header was found and account_status is 0.
        if (values.size() != 0 && accountStatus == 0) {
            int roundAmount = UserSession.getInstance(act).settings.getInt(2, "ROUNDING.SALE.HEADER.TOTAL");
            ArrayList<Integer> itemIds = new ArrayList<>();
            if (invoiceType == 1) {
                ArrayList<IntPair> quotaList = null;

                // Quota rows are read only when the payment method is flagged has_quotas, in quota
                // order.
                if (hasQuotas) {
                    quotaList = new ArrayList<>();
                    Cursor quotaCursor = ApiClient.database.rawQuery(
                            "select quota,value,unit from payment_method_quotas where payment_method_code=? order by quota",
                            new String[]{paymentMethodCode});
                    while (quotaCursor.moveToNext()) {
                        int interval = quotaCursor.getInt(1);
                        String unit = quotaCursor.getString(2);
                        Calendar cal = Calendar.getInstance();
                        // Each due date is counted from the creation date, not from the previous
                        // quota. Unit "month" with value 2 falls two months after creation, and
                        // any unit other than year or month is counted in days.
                        cal.setTime(ApiClient.dateFromTimestamp(values.getAsInteger("create_date")));
                        if ("year".equals(unit)) {
                            cal.add(Calendar.YEAR, interval);
                        } else if ("month".equals(unit)) {
                            cal.add(Calendar.MONTH, interval);
                        } else {
                            cal.add(Calendar.DAY_OF_MONTH, interval);
                        }
                        quotaList.add(new IntPair(quotaCursor.getInt(0), ApiClient.toEpochSeconds(cal.getTime())));
                    }
                    quotaCursor.close();
                }

                // Two or more quota rows split the amount. Fewer rows, including a flagged method
                // with a single quota row, fall through to one debit due after days.
                if (quotaList != null && quotaList.size() >= 2) {
                    // ── Varias cuotas ─────────────────────────────────────────────
                    double baseAmt = values.getAsDouble("amount");
                    // Every quota gets the rounded even share, and the last one takes the
                    // remainder. For example, 100 over 3 quotas at scale 2 gives 33.33, 33.33 and
                    // 33.34.
                    double perQuota = ApiClient.roundScale(roundAmount, baseAmt / quotaList.size());
                    double accum = 0;
                    for (int ix = 0; ix < quotaList.size(); ix++) {
                        IntPair quota = quotaList.get(ix);
                        if (ix == quotaList.size() - 1) {
                            perQuota = ApiClient.roundScale(roundAmount, baseAmt - accum);
                        }
                        // Each quota gets a fresh id. The other columns repeat from the template.
                        values.put("_id", DatabaseHelper.minTempId("balance_debit"));
                        values.put("quota", quota.first);
                        values.put("expire_date", quota.second);
                        values.put("amount", Double.valueOf(perQuota));
                        values.put("balance", Double.valueOf(perQuota));
                        ApiClient.database.insertOrThrow("balance_debit", null, values);
                        itemIds.add(values.getAsInteger("_id"));
                        accum += perQuota;
                    }
                } else {
                    // ── Cuota única ───────────────────────────────────────────────
                    Calendar cal = Calendar.getInstance();
                    // A single debit falls due the payment method's number of days after creation,
                    // and its quota stays 1.
                    cal.setTime(ApiClient.dateFromTimestamp(values.getAsInteger("create_date")));
                    cal.add(Calendar.DAY_OF_MONTH, days);
                    values.put("_id", DatabaseHelper.minTempId("balance_debit"));
                    values.put("expire_date", ApiClient.toEpochSeconds(cal.getTime()));
                    ApiClient.database.insertOrThrow("balance_debit", null, values);
                    itemIds.add(values.getAsInteger("_id"));
                }
            } else if (invoiceType == 6) {
                // ── Nota de crédito ───────────────────────────────────────────────
                ArrayList<BalanceEntry> allocation = allocateBalanceDebits(
                        values.getAsDouble("amount"), accountReceivableParentId, act, parentCode);
                // The allocation is computed first, using the positive amount, against the parent
                // receivable given by id or parent code. The credit row is then stored as type 4
                // with a negative amount and balance.
                values.put("type", 4);
                values.put("amount", -values.getAsDouble("amount"));
                values.put("balance", -values.getAsDouble("balance"));
                values.put("_id", DatabaseHelper.minTempId("balance_debit"));
                ApiClient.database.insertOrThrow("balance_debit", null, values);
                int paymentId = values.getAsInteger("_id");

                // The payment template links each application to this credit's id and code. Only
                // _id, invoice and amount change per entry.
                ContentValues paymentValues = new ContentValues();
                paymentValues.put("payment_code", values.getAsString("code"));
                paymentValues.put("payment_id", paymentId);
                paymentValues.put("user_code", values.getAsString("user_code"));
                for (BalanceEntry entry : allocation) {
                    // Only entries that received a share get a payment row and balance updates.
                    if (entry.amount > 0) {
                        paymentValues.put("_id", DatabaseHelper.minTempId("balance_debit_payments"));
                        paymentValues.put("invoice_code", parentCode);
                        paymentValues.put("invoice_id", entry.id);
                        paymentValues.put("amount", entry.amount);
                        ApiClient.database.insertOrThrow("balance_debit_payments", null, paymentValues);
                        // The credit balance is read again on each pass because the previous pass
                        // changed it. For example, -40 plus a share of 25 gives -15, and a next
                        // share of 15 gives 0.
                        double creditBalance = DatabaseHelper.queryDouble(
                                "select balance from balance_debit where _id=?",
                                new String[]{String.valueOf(paymentId)});
                        ApiClient.database.execSQL(
                                "update balance_debit set balance=? where _id=?",
                                new Object[]{ApiClient.roundScale(roundAmount, creditBalance + entry.amount), paymentId});
                        // entry.balance is the balance read during allocation, so the debit ends
                        // at that value minus its share.
                        double newBal = entry.balance - entry.amount;
                        ApiClient.database.execSQL(
                                "update balance_debit set balance=? where _id=?",
                                new Object[]{ApiClient.roundScale(roundAmount, newBal), entry.id});
                    }
                }
                itemIds.add(paymentId);
            }

            CustomerUtil.clearBalanceCache();
            Integer[] result = itemIds.toArray(new Integer[itemIds.size()]);
        }
    }

    /**
     * Rebuilds the lines of sourceId as new lines on invoiceId through LineBuilder, then
     * recalculates the header. Inside createInvoice's transaction this is a nested transaction, so
     * a failure here also fails the outer one. Errors are shown in a dialog and rethrown.
     */
    public static void copyInvoiceDetails(InvoiceHeaderEditActivity act, int invoiceId, int sourceId, int waybillId, boolean converting) throws Exception {
        // The cursors are declared outside try so that finally can close whichever one is still
        // open after a failure.
        Cursor detailCursor = null;
        Cursor paramCursor = null;
        ApiClient.database.beginTransaction();
        try {
            // The dialogs object is built for the target invoice, so its document type, settings
            // and storage come from the new document, not the source.
            InvoiceLineDialogs dialogs = new InvoiceLineDialogs(act, invoiceId);
            Preferences settings = dialogs.settings;
            dialogs.canEdit = true;
            dialogs.newLine = true;
            dialogs.loaded = false;

            // The promo mode is read only when the target is an invoice (setting default 1). Other
            // targets use mode 0.
            int mode = dialogs.documentType == 1 ? settings.getInt(1, "mobilvendor.edit_from_order.promos") : 0;
            // Whether promo discounts also clear discount0_p defaults to true.
            boolean zeroDiscount = settings.getBoolean("mobilvendor.edit_from_order.discount0_zero", true);

            // Select details of the source document including the quantity dispatched on the waybill
            detailCursor = ApiClient.database.rawQuery(
                    "select a.*,b.value as quantity_dispatched from invoice_details a left join invoice_detail_params b on b.invoice_detail_id=a._id and b.code=? where a.invoice_id=?" + (converting ? " and a.exchange=1" : ""),
                    new String[]{"waybill.quantity." + waybillId, String.valueOf(sourceId)}
            );

            while (detailCursor.moveToNext()) {
                int detailId = detailCursor.getInt(detailCursor.getColumnIndex("_id"));
                String articleCode = detailCursor.getString(detailCursor.getColumnIndex("article_code"));
                String unitCode = detailCursor.getString(detailCursor.getColumnIndex("unit_code"));
                // A line without a unit is copied as "UNI".
                if (unitCode == null) unitCode = "UNI";

                double price = detailCursor.getDouble(detailCursor.getColumnIndex("price"));
                double quantityAlt = detailCursor.getDouble(detailCursor.getColumnIndex("quantity_alt"));
                double quantity;

                // Use the dispatched quantity when the waybill registered one
                if (!detailCursor.isNull(detailCursor.getColumnIndex("quantity_dispatched"))) {
                    // The alternate quantity scales with the dispatched share. For example,
                    // ordered 10, alternate 5 and dispatched 4 give an alternate of 5 * 4 / 10 =
                    // 2. An original quantity of 0 keeps the alternate as it was.
                    double origQty = detailCursor.getDouble(detailCursor.getColumnIndex("quantity"));
                    quantity = detailCursor.getDouble(detailCursor.getColumnIndex("quantity_dispatched"));
                    if (origQty > 0) {
                        quantityAlt = quantityAlt * quantity / origQty;
                    }
                } else {
                    quantity = detailCursor.getDouble(detailCursor.getColumnIndex("quantity"));
                }

                double discountP = detailCursor.getDouble(detailCursor.getColumnIndex("discount_p"));
                double discount0P = detailCursor.getDouble(detailCursor.getColumnIndex("discount0_p"));
                double discount1P = detailCursor.getDouble(detailCursor.getColumnIndex("discount1_p"));
                double discount2P = detailCursor.getDouble(detailCursor.getColumnIndex("discount2_p"));
                double discount3P = detailCursor.getDouble(detailCursor.getColumnIndex("discount3_p"));
                // A null factor is copied as 1.0.
                double factor = detailCursor.isNull(detailCursor.getColumnIndex("factor")) ? 1.0 : detailCursor.getDouble(detailCursor.getColumnIndex("factor"));
                int features = detailCursor.getInt(detailCursor.getColumnIndex("features"));
                // A line counts as an exchange when its exchange column is 1 or bit 1 of its
                // features is set.
                boolean isExchange = (detailCursor.getInt(detailCursor.getColumnIndex("exchange")) == 1) || ((features & 1) == 1);
                String comment = detailCursor.getString(detailCursor.getColumnIndex("comment"));

                // Promo mode: gifts are skipped and promo discounts dropped
                if (mode == 1) {
                    // Mode 1 looks up the promo markers that GiftPromoApplier and
                    // DiscountPromoApplier leave on source lines.
                    String giftParam = DatabaseHelper.queryString("select value from invoice_detail_params where invoice_detail_id=? and code=?", new String[]{String.valueOf(detailId), "promo_gift"});
                    // Lines marked as promo gifts are not copied at all.
                    if (!ApiClient.isEmpty(giftParam)) continue;

                    String discountParam = DatabaseHelper.queryString("select value from invoice_detail_params where invoice_detail_id=? and code=?", new String[]{String.valueOf(detailId), "promo_discount"});
                    // A promo discount line keeps its product but loses its comment, discount_p
                    // and discount3_p, and loses discount0_p as well when zeroDiscount is on.
                    if (!ApiClient.isEmpty(discountParam)) {
                        if (zeroDiscount) discount0P = 0.0;
                        comment = "";
                        discountP = 0.0;
                        discount3P = 0.0;
                    }
                }

                if (dialogs.documentType == 1) { // Invoice from Order
                    // Limit the quantity to the available stock
                    double available = Article.getAvailableStock(articleCode, dialogs.orgStorageCode, dialogs);
                    quantity = Math.min(available, quantity);
                }

                // Without line discounts, a positive header discount_p is carried as discount0_p
                if (discount0P != 0.0 || discount1P != 0.0 || discount2P != 0.0 || discount3P != 0.0 || !(discountP > 0.0)) {
                    // The source discount_p survives only when discounts 0 to 3 are all zero and
                    // it is positive. It then lands in discount0_p. For example, discount_p 5 with
                    // no line discounts gives discount0_p 5, while discount1_p 2 keeps discount0_p
                    // at its own value.
                    discountP = discount0P;
                }

                // A LineBuilder without a cursor starts a new line on the target invoice rather
                // than editing an existing one.
                LineBuilder line = new LineBuilder(dialogs, (Cursor) null);
                ArrayList<OptionItem> params = line.paramList;
                // reasonSet is raised on every copied line.
                line.reasonSet = true;

                line.putString("article_code", articleCode);
                line.putString("unit_code", unitCode);
                line.putDouble("price", price);
                line.putDouble("quantity", quantity);
                line.putDouble("quantity_alt", quantityAlt);
                line.putInt(isExchange ? 1 : 0, "exchange");
                line.putInt(features, "features");
                line.putString("comment", comment);

                line.putDouble("discount0_p", discountP);
                line.putDouble("discount1_p", discount1P);
                line.putDouble("discount2_p", discount2P);
                line.putDouble("discount3_p", discount3P);
                // discount_p is always written as zero, because any value worth keeping travels as
                // discount0_p.
                line.putDouble("discount_p", 0.0);
                line.putDouble("factor", factor);

                // Copy discount and combo parameters
                int docType = dialogs.documentType;
                // Discount, discount group and combo parameters are copied only to refund, refund
                // order and invoice targets. The features writes below apply only to the refund
                // types.
                if (docType == 6 || docType == 31 || docType == 1) {
                    if (docType != 1) {
                        line.putInt(2048, "features");
                        line.putInt(4096, "features");
                    }

                    // Source parameters are read in ascending id order when the source id is
                    // positive and in descending order otherwise.
                    String sortOrder = sourceId > 0 ? "order by _id" : "order by _id desc";
                    paramCursor = ApiClient.database.rawQuery(
                            "select code,value from invoice_detail_params where invoice_detail_id=? and (code like ? or code like ? or code like ?) " + sortOrder,
                            new String[]{String.valueOf(detailId), "discountCode.%", "discountGroupCode.%", "combo.%"}
                    );
                    int comboId = 0;
                    // Every matching parameter is copied as is. combo.id is also parsed into
                    // combo_id, and a non-numeric value is ignored, leaving the earlier comboId.
                    while (paramCursor.moveToNext()) {
                        params.add(new OptionItem(paramCursor.getString(0), paramCursor.getString(1)));
                        if ("combo.id".equals(paramCursor.getString(0))) {
                            try {
                                comboId = Integer.parseInt(paramCursor.getString(1));
                            } catch (Exception e) {
                            }
                        }
                    }
                    paramCursor.close();
                    if (comboId != 0) line.putInt(comboId, "combo_id");
                }

                // Resolve origin mappings
                params.add(new OptionItem("from.id", String.valueOf(detailId)));

                // Recalculate prices/taxes and save the new line
                if (line.recalculate() != null) {
                    // A line is saved only when recalculate returns non-null. Otherwise that
                    // source line is left out of the copy without an error.
                    line.save();
                }
            }
            detailCursor.close();

            // Aggregate new totals
            updateInvoiceTotals(act, invoiceId, null);
            // Marked successful only after the header totals were rebuilt from the new lines.
            ApiClient.database.setTransactionSuccessful();
        } catch (Exception e) {
            // The dialog is shown here and the exception is rethrown, so createInvoice's catch
            // rolls back its outer transaction.
            UiUtils.showErrorDialog(act, e.getMessage());
            throw e;
        } finally {
            // On the error path either cursor may still be open. Closed ones are left alone.
            if (detailCursor != null && !detailCursor.isClosed()) detailCursor.close();
            if (paramCursor != null && !paramCursor.isClosed()) paramCursor.close();
            ApiClient.database.endTransaction();
        }
    }

    /**
     * Splits amount over the quotas of the receivable code (resolved from savedId when no code is
     * given), in quota order, and returns one entry per quota with its share in amount. For
     * example, amount 90 over balances 20, 50 and 50 starts with 30 each, caps the first at 20,
     * and splits the remaining 70 as 35 and 35.
     */
    public static ArrayList<BalanceEntry> allocateBalanceDebits(double amount, int savedId, Context context, String provided) {
        int roundScale = UserSession.getInstance(context).settings.getInt(2, "ROUNDING.SALE.HEADER.TOTAL");
        ArrayList<BalanceEntry> allocations = new ArrayList<>();
        String code = provided;
        int id = 0;
        int validCount = 0;

        // savedId is used only to find the code. The quotas themselves are always selected by
        // code.
        if (savedId != 0 && ApiClient.isEmpty(code)) {
            code = DatabaseHelper.queryString("select code from balance_debit where _id=?", new String[]{String.valueOf(savedId)});
        }

        if (!ApiClient.isEmpty(code)) {
            // Only quotas with a positive balance become entries, but id follows the last row of
            // any balance so a fallback target is known.
            Cursor cursor = ApiClient.database.rawQuery("select _id,balance from balance_debit where code=? order by quota", new String[]{code});
            while (cursor.moveToNext()) {
                int itemId = cursor.getInt(0);
                double balance = cursor.getDouble(1);
                if (balance > 0) {
                    allocations.add(new BalanceEntry(balance, itemId, code));
                    validCount++;
                }
                id = itemId;
            }
            cursor.close();
        }

        // When the code has rows but none is open, one zero-balance entry for the last row
        // receives the whole amount.
        if (allocations.size() == 0 && id != 0) allocations.add(new BalanceEntry(0.0, id, code));

        if (allocations.size() > 0) {
            double allocated = 0;
            double tentativeAmount = 0;

            for (int i = 0; i < allocations.size(); i++) {
                BalanceEntry entry = allocations.get(i);
                // The share is worked out again whenever it has been reset: the rest of the amount
                // divided over the open quotas still counted, or the whole amount when one or none
                // remains.
                if ((entry.balance > 0.0 || i == allocations.size() - 1) && tentativeAmount == 0) {
                    if (validCount > 1) {
                        tentativeAmount = ApiClient.roundScale(roundScale, (amount - allocated) / validCount);
                    } else {
                        tentativeAmount = amount;
                    }
                }

                double validAmount = tentativeAmount;
                if (i == allocations.size() - 1) {
                    // The last entry takes whatever remains, rounded. It is not capped by its
                    // balance.
                    validAmount = ApiClient.roundScale(roundScale, amount - allocated);
                }

                // A non-last quota smaller than its share takes only its balance. The share is
                // reset and that quota is no longer counted, so the next entry splits the larger
                // rest.
                if (entry.balance < validAmount && i < allocations.size() - 1) {
                    tentativeAmount = 0;
                    validAmount = entry.balance;
                    validCount--;
                }

                if (validAmount > 0) {
                    entry.amount = validAmount;
                }

                allocated += validAmount;
                // Allocation stops once the amount is covered, and later entries keep amount 0.
                if (allocated >= amount) break;
            }
        }

        return allocations;
    }

    /**
     * Moves the line quantities of a sales document into the inventory table of its storage, with
     * factor choosing the direction. Confirmation passes -1 for invoices and orders and +1 for
     * refunds, and cancellation passes the opposite. onlyReserved forces the reserved column.
     */
    public static void updateInventory(int invoiceId, double factor, boolean onlyReserved) {
        Cursor cursor = ApiClient.database.rawQuery(
                "select a.type,a.org_storage_code,b.type,a.dest_storage_code,c.type from invoices a " +
                        "left join storages b on b.code=a.org_storage_code " +
                        "left join storages c on c.code=a.dest_storage_code " +
                        "where a._id=?",
                new String[]{String.valueOf(invoiceId)});

        int documentType;
        String storageCode;
        int storageType;

        if (cursor.moveToNext()) {
            documentType = cursor.getInt(0);
            // Refunds (6 and 31) use the destination storage. Every other type uses the origin
            // storage.
            if (documentType != 6 && documentType != 31) {
                storageCode = cursor.getString(1);
                storageType = cursor.getInt(2);
            } else {
                // Refunds move stock in the destination storage
                storageCode = cursor.getString(3);
                storageType = cursor.getInt(4);
            }
        } else {
            storageCode = "";
            documentType = 0;
            storageType = 0;
        }
        cursor.close();

        // Only types 1, 2 and 6 move inventory. A refund order (31) returns here.
        boolean affectsInventory = documentType == 1 || documentType == 2 || documentType == 6;
        if (!affectsInventory) return;

        boolean tracksStock = SoundPlayer.usesInventory(storageType);
        boolean consignment = (storageType == 4);

        // Storages whose type neither tracks stock nor equals 4 are left unchanged.
        if (!tracksStock && !consignment) return;

        String targetColumn;
        double multiplier;

        // Storage type 1, or onlyReserved, raises reserved when factor is -1. Type 2 lowers stock
        // when factor is -1. Type 4 behaves like type 1. Any other type returns.
        if (storageType == 1 || onlyReserved) {
            multiplier = -factor;
            targetColumn = "reserved";
        } else if (storageType == 2) {
            multiplier = factor;
            targetColumn = "stock";
        } else if (storageType == 4) {
            multiplier = -factor;
            targetColumn = "reserved";
        } else {
            return;
        }

        // The column name is joined into both statements, so each one touches either the stock
        // pair or the reserved pair.
        String updateQuery = "update inventory set " + targetColumn + "=?," + targetColumn + "_alt=? where storage_code=? and article_code=?";
        String selectQuery = "select " + targetColumn + "," + targetColumn + "_alt from inventory where storage_code=? and article_code=?";

        // Only lines with a non-zero inventory flag move stock, and quantity times factor gives
        // the amount in base units.
        Cursor detailCursor = ApiClient.database.rawQuery(
                "select article_code,quantity * factor,quantity_alt from invoice_details where invoice_id=? and inventory!=0",
                new String[]{String.valueOf(invoiceId)});

        while (detailCursor.moveToNext()) {
            String articleCode = detailCursor.getString(0);

            Cursor inventoryCursor = ApiClient.database.rawQuery(selectQuery, new String[]{storageCode, articleCode});
            double currentTotal = 0.0;
            double currentAlt = 0.0;
            boolean exists = false;

            if (inventoryCursor.moveToNext()) {
                currentTotal = inventoryCursor.getDouble(0);
                currentAlt = inventoryCursor.getDouble(1);
                exists = true;
            }
            inventoryCursor.close();

            double deltaTotal = detailCursor.getDouble(1);
            double deltaAlt = detailCursor.getDouble(2);

            // The main quantity is rounded to 4 decimals and the alternate to whole units. For
            // example, 10 + (2.5 * -1) gives 7.5000.
            double newTotal = ApiClient.roundScale(4, currentTotal + (deltaTotal * multiplier));
            double newAlt = ApiClient.roundScale(0, currentAlt + (deltaAlt * multiplier));

            // A missing inventory row is first created with zeros, so the update below always has
            // a row to change.
            if (!exists) {
                ApiClient.database.execSQL(
                        "insert into inventory (storage_code, article_code, stock, stock_alt, reserved, reserved_alt) values(?, ?, 0, 0, 0, 0)",
                        new Object[]{storageCode, articleCode});
            }

            ApiClient.database.execSQL(updateQuery, new Object[]{newTotal, newAlt, storageCode, articleCode});
        }
        detailCursor.close();

        boolean isInvoiceWithStorage = (documentType == 1 || documentType == 2) && !ApiClient.isEmpty(storageCode);
        // Lots move only on the -1 pass for invoices and orders with a storage. Each lot's
        // quantity is subtracted and its reservation cleared.
        if (factor == -1.0 && isInvoiceWithStorage) {
            String lotUpdateQuery = "update inventory_lots set quantity=quantity-?,quantity_alt=quantity_alt-?,quantity_reserved=0 where storage_code=? and article_code=? and lot=?";
            for (LotEntry lot : loadLots(invoiceId, 0)) {
                ApiClient.database.execSQL(lotUpdateQuery, new Object[]{lot.quantity, lot.quantityAlt, storageCode, lot.articleCode, lot.lot});
            }
        }
    }

    /**
     * One lot assigned to a line, built by loadLots from that line's lot parameters. Quantities
     * stay 0 when their parameter is absent.
     */
    public static final class LotEntry {
        public String expireDate;
        public double quantity;
        public double quantityAlt;
        public final String lot;
        public final String articleCode;

        public LotEntry(String lot, String articleCode) {
            this.lot = lot;
            this.articleCode = articleCode;
        }
    }

    /**
     * One receivable quota as seen by allocateBalanceDebits. balance is fixed at read time, and
     * amount is the share written by the allocation, starting at 0.
     */
    public static final class BalanceEntry {
        public final int id;
        public final String code;
        public final double balance;
        public double amount;

        public BalanceEntry(double balance, int id, String code) {
            this.id = id;
            this.code = code;
            this.balance = balance;
            this.amount = 0;
        }
    }

    /**
     * Gathers the lots of an invoice, or of one of its lines when invoiceDetailId is non-zero,
     * from parameter rows whose code starts with "lot".
     */
    public static ArrayList<LotEntry> loadLots(int invoiceId, int invoiceDetailId) {
        ArrayList<LotEntry> result = new ArrayList<>();
        String extra = "b.invoice_id=" + invoiceId;
        if (invoiceDetailId != 0) {
            extra = extra + " and b._id=" + invoiceDetailId;
        }
        // Rows are ordered by line, then negative parameter ids before positive ones, each by
        // absolute id. That order keeps a lot row ahead of the rows that belong to it.
        Cursor paramCursor = ApiClient.database.rawQuery("select a._id,a.code,a.value,b.article_code,a.invoice_detail_id from invoice_detail_params a inner join invoice_details b on b._id=a.invoice_detail_id where " + extra + " and a.code like ? order by b._id,a._id>0,abs(a._id)", new String[]{"lot%"});
        LotEntry current = null;
        while (paramCursor.moveToNext()) {
            paramCursor.getInt(0);
            String code = paramCursor.getString(1);
            String value = paramCursor.getString(2);
            // A "lot" row opens a new entry, and the following lot.* rows fill it in. Rows that
            // come before any "lot" row are ignored.
            if ("lot".equals(code)) {
                current = new LotEntry(value, paramCursor.getString(3));
                paramCursor.getInt(4);
                result.add(current);
            } else if ("lot.expireDate".equals(code) && current != null) {
                current.expireDate = value;
            } else if ("lot.quantity".equals(code) && current != null) {
                // A non-numeric quantity throws NumberFormatException, and a null one throws
                // NullPointerException, which ends the whole load.
                current.quantity = Double.parseDouble(value);
            }
            // The alternate quantity code is all lowercase "lot.quantityalt". It is checked in its
            // own if, outside the chain above.
            if ("lot.quantityalt".equals(code) && current != null) {
                current.quantityAlt = Double.parseDouble(value);
            }
        }
        paramCursor.close();
        return result;
    }

    /**
     * Maps a document type to its add-on model name. Every type not listed, orders (2) included,
     * falls back to OrderModel.
     */
    public static String getModelName(int documentType) {
        if (documentType == 31) {
            return "RefundOrderModel";
        }
        if (documentType == 6) {
            return "RefundModel";
        }
        if (documentType == 1) {
            return "InvoiceModel";
        }
        if (documentType == 3) {
            return "TransferModel";
        }
        return "OrderModel";
    }

    /**
     * Cancels a confirmed document of the current user by setting status 3 and reversing its
     * inventory and receivable effects in one transaction. Returns false when the document is not
     * found or an invoice already has a registered payment.
     */
    public static boolean cancelInvoice(HistoryActivity activity, boolean skipRegisteredPaymentCheck, int invoiceId) {
        String invoiceCode = "";
        int documentType = 0;
        int parentId = 0;
        double amount = 0;

        UserSession session = UserSession.getInstance(activity);

        // 1. Obtener tipo, código, documento padre y total del documento confirmado
        String query = "select a.type,a.code,a.parent_id,a.total from invoices a left join storages b on b.code=a.org_storage_code where a._id=? and a.user_code=? and a.confirm_date!=0";
        // Only confirmed documents owned by the session user match. Otherwise documentType stays 0
        // and the call returns false.
        Cursor cursor = ApiClient.database.rawQuery(query, new String[]{String.valueOf(invoiceId), session.userCode});

        if (cursor.moveToNext()) {
            documentType = cursor.getInt(0);
            invoiceCode = cursor.getString(1);
            parentId = cursor.getInt(2);
            amount = cursor.getDouble(3);
        }
        cursor.close();

        if (documentType == 0) {
            return false;
        }

        // 2. Validación si ya se registró el Cobro (Pago)
        if (!skipRegisteredPaymentCheck && documentType == 1) {
            // An invoice whose type 0 receivable already has a payment row cannot be cancelled
            // unless the caller skips this check.
            String paymentCheckQuery = "select a._id from balance_debit_payments a inner join balance_debit b on b.code=a.invoice_code where b.code=? and b.type=0 limit 1";
            if (DatabaseHelper.queryInt(paymentCheckQuery, new String[]{invoiceCode}) != 0) {
                UiUtils.showErrorDialog(activity, String.format(activity.getString(R.string.payment_already_registered_fmt), invoiceCode));
                return false;
            }
        }

        // 3. Marcar el documento como anulado (status = 3)
        ApiClient.database.beginTransaction();
        try {
            // The status change and the type-specific reversals commit together, or roll back
            // together if any statement throws. Types 3 and 17 only get the status change.
            ApiClient.database.execSQL("update invoices set status=? where _id=?", new Object[]{3, invoiceId});

            // 4. Logica Especifica por Tipo de Documento
            switch (documentType) {
                case 1: // Factura
                    // Eliminar registros en cuentas por cobrar asociados a la factura
                    ApiClient.database.execSQL("delete from balance_debit where code=? and type=0", new String[]{invoiceCode});
                    // Factor +1 undoes the -1 applied when the invoice was confirmed.
                    InvoiceOperations.updateInventory(invoiceId, 1.0, false);
                    break;

                case 2: // Pedido
                    // Factor +1 undoes the -1 applied when the order was confirmed.
                    InvoiceOperations.updateInventory(invoiceId, 1.0, false);
                    break;

                case 31: // Pedido de devolución
                    // Se busca el código del documento del cual deriva.
                    String alternateCode = DatabaseHelper.queryString("select code from invoices where _id=" + parentId, null);
                    // Nothing is restored when the parent id does not resolve to a code.
                    if (!ApiClient.isEmpty(alternateCode)) {
                        // Aumentar el saldo en la cuenta por cobrar original. The amount is given
                        // back once, from the last quota towards the first, each quota up to its
                        // own amount; the first quota takes what is left.
                        Cursor quotaCursor = ApiClient.database.rawQuery("select _id,amount-balance from balance_debit where type=0 and code=? order by quota desc", new String[]{alternateCode});
                        double left = amount;
                        while (left > 0 && quotaCursor.moveToNext()) {
                            // Non-last quotas get back at most what they have paid, amount minus
                            // balance, never below 0, and the last quota reached takes everything
                            // left. For example, 70 over paid amounts 30 and 50 gives 30, then 40.
                            double restored = quotaCursor.isLast() ? left : Math.min(left, Math.max(quotaCursor.getDouble(1), 0));
                            ApiClient.database.execSQL("update balance_debit set balance=balance+? where _id=?", new Object[]{restored, quotaCursor.getInt(0)});
                            left -= restored;
                        }
                        quotaCursor.close();
                    }
                    break;

                case 6: // Devolución
                    // Factor -1 undoes the +1 that confirmation applied to refunds.
                    InvoiceOperations.updateInventory(invoiceId, -1.0, false);

                    // Revertir el saldo en las cuentas por cobrar de las facturas originales.
                    String refundPaymentsQuery = "select invoice_id,amount from balance_debit_payments where payment_code=?";
                    Cursor paymentCursor = ApiClient.database.rawQuery(refundPaymentsQuery, new String[]{invoiceCode});
                    while (paymentCursor.moveToNext()) {
                        // Each payment row of this refund adds its amount back to the type 0 debit
                        // it reduced.
                        ApiClient.database.execSQL("update balance_debit set balance=balance+? where type=0 and _id=?", new Object[]{paymentCursor.getDouble(1), paymentCursor.getInt(0)});
                    }
                    paymentCursor.close();

                    // Eliminar pagos y retenciones asociados a la devolución
                    ApiClient.database.execSQL("delete from balance_debit_payments where payment_code=?", new String[]{invoiceCode});
                    // Retentions tied to the refund's code are removed together with its payments.
                    ApiClient.database.execSQL("delete from balance_debit_retentions where payment_code=?", new String[]{invoiceCode});

                    // Eliminar la cuenta por cobrar de la propia devolución
                    ApiClient.database.execSQL("delete from balance_debit where code=? and type=?", new Object[]{invoiceCode, 4});
                    // The refund's own type 4 credit is removed last.
                    break;

            }

            ApiClient.database.setTransactionSuccessful();
        } finally {
            ApiClient.database.endTransaction();
        }
        return true;
    }

    /**
     * Confirms a draft after validating lots, reasons, sale limits, credit limit and refund
     * totals. It then applies promos, updates stock, receivables and history, and stamps the
     * header, all in one transaction. Returns false after showing a dialog for any failed check or
     * exception. Passing total -1 makes it use the stored header total.
     */
    public static boolean confirmInvoice(final SherlockFragmentActivity activity, int invoiceId, ArrayList<PromoApplier> promoAppliers, double total) {
        Preferences settings = UserSession.getInstance(activity).getSettings();

        // This first read of the type only selects the lot setting. The header read below replaces
        // it.
        int type = DatabaseHelper.queryInt("select type from invoices where _id=" + invoiceId, null);

        // 1. Validar Lotes (si aplica)
        if (DatabaseHelper.queryInt("select count(*) from invoice_details where invoice_id=?", new String[]{String.valueOf(invoiceId)}) != 0) {
            // Lot checks are on by default for every type.
            if (settings.getBoolean("mobilvendor.allow_lots." + type, true)) {
                String errorMsg = null;
                // Only articles with lot_type 2 or 3 are checked.
                Cursor cLotItems = ApiClient.database.rawQuery("select a._id,a.quantity * a.factor,b.lot_type,a.article_code from invoice_details a inner join articles b on b.code=a.article_code where a.invoice_id=? and b.lot_type in (?, ?)", new String[]{String.valueOf(invoiceId), String.valueOf(2), String.valueOf(3)});
                int validLotsCount = 0;
                while (cLotItems.moveToNext()) {
                    int detailId = cLotItems.getInt(0);
                    double lineQuantity = cLotItems.getDouble(1);
                    int lotType = cLotItems.getInt(2);
                    String articleCode = cLotItems.getString(3);

                    Cursor lotParams = ApiClient.database.rawQuery("select value from invoice_detail_params where invoice_detail_id=? and code=?", new String[]{String.valueOf(detailId), "lot.quantity"});
                    double totalLotQuantity = 0.0d;
                    while (lotParams.moveToNext()) {
                        totalLotQuantity += lotParams.getDouble(0);
                        // The count keeps growing across lines, so once any earlier line has lot
                        // rows, every later lot-type-2 line must match as well.
                        validLotsCount++;
                    }
                    lotParams.close();

                    // Si hay lotes registrados o el artículo los exige, la cantidad de lotes debe coincidir con la de la línea
                    if ((validLotsCount > 0 || lotType == 3) && Math.abs(totalLotQuantity - lineQuantity) > 1.0E-4d) {
                        // Lot quantities must match the line within 0.0001. For example, lots 2 +
                        // 2 against a line of 5 fail with 4 against 5.
                        errorMsg = activity.getString(R.string.lot_quantity_error_fmt, articleCode, ApiClient.threeDecimalFormat.format(totalLotQuantity), ApiClient.threeDecimalFormat.format(lineQuantity));
                        break;
                    }
                }
                cLotItems.close();

                // Si hay error de lotes muestra un dialogo y no continua la confirmación
                if (!ApiClient.isEmpty(errorMsg)) {
                    ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, errorMsg).show();
                    return false;
                }
            }
        } else {
            // A document without lines cannot be confirmed.
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, activity.getString(R.string.no_details_defined)).show();
            return false;
        }

        // One timestamp is used for the header's confirm_date and the sri row.
        int confirmDate = ApiClient.toEpochSeconds(new Date());

        // 2. Obtener datos principales del encabezado de la factura
        Cursor inv = ApiClient.database.rawQuery("select a.*,c.min_sale,c.max_sale,c.concepts,c.objects,c.credit_limit,d.type as org_storage_type from invoices a left join customers b on b.code=a.customer_code left join customer_policies c on c.code=b.code and c.sales_department_code=a.sales_department_code left join storages d on d.code=a.org_storage_code where a._id=? and a._id<0", new String[]{String.valueOf(invoiceId)});
        // These defaults stay when no header matches, since only negative ids are selected.
        double quantity = 0.0d;
        double quantityAlt = 0.0d;
        double minSale = 0.0d;
        double maxSale = 0.0d;
        double creditLimit = 0.0d;
        double latitude = 0.0d;
        double longitude = 0.0d;
        String invoiceCode = null;
        String customerCode = null;
        String customerAddressCode = null;
        String sequenceCode = null;
        String salesDepartmentCode = null;
        String userCode = null;
        int createDate = 0;
        int objects = 0, concepts = 0, concept = 0, orgStorageType = 0, sequenceIncremented = 0, registerBadSequence = 0, parentId = 0, accountReceivableParentId = 0;
        boolean hasMinSale = false, hasMaxSale = false, hasCreditLimit = false;

        if (inv.moveToNext()) {
            type = inv.getInt(inv.getColumnIndex("type"));
            invoiceCode = inv.getString(inv.getColumnIndex("code"));
            customerCode = inv.getString(inv.getColumnIndex("customer_code"));
            customerAddressCode = inv.getString(inv.getColumnIndex("customer_address_code"));
            sequenceCode = inv.getString(inv.getColumnIndex("sequence_code"));
            salesDepartmentCode = inv.getString(inv.getColumnIndex("sales_department_code"));
            concept = inv.getInt(inv.getColumnIndex("concept"));
            concepts = inv.getInt(inv.getColumnIndex("concepts"));
            objects = inv.getInt(inv.getColumnIndex("objects"));

            // -1 means the caller passed no total and the stored header total is used.
            if (total == -1.0d) {
                total = inv.getDouble(inv.getColumnIndex("total"));
            }

            quantity = inv.getDouble(inv.getColumnIndex("quantity"));
            quantityAlt = inv.getDouble(inv.getColumnIndex("quantity_alt"));
            inv.getDouble(inv.getColumnIndex("kg"));
            minSale = inv.getDouble(inv.getColumnIndex("min_sale"));
            maxSale = inv.getDouble(inv.getColumnIndex("max_sale"));
            creditLimit = inv.getDouble(inv.getColumnIndex("credit_limit"));

            // A null policy column means no limit, so each check below is skipped when its flag is
            // false.
            hasMinSale = !inv.isNull(inv.getColumnIndex("min_sale"));
            hasMaxSale = !inv.isNull(inv.getColumnIndex("max_sale"));
            hasCreditLimit = !inv.isNull(inv.getColumnIndex("credit_limit"));

            orgStorageType = inv.getInt(inv.getColumnIndex("org_storage_type"));
            // Any value other than 1 is normalized to 0.
            sequenceIncremented = inv.getInt(inv.getColumnIndex("sequence_incremented")) == 1 ? 1 : 0;
            registerBadSequence = inv.getInt(inv.getColumnIndex("register_bad_sequence")) == 1 ? 1 : 0;
            parentId = inv.getInt(inv.getColumnIndex("parent_id"));
            accountReceivableParentId = inv.getInt(inv.getColumnIndex("account_receivable_parent_id"));

            latitude = inv.getDouble(inv.getColumnIndex("lat"));
            longitude = inv.getDouble(inv.getColumnIndex("lon"));
            userCode = inv.getString(inv.getColumnIndex("user_code"));
            createDate = inv.getInt(inv.getColumnIndex("create_date"));
        }
        inv.close();

        // 3. Validación de Motivos (Reasons) para devoluciones (6 o 31)
        UserSession session = UserSession.getInstance(activity);

        if ((type == 6 || type == 31)) {
            // Every line of a refund or refund order needs a non-empty reason.
            int invalidDetailsCount = DatabaseHelper.queryInt("select count(*) from invoice_details where invoice_id=? and coalesce(reason,'')=''", new String[]{String.valueOf(invoiceId)});
            if (invalidDetailsCount > 0) {
                UiUtils.showErrorDialog(activity, activity.getString(R.string.reasons_should_be_hint));
                return false;
            }
        }

        // 4. Validación de Límites de Venta por Secuencia (Document Limits)
        double minSaleSequence = session.getSettings().getDouble("invoice." + sequenceCode + ".min_sale", 0.0d);
        // Limits per sequence come from settings keyed by the sequence code. A value of 0 disables
        // a limit.
        double maxSaleSequence = session.getSettings().getDouble("invoice." + sequenceCode + ".max_sale", 0.0d);
        String validationError = null;

        // The minimum is not enforced when VALIDATE_MIN_SALE is "1". For example, minimum 50 and
        // total 30 report a shortfall of 20.
        if (minSaleSequence > 0.0d && total < minSaleSequence && !"1".equals(session.getSettings().getString("VALIDATE_MIN_SALE", ""))) {
            // Error de venta mínima por secuencia
            String errorMsg = activity.getString(R.string.min_sale_violation_fmt);
            String sequenceLabel = activity.getString(R.string.sequence);
            validationError = String.format(errorMsg, sequenceLabel, sequenceCode, ApiClient.currencyFormat.format(minSaleSequence), ApiClient.currencyFormat.format(minSaleSequence - total));
        } else if (maxSaleSequence > 0.0d && total > maxSaleSequence) {
            // Error de venta máxima por secuencia
            String errorMsg = activity.getString(R.string.max_sale_violation_fmt);
            String sequenceLabel = activity.getString(R.string.sequence);
            validationError = String.format(errorMsg, sequenceLabel, sequenceCode, ApiClient.currencyFormat.format(maxSaleSequence), ApiClient.currencyFormat.format(total - maxSaleSequence));
        }

        if (validationError != null) {
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, validationError).show();
            return false;
        }

        // 5. Validación de Políticas de Cliente (Customer Policies)
        if (SoundPlayer.isCustomerPolicyType(type) && (type == objects || objects == 0) && (concept == concepts || concepts == 0)) {

            // Users with the NoCustomerPolicy right skip the customer's minimum and maximum.
            if (!session.hasRight("NoCustomerPolicy")) {

                // For example, a minimum of 100 with total 80 reports the customer's minimum and a
                // shortfall of 20.
                if (hasMinSale && total < minSale) {
                    // Error de venta mínima por cliente
                    String errorMsg = activity.getString(R.string.min_sale_violation_fmt);
                    String customerLabel = activity.getString(R.string.customer);
                    validationError = String.format(errorMsg, customerLabel, customerCode, ApiClient.currencyFormat.format(minSale), ApiClient.currencyFormat.format(minSale - total));
                } else if (hasMaxSale && total > maxSale) {
                    // Error de venta máxima por cliente
                    String errorMsg = activity.getString(R.string.max_sale_violation_fmt);
                    String customerLabel = activity.getString(R.string.customer);
                    validationError = String.format(errorMsg, customerLabel, customerCode, ApiClient.currencyFormat.format(maxSale), ApiClient.currencyFormat.format(total - maxSale));
                }

                if (validationError != null) {
                    UiUtils.showErrorDialog(activity, validationError);
                    return false;
                }
            }
        }

        // Con la política global activa, las políticas aplican a todos los tipos y conceptos
        if (UserSession.getInstance(activity).isConfitecaContext() && session.getSettings().getBoolean("confiteca.customers.policy.all", true)) {
            // Zeroing both makes the credit check below match any type and concept. The sale-limit
            // check above has already run with the stored values.
            objects = 0;
            concepts = 0;
        }

        // 6. Validación de Límite de Crédito (Credit Limit)
        if (SoundPlayer.isCustomerPolicyType(type) && (type == objects || objects == 0) && (concept == concepts || concepts == 0)
                && (!session.hasRight("NoCustomerPolicy") || UserSession.getInstance(activity).isConfitecaContext()) && hasCreditLimit) {
            // For example, limit 1000, balance 800, total 150 and today's orders 100 give 1050 >
            // 1000. The error shows 200 available and 50 over.
            double balance = CustomerUtil.getBalance(null, customerCode, salesDepartmentCode, null);
            double currentBalance;

            // Una factura sólo suma su total si el concepto es 2 o si así está configurado
            if (concept != 2 && type == 1 && !settings.getBoolean("mobilvendor.confirm_invoice.increment_balance", false)) {
                // An invoice whose concept is not 2 adds nothing unless increment_balance is set.
                // Every other case adds this document's total.
                currentBalance = balance;
            } else {
                currentBalance = balance + total;
            }

            int dateNow = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));

            // Sumar los pedidos del día de este usuario para el mismo cliente
            String queryBal = "select sum(total) from invoices where create_date>=? and create_date<? and type=2 and status!=3 and user_code=? and customer_code=? and sales_department_code=? and _id!=?";
            // Today's open orders (type 2) by the same user for this customer and department are
            // added, and this document is left out by its id.
            double pendingBalance = currentBalance + DatabaseHelper.queryDouble(queryBal, new String[]{
                    String.valueOf(dateNow),
                    String.valueOf(dateNow + 86400),
                    session.userCode,
                    customerCode,
                    salesDepartmentCode,
                    String.valueOf(invoiceId)
            });

            if (pendingBalance > creditLimit) {
                String errorMsg = activity.getString(R.string.customer_has_credit_limit_fmt);
                validationError = String.format(errorMsg, customerCode,
                        ApiClient.groupedFormat.format(creditLimit),
                        ApiClient.groupedFormat.format(creditLimit - balance),
                        ApiClient.groupedFormat.format(pendingBalance - creditLimit));
                UiUtils.showErrorDialog(activity, validationError);
                return false;
            }
        }

        // 7. Validación del total de la devolución contra la factura o la cuenta por cobrar
        if (parentId != 0 && (type == 6 || type == 31)) {
            // The parent total check is on by default.
            if (session.getSettings().getBoolean("mobilvendor.check_credit_note_total", true)) {
                String queryInvoice = "select total,_id from invoices where _id=?";
                Tally pair = DatabaseHelper.queryDoubleIntPair(queryInvoice, new String[]{String.valueOf(parentId)});

                try {
                    // A margin that fails to parse skips the check, since the catch swallows the
                    // exception.
                    double margin = Double.parseDouble(session.getSettings().getString("INVOICE.TOTAL.CREDIT_NOTES.MARGIN", "0"));

                    // La devolución no puede ser mayor al total de la factura padre
                    if (pair.count != 0 && pair.total + margin < total) {
                        UiUtils.showErrorDialog(activity, activity.getString(R.string.total_of_credit_note_more_than_total_of_invoice_fmt,
                                ApiClient.groupedFormat.format(total), ApiClient.groupedFormat.format(pair.total)));
                        return false;
                    }
                } catch (Exception ignored) {
                    // Si hay error al parsear, se omite esta validación
                }
            }
        } else if (accountReceivableParentId != 0) {
            // Caso: devolución sobre una cuenta por cobrar
            Tally pair = DatabaseHelper.queryDoubleIntPair("select balance,_id from balance_debit where _id=?", new String[]{String.valueOf(accountReceivableParentId)});

            // This branch runs when there is no parent id or the type is not a refund, and it
            // compares against the receivable's balance.
            try {
                double margin = Double.parseDouble(session.getSettings().getString("INVOICE.TOTAL.CREDIT_NOTES.MARGIN", "0"));

                // La devolución no puede ser mayor al saldo pendiente de la cuenta por cobrar
                if (pair.count != 0 && pair.total + margin < total) {
                    UiUtils.showErrorDialog(activity, activity.getString(R.string.total_of_credit_note_more_than_balance_of_account_receivable_fmt,
                            ApiClient.groupedFormat.format(total), ApiClient.groupedFormat.format(pair.total)));
                    return false;

                    // La cuenta por cobrar referenciada no existe.
                } else if (pair.count == 0) {
                    // A receivable id that matches no row blocks confirmation.
                    UiUtils.showErrorDialog(activity, activity.getString(R.string.not_found,
                            activity.getString(R.string.account_receivable), String.valueOf(accountReceivableParentId)));
                    return false;
                }
            } catch (Exception ignored) {
                // Si hay error al parsear, se omite esta validación
            }
        }

        // 8. Transacción de Confirmación
        ApiClient.database.beginTransaction();
        try {
            // Order types get a "Sale.Order" parameter computed from the weights in
            // articles_in_customers. Promo lines are left out of the scan.
            if (SoundPlayer.isOrderType(type)) {
                Cursor itemsCursor = ApiClient.database.rawQuery(
                        "select b.weight from invoice_details a " +
                                " left join articles_in_customers b on b.article_code=a.article_code and b.customer_code=? and b.type in (0,1)" +
                                " where a.invoice_id=? and coalesce(a.promo_code,?)=? order by a._id desc",
                        new String[]{customerCode, String.valueOf(invoiceId), "", ""});

                // "Sale.Order" is 0 when a line with weight follows (in id order) a line without it
                boolean hasNoWeightItem = false;
                boolean allItemsHaveWeight = true;
                // The scan runs from the highest id down. The flag turns 0 when a weighted line
                // has a lower id than an unweighted one: ids 1 weighted and 2 unweighted give 0,
                // while ids 1 unweighted and 2 weighted give 1.
                while (itemsCursor.moveToNext()) {
                    if (itemsCursor.isNull(0)) {
                        hasNoWeightItem = true;
                    } else if (hasNoWeightItem) {
                        allItemsHaveWeight = false;
                        break;
                    }
                }

                String saleOrderValue = allItemsHaveWeight ? "1" : "0";
                itemsCursor.close();
                // The old value is deleted first so only one Sale.Order row remains.
                ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[]{invoiceId, "Sale.Order"});
                ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{invoiceId, "Sale.Order", saleOrderValue});
            }

            // Promociones o Acciones adicionales
            if (promoAppliers != null) {
                // The appliers run in list order against one shared editor. Totals are then
                // rebuilt, and the stored total replaces the argument for the history and balance
                // steps below.
                InvoiceLineDialogs dialogs = new InvoiceLineDialogs(activity, invoiceId);
                for (PromoApplier applier : promoAppliers) {
                    applier.apply(dialogs);
                }
                updateInvoiceTotals(activity, invoiceId, dialogs);
                total = DatabaseHelper.queryDouble("select total from invoices where _id=?", new String[]{String.valueOf(invoiceId)});
            }

            // When a vehicle must be chosen for this type, the gross weight of the lines cannot
            // exceed the vehicle's max_weight.
            if (settings.getBoolean("CHOOSE_VEHICLE_" + type, false)) {
                String vehicleCode = DatabaseHelper.queryString("select value from invoice_params where invoice_id=? and code=?", new String[]{String.valueOf(invoiceId), "VEHICLE"});
                if (!ApiClient.isEmpty(vehicleCode)) {
                    OptionItem vehicleParam = DatabaseHelper.queryNamedValue("select code,description,max_weight as value from vehicles where code=?", new String[]{vehicleCode});
                    double totalWeight = DatabaseHelper.queryDouble("select sum(a.quantity * b.brut_weight) from invoice_details a inner join articles b on b.code=a.article_code where a.invoice_id=" + invoiceId, null);
                    if (totalWeight > vehicleParam.value) {
                        // Throwing here lands in the catch below, which shows the message and
                        // rolls back everything, promo lines included.
                        throw new Exception(activity.getString(R.string.vehicle_weight_exceeded_fmt, vehicleParam.label, String.valueOf(vehicleParam.value), String.valueOf(totalWeight)));
                    }
                }
            }

            // Actualización del estado en la guía de despacho (waybills)
            if (parentId != 0 && type == 1) {
                String waybillQuery = "select _id from invoices_in_waybills where invoice_id=? order by dispatch_date desc limit 1";
                // An invoice made from a parent marks the parent's most recently dispatched
                // waybill entry with status 4, the invoice's coordinates and the current time.
                int deliveryId = DatabaseHelper.queryInt(waybillQuery, new String[]{String.valueOf(parentId)});
                if (deliveryId != 0) {
                    String waybillUpdate = "update invoices_in_waybills set status=?,lat=?,lon=?,dispatch_date=?,update_date=? where _id=?";
                    int currentTimeEpoch = ApiClient.toEpochSeconds(new Date());
                    ApiClient.database.execSQL(waybillUpdate, new Object[]{4, Double.valueOf(latitude), Double.valueOf(longitude), Integer.valueOf(currentTimeEpoch), Integer.valueOf(currentTimeEpoch), deliveryId});
                }
            }

            // Actualización de KG y registro de confirmación/status
            double totalWeightKg = DatabaseHelper.queryDouble("select sum(kg) from invoice_details where invoice_id=?", new String[]{String.valueOf(invoiceId)});
            // The status comes from getConfirmStatus. sequence_incremented is set here so that a
            // later confirmation does not advance the sequence again.
            ApiClient.database.execSQL("update invoices set confirm_date=?,status=?,edit_later=0,sequence_incremented=1,kg=? where _id=?", new Object[]{Integer.valueOf(confirmDate), Integer.valueOf(getConfirmStatus(type, orgStorageType)), Double.valueOf(totalWeightKg), Integer.valueOf(invoiceId)});

            // Incremento de la secuencia del documento
            if (sequenceIncremented == 0) {
                // The sequence advances only when this header had not already done so.
                DocumentSequence.incrementSequence(activity, type, sequenceCode);
            }

            // The history call returns the route visit id. It stays 0 for types not handled below.
            int visitId = 0; // Registro en route_detail_visits
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type != 6) {
                            if (type != 17) {
                                if (type == 31) {
                                    visitId = SoundPlayer.addHistory(activity, "refund_order", invoiceCode, "", "", total, customerCode, customerAddressCode);
                                    // A refund order settles the receivable it refers to, found by
                                    // id or by the parent's code, for the confirmed total.
                                    settleBalanceDebits(total, accountReceivableParentId, activity, parentId != 0 ? DatabaseHelper.queryString("select code from invoices where _id=" + parentId, null) : null);
                                }
                            } else {
                                visitId = SoundPlayer.addHistory(activity, "quote", invoiceCode, "", "", total, customerCode, customerAddressCode);
                            }
                        } else {
                            // Refunds put stock back with factor +1. Their credit is registered
                            // only for users with the CreatePayment right.
                            updateInventory(invoiceId, 1.0d, false);
                            if (UserSession.getInstance(activity).hasRight("CreatePayment")) {
                                registerBalance(activity, invoiceId);
                            }
                            visitId = SoundPlayer.addHistory(activity, "refund", invoiceCode, "", "", total, customerCode, customerAddressCode);
                        }
                    } else {
                        visitId = SoundPlayer.addHistory(activity, "transfer", invoiceCode, "", "", total, customerCode, customerAddressCode);
                    }
                } else {
                    updateInventory(invoiceId, -1.0d, false);
                    visitId = SoundPlayer.addHistory(activity, "order", invoiceCode, "", "", total, customerCode, customerAddressCode);
                }
            } else {
                updateInventory(invoiceId, -1.0d, false);
                // An invoice flagged register_bad_sequence still moves stock, but gets no
                // receivable and no history entry.
                if (registerBadSequence == 0) {
                    registerBalance(activity, invoiceId);
                    visitId = SoundPlayer.addHistory(activity, "invoice", invoiceCode, "", "", total, customerCode, customerAddressCode);
                }
            }

            // The visit row records the document's quantities and the summed line weight.
            if (visitId != 0) {
                ApiClient.database.execSQL(
                        "update route_detail_visits set invoices_quantity=?,invoices_quantity_alt=?,invoices_kg=? where _id=?",
                        new Object[]{quantity, quantityAlt, totalWeightKg, visitId}
                );
            }

            // SRI Specifics (Ecuador)
            if (type == 1 && "EC".equals(settings.getString("COUNTRY_CODE", "EC"))) {
                // The sri steps apply only to invoices when the country setting is EC, its
                // default, and when the user's sequence lookup returns type 1.
                int sequenceType = DatabaseHelper.queryInt("select b.type from users a inner join sequences b on b.code=a.sequence_code and b.object=? where a.code=?", new String[]{sequenceCode, userCode});

                if (sequenceType == 1) {
                    // Environment 0, the default, turns the access code off.
                    int environment = settings.getInt(0, "sri.env");
                    if (environment != 0) {
                        // Se construye el código de acceso SRI
                        String authCode = SoundPlayer.buildAccessCode(createDate, environment, invoiceCode, userCode);

                        // Guardar código de acceso en los parámetros de la factura
                        ApiClient.database.execSQL("delete from invoice_params where invoice_id=? and code=?", new Object[]{invoiceId, "App.AccessCode"});
                        // Any earlier access code for this invoice is deleted first so a single
                        // row remains.
                        ApiClient.database.execSQL("insert into invoice_params (invoice_id, code, value) values(?, ?, ?)", new Object[]{invoiceId, "App.AccessCode", authCode});

                        // Registrar en la tabla sri
                        ApiClient.database.execSQL("delete from sri where type=? and object_id=?", new Object[]{type, invoiceId});
                        String authInsert = "insert into sri (date, type, object_id, status, environment, object_code, access_code, auth_code, auth_date) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        // The row is written with status 0 and auth_date 0, and the access code
                        // fills both access_code and auth_code.
                        ApiClient.database.execSQL(authInsert, new Object[]{
                                confirmDate, type, invoiceId, 0, environment, invoiceCode, authCode, authCode, 0
                        });
                    }
                }
            }

            ApiClient.database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure inside the transaction shows its message and returns false. Since
            // setTransactionSuccessful was not reached, every write rolls back.
            UiUtils.showErrorDialog(activity, e.getMessage());
            return false;
        } finally {
            ApiClient.database.endTransaction();
        }

        return true;
    }

    /**
     * Removes an unconfirmed document and everything attached to it in one transaction. A
     * confirmed one is refused with a dialog.
     */
    public static boolean deleteInvoice(SherlockFragmentActivity act, int invoiceId) {
        if (DatabaseHelper.queryInt("select confirm_date from invoices where _id=?", new String[]{String.valueOf(invoiceId)}) != 0) {
            ApiClient.buildErrorDialog(act, android.R.drawable.ic_dialog_alert, act.getString(R.string.document_cannot_be_removed)).show();
            return false;
        }
        // The order matters. Lots are released while the lines and their parameters still exist,
        // because releaseReservedLots reads both, and line parameters are deleted before the lines
        // because their subquery selects line ids.
        ApiClient.database.beginTransaction();
        try {
            // 1. Release the lots this invoice's lines reserved
            releaseReservedLots(invoiceId);

            // 2. Eliminar parámetros asociados a los detalles de la factura
            String detailParamsDeleteQuery = "delete from invoice_detail_params where invoice_detail_id in (select _id from invoice_details where invoice_id=?)";
            ApiClient.database.execSQL(detailParamsDeleteQuery, new Object[]{invoiceId});

            // 3. Eliminar detalles de la factura
            String detailsDeleteQuery = "delete from invoice_details where invoice_id=?";
            ApiClient.database.execSQL(detailsDeleteQuery, new Object[]{invoiceId});

            // 4. Eliminar motivos de los artículos
            String reasonsDeleteQuery = "delete from invoice_article_reasons where invoice_id=?";
            ApiClient.database.execSQL(reasonsDeleteQuery, new Object[]{invoiceId});

            // 5. Eliminar parámetros de la factura
            String paramsDeleteQuery = "delete from invoice_params where invoice_id=?";
            ApiClient.database.execSQL(paramsDeleteQuery, new Object[]{invoiceId});

            // 6. Eliminar el encabezado de la factura
            String invoiceDeleteQuery = "delete from invoices where _id=?";
            ApiClient.database.execSQL(invoiceDeleteQuery, new Object[]{invoiceId});

            // 7. Confirmar la transacción
            ApiClient.database.setTransactionSuccessful();
        } finally {
            ApiClient.database.endTransaction();
        }
        return true;
    }

    /**
     * Builds a getInventory request object with the origin storage and one entry per article. Each
     * entry holds the summed quantity * factor, and article types 5 and 8 are left out.
     */
    public static JSONObject buildInventoryJson(int invoiceId) throws JSONException {
        JSONObject json = new JSONObject().put("action", "getInventory");
        String storageCode = DatabaseHelper.queryString("select org_storage_code from invoices where _id=?", new String[]{String.valueOf(invoiceId)});
        json.put("storage_code", storageCode);

        JSONArray articlesArray = new JSONArray();
        Cursor c = ApiClient.database.rawQuery(
                "select a.article_code,sum(a.quantity * a.factor) from invoice_details a inner join articles b on b.code=a.article_code where a.invoice_id=? and b.type not in (5,8) group by a.article_code",
                new String[]{String.valueOf(invoiceId)});

        while (c.moveToNext()) {
            // Lines of the same article are grouped. For example, 2 x 6 and 1 x 1 give a quantity
            // of 13.
            JSONObject articleJson = new JSONObject().put("code", c.getString(0)).put("quantity", c.getDouble(1));
            articlesArray.put(articleJson);
        }
        c.close();

        json.put("articles", articlesArray);
        return json;
    }

    /**
     * Maps a document type, and for invoices the storage type, to the status stored on
     * confirmation. The labels come from getStatusLabel: an invoice in storage type 2 becomes 10
     * (completed), otherwise 2 (confirmed).
     */
    public static int getConfirmStatus(int documentType, int storageType) {
        int status = 0;
        switch (documentType) {
            case 1: // Factura
                status = storageType == 2 ? 10 : 2;
                break;
            case 2: // Pedido
            case 3: // Transferencia
            case 17: // Cotizacion
                status = 1;
                break;
            case 6: // Devolución/Refund
                status = 2;
                break;
            case 31: // Pedido de devolución
                status = 1;
                break;
            default:
                status = 0;
                break;
        }
        return status;
    }

    /**
     * Statuses without a label return a literal "?" rather than a resource string.
     */
    public static String getStatusLabel(Context context, int status) {
        int resId = R.string.draft;
        switch (status) {
            case 0:
                resId = R.string.draft;
                break;
            case 1:
                resId = R.string.registered;
                break;
            case 2:
                resId = R.string.confirmed;
                break;
            case 3:
                resId = R.string.canceled;
                break;
            case 4:
                resId = R.string.shipping;
                break;
            case 5:
                resId = R.string.terminated;
                break;
            case 10:
                resId = R.string.completed;
                break;
            default:
                return "?";
        }
        return context.getString(resId);
    }

    /**
     * The base promo action applied during confirmation. apply does nothing here, and subclasses
     * override it. The two record methods update the usage of the promo and of the customer.
     */
    public static class PromoApplier {
        public final Context context;
        public final PromoAction promo;
        public String promoIds;

        public PromoApplier(Context context, PromoAction promo, String promoIds) {
            this.context = context;
            this.promo = promo;
            this.promoIds = promoIds;
            Cursor cursor = ApiClient.database.rawQuery("select * from promo_actions where code=? and promo_code=?", new String[]{promo.code, promo.promo.code});
            if (cursor.moveToNext()) {
                if (!cursor.isNull(cursor.getColumnIndex("inventory"))) {
                    cursor.getDouble(cursor.getColumnIndex("inventory"));
                }
                if (!cursor.isNull(cursor.getColumnIndex("inventory_per_customer"))) {
                    cursor.getDouble(cursor.getColumnIndex("inventory_per_customer"));
                }
                if (!cursor.isNull(cursor.getColumnIndex("inventory_amount"))) {
                    cursor.getDouble(cursor.getColumnIndex("inventory_amount"));
                }
                if (!cursor.isNull(cursor.getColumnIndex("inventory_amount_per_customer"))) {
                    cursor.getDouble(cursor.getColumnIndex("inventory_amount_per_customer"));
                }
            }
            cursor.close();
        }

        /**
         * The base apply adds no lines, so NoOpPromoApplier and direct instances leave the invoice
         * as it is.
         */
        public void apply(InvoiceLineDialogs invoiceDialogs) throws Exception {
        }

        /**
         * Adds quantity and amount to the action's used counters with a read and then a write. A
         * missing action row reads as zero, and the update then changes no row.
         */
        public final void recordUsage(double quantity, double amount) {
            Cursor cursor = ApiClient.database.rawQuery(
                    "select inventory_used,inventory_amount_used from promo_actions where code=? and promo_code=?",
                    new String[]{promo.code, promo.promo.code});
            double usedQty = 0;
            double usedAmount = 0;
            if (cursor.moveToNext()) {
                usedQty = cursor.getDouble(0);
                usedAmount = cursor.getDouble(1);
            }
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("inventory_used", usedQty + quantity);
            values.put("inventory_amount_used", usedAmount + amount);
            ApiClient.database.update("promo_actions", values, "code=? and promo_code=?", new String[]{promo.code, promo.promo.code});
            // Deactivate the promo once no action has inventory left
            if (ApiClient.isEmpty(DatabaseHelper.queryString(
                    "select code from promo_actions where promo_code=? and (inventory is null or inventory>coalesce(inventory_used,0)) and (inventory_amount is null or inventory_amount>coalesce(inventory_amount_used,0))",
                    new String[]{promo.promo.code}))) {
                // The promo is deactivated once none of its actions has quantity or amount left. A
                // null inventory counts as unlimited. For example, an action with inventory 10 and
                // 10 used has nothing left.
                ApiClient.database.execSQL("update promos set status=0 where code=?", new String[]{promo.promo.code});
            }
        }

        /**
         * Adds this use to the customer's per-action totals, inserting the row on first use and
         * accumulating afterwards.
         */
        public final void recordCustomerUsage(double quantity, double amount, int date, String customerCode) {
            boolean exists = false;
            Cursor cursor = ApiClient.database.rawQuery(
                    "select quantity,amount from promo_actions_in_customers where promo_code=? and promo_action_code=? and customer_code=?",
                    new String[]{promo.promo.code, promo.code, customerCode});
            if (cursor.moveToNext()) {
                cursor.getDouble(0);
                cursor.getDouble(1);
                exists = true;
            }
            cursor.close();
            ContentValues values = new ContentValues();
            if (exists) {
                ApiClient.database.execSQL(
                        "update promo_actions_in_customers set quantity=quantity+?,amount=amount+?,last_date=? where promo_code=? and promo_action_code=? and customer_code=?",
                        new Object[]{quantity, amount, date, promo.promo.code, promo.code, customerCode});
            } else {
                values.put("promo_code", promo.promo.code);
                values.put("promo_action_code", promo.code);
                values.put("customer_code", customerCode);
                values.put("quantity", quantity);
                values.put("amount", amount);
                values.put("last_date", date);
                ApiClient.database.insertOrThrow("promo_actions_in_customers", null, values);
            }
            // A promo with a gift condition also lowers the customer's condition counters by its
            // gift quantity and amount, never below zero.
            if (!ApiClient.isEmpty(promo.promo.giftCode)) {
                ApiClient.database.execSQL(
                        "update promo_conditions_in_customers set quantity=MAX(quantity-?,0),amount=MAX(amount-?,0) where promo_code=? and promo_condition_code=? and customer_code=?",
                        new Object[]{promo.promo.giftQuantity, promo.promo.giftAmount, promo.promo.code,
                                promo.promo.giftCode, customerCode});
            }
        }
    }

    /**
     * Applies a discount promo to an existing line. With a quantity limit it splits the line, so
     * that only the limited part carries the discount.
     */
    public static final class DiscountPromoApplier extends PromoApplier {
        public final int invoiceDetailId;
        public final double discountAmount;
        public final double limitQuantity;
        public final double limitQuantityAlt;

        public DiscountPromoApplier(Context context, PromoAction promo, String promoIds, int invoiceDetailId, double discountAmount, double limitQuantity, double limitQuantityAlt) {
            super(context, promo, promoIds);
            this.invoiceDetailId = invoiceDetailId;
            this.discountAmount = discountAmount;
            this.limitQuantity = limitQuantity;
            this.limitQuantityAlt = limitQuantityAlt;
        }

        @Override
        public final void apply(InvoiceLineDialogs invoiceDialogs) throws Exception {
            double baseQuantity = -1;
            double price = -1;
            Cursor cursor = ApiClient.database.rawQuery("select * from invoice_details where _id=?", new String[]{String.valueOf(invoiceDetailId)});
            try {
                if (cursor.moveToNext()) {
                    LineBuilder line = new LineBuilder(invoiceDialogs, cursor);
                    // The quantity and price are captured before any split, so usage is recorded
                    // for the full original line.
                    baseQuantity = line.getDouble("quantity", 0.0);
                    price = line.getDouble("price", 0.0);
                    double discountApplied = CustomerUtil.combineDiscounts(context, discountAmount, line.getDouble("discount3_p", 0.0));
                    // With a quantity limit, the line is split and the discount goes to the new part
                    if (limitQuantity > 0.0) {
                        // For example, a line of 10 with limit 4 is saved as 6 without the
                        // discount. A copy of it then becomes the new line of 4 that gets the
                        // discount.
                        line.putDouble("quantity", line.getDouble("quantity", 0.0) - limitQuantity);
                        line.putDouble("quantity_alt", line.getDouble("quantity_alt", 0.0) - limitQuantityAlt);
                        if (line.recalculate() != null) {
                            line.save();
                        }
                        // The copy starts from the reduced line's values before its quantities are
                        // set to the limit.
                        line = new LineBuilder(invoiceDialogs, line);
                        line.putDouble("quantity", limitQuantity);
                        line.putDouble("quantity_alt", limitQuantityAlt);
                    }
                    ArrayList<OptionItem> params = line.paramList;
                    // The promo percentage is combined with the line's existing discount3_p rather
                    // than replacing it.
                    line.putDouble("discount3_p", discountApplied);
                    line.putString("promo_code", promo.promo.code);
                    line.putString("promo_action_code", promo.code);
                    line.putString("promo_ids", promoIds);
                    if (ApiClient.isEmpty(line.getString("comment", ""))) {
                        line.putString("comment", promo.promo.code + "/" + promo.code);
                    }
                    params.add(new OptionItem("promo_code", promo.promo.code));
                    params.add(new OptionItem("promo_action_code", promo.code));
                    params.add(new OptionItem("promo_discount", String.valueOf(discountAmount)));
                    params.add(new OptionItem("promo_ids", promoIds));
                    if (!ApiClient.isEmpty(promo.promo.giftCode)) {
                        params.add(new OptionItem("acc_condition_code", promo.promo.giftCode));
                        params.add(new OptionItem("acc_condition_quantity", String.valueOf(promo.promo.giftQuantity)));
                        params.add(new OptionItem("acc_condition_amount", String.valueOf(promo.promo.giftAmount)));
                    }
                    if (line.recalculate() != null) {
                        if (limitQuantity > 0.0) {
                            // After a split, promo_ids points to the id the line reports after
                            // recalculate, both in the column and in the parameter list.
                            promoIds = String.valueOf(line.getInt("_id"));
                            line.putString("promo_ids", promoIds);
                            int index = OptionItem.indexOfCode("promo_ids", params);
                            if (index != -1) {
                                params.get(index).label = promoIds;
                            }
                        }
                        line.save();
                    }
                }
            } finally {
                cursor.close();
            }
            // Quotes (type 17) and lines that were not found record no usage.
            if (invoiceDialogs.documentType != 17 && baseQuantity != -1 && price != -1) {
                double amount = baseQuantity * price;
                recordCustomerUsage(baseQuantity, amount, invoiceDialogs.createDate, invoiceDialogs.customerCode);
                recordUsage(baseQuantity, amount);
            }
        }
    }

    /**
     * Adds a new gift line for a promo action, carrying the given discount, its promo markers and
     * optional lots.
     */
    public static final class GiftPromoApplier extends PromoApplier {
        public final String articleCode;
        public final String label;
        public final String unitCode;
        public final double quantity;
        public final double discountPercent;
        public final List<OptionItem> lots;

        public GiftPromoApplier(Context context, PromoAction promo, String promoIds, String articleCode, String label, String unitCode, double quantity, double discountPercent, ArrayList<OptionItem> lots) {
            super(context, promo, promoIds);
            this.articleCode = articleCode;
            this.label = label;
            this.unitCode = unitCode;
            this.quantity = quantity;
            this.discountPercent = discountPercent;
            this.lots = lots;
        }

        @Override
        public final void apply(InvoiceLineDialogs invoiceDialogs) throws Exception {
            LineBuilder line = new LineBuilder(invoiceDialogs, (Cursor) null);
            line.putString("article_code", articleCode);
            line.putString("unit_code", unitCode);
            line.putDouble("quantity", quantity);
            line.putDouble("discount3_p", discountPercent);
            line.putString("promo_code", promo.promo.code);
            line.putString("promo_action_code", promo.code);
            line.putString("promo_ids", promoIds);
            line.putString("comment", promo.promo.code + "/" + promo.code);
            // The promo_gift parameter below is the marker copyInvoiceDetails uses to skip gift
            // lines when copying in promo mode.
            line.putInt(1, "gift");
            ArrayList<OptionItem> params = line.paramList;
            params.add(new OptionItem("promo_code", promo.promo.code));
            params.add(new OptionItem("promo_action_code", promo.code));
            params.add(new OptionItem("promo_discount", String.valueOf(discountPercent)));
            params.add(new OptionItem("promo_gift", String.valueOf(quantity)));
            params.add(new OptionItem("promo_ids", promoIds));
            if (!ApiClient.isEmpty(promo.promo.giftCode)) {
                params.add(new OptionItem("acc_condition_code", promo.promo.giftCode));
                params.add(new OptionItem("acc_condition_quantity", String.valueOf(promo.promo.giftQuantity)));
                params.add(new OptionItem("acc_condition_amount", String.valueOf(promo.promo.giftAmount)));
            }
            if (lots != null) {
                for (OptionItem lot : lots) {
                    // Each lot adds its lot, lot.expireDate and lot.quantity rows in that order,
                    // which is the grouping loadLots expects.
                    params.add(new OptionItem("lot", lot.code));
                    params.add(new OptionItem("lot.expireDate", lot.label));
                    params.add(new OptionItem("lot.quantity", String.valueOf(lot.value)));
                }
            }
            if (line.recalculate() != null) {
                line.save();
            }
            // Customer usage takes the quantity from the line after recalculate, while the action
            // usage takes the requested quantity. Neither is recorded for quotes (type 17).
            if (invoiceDialogs.documentType != 17) {
                recordCustomerUsage(line.getDouble("quantity", 0.0), line.getDouble("quantity", 0.0) * line.getDouble("price", 0.0),
                        invoiceDialogs.createDate, invoiceDialogs.customerCode);
                recordUsage(quantity, line.getDouble("price", 0.0) * quantity);
            }
        }
    }

    /**
     * A promo action that changes nothing on the invoice. It has no promo ids, and its apply is
     * empty.
     */
    public static final class NoOpPromoApplier extends PromoApplier {
        public NoOpPromoApplier(Context context, PromoAction promo) {
            super(context, promo, null);
        }

        @Override
        public final void apply(InvoiceLineDialogs invoiceDialogs) {
        }
    }
}
