/*
 * Collects what a promo calculation needs about one invoice. load reads the header by joining the
 * invoice with its customer, payment method and customer address, and the constructor copies those
 * columns before querying the invoice's detail lines joined with their articles. Exchange lines
 * and combo lines without feature bit 512 are left out, as are discounted lines unless discounts
 * may be combined with promos. Quantities can be capped by available stock, and only lines left
 * with a positive quantity are kept. Each InvoiceLine then carries mutable promo state that
 * applyFilter updates.
 */
package app.invoice;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.util.SoundPlayer;

/**
 * Invoice header fields and promo-eligible invoice lines, loaded from the
 * invoice id for the promo calculation.
 */
public final class PromoSaleContext {

    // ---- sale header ----
    public final double total;
    public final int days;
    public final int type;
    public final double lat;
    public final double lon;

    /**
     * These "" initial values are replaced by the cursor values in the constructor, and those can
     * be null.
     */
    public String customerGroupCode = "";
    public String customerCode = "";
    public String priceListCode = "";
    public String storageCode = "";
    public String geoAreaCode = "";
    public String paymentMethodCode = "";
    public String paymentMethodCode2 = "";
    public String businessTypeCode = "";
    public String subchannelCode = "";
    public String salesDepartmentCode = "";
    public String saleChannelCode = "";
    public String customerAddressCode = "";

    /** Data loaded for the customer's geo area. */
    public final HashMap geoAreaMap;

    /** Invoice lines with a positive quantity, newest first. */
    public final ArrayList<InvoiceLine> lines;

    /**
     * The cursor must sit on a row carrying every column read here, as load's query selects; a
     * missing column makes getColumnIndex return -1 and the read fails. The header is read before
     * the detail query because invoiceId, sequenceCode and discountPolicyCode drive that query.
     */
    public PromoSaleContext(Context context, Cursor cursor) {
        customerCode        = cursor.getString(cursor.getColumnIndex("customer_code"));
        customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
        businessTypeCode    = cursor.getString(cursor.getColumnIndex("business_type_code"));
        subchannelCode      = cursor.getString(cursor.getColumnIndex("subchannel_code"));
        customerGroupCode   = cursor.getString(cursor.getColumnIndex("customer_group_code"));
        priceListCode       = cursor.getString(cursor.getColumnIndex("price_list_code"));
        storageCode         = cursor.getString(cursor.getColumnIndex("org_storage_code"));
        total               = cursor.getDouble(cursor.getColumnIndex("total"));

        int invoiceId       = ((Integer) cursor.getInt(cursor.getColumnIndex("_id"))).intValue();
        days                = ((Integer) cursor.getInt(cursor.getColumnIndex("days"))).intValue();
        type                = ((Integer) cursor.getInt(cursor.getColumnIndex("type"))).intValue();
        geoAreaCode         = cursor.getString(cursor.getColumnIndex("geo_area_code"));

        String sequenceCode            = cursor.getString(cursor.getColumnIndex("sequence_code"));
        paymentMethodCode              = cursor.getString(cursor.getColumnIndex("payment_method_code"));
        paymentMethodCode2             = cursor.getString(cursor.getColumnIndex("payment_method_code_2"));
        lat                            = cursor.getDouble(cursor.getColumnIndex("lat"));
        lon                            = cursor.getDouble(cursor.getColumnIndex("lon"));
        String discountPolicyCode      = cursor.getString(cursor.getColumnIndex("discount_policy_code"));
        salesDepartmentCode            = cursor.getString(cursor.getColumnIndex("sales_department_code"));
        saleChannelCode                = cursor.getString(cursor.getColumnIndex("sale_channel_code"));

        boolean combineDiscountsWithPromos;
        // Without a discount policy on the invoice, combining needs the setting
        // "invoice.<sequence>.discount_per_item" to be "policy" (its default "enabled" does not
        // qualify) and the ".combine" flag, which defaults to true. With a policy, the policy
        // row's combine_with_promo_discount must equal 1.
        if (ApiClient.isEmpty(discountPolicyCode)) {
            combineDiscountsWithPromos =
                    "policy".equals(UserSession.getInstance(context).settings.getString(
                            "invoice." + sequenceCode + ".discount_per_item", "enabled"))
                    && UserSession.getInstance(context).settings.getBoolean(
                            "invoice." + sequenceCode + ".discount_per_item.combine", true);
        } else {
            combineDiscountsWithPromos =
                    DatabaseHelper.queryInt(
                            "select combine_with_promo_discount from customer_discount_policies where code=?",
                            new String[]{ discountPolicyCode }) == 1;
        }

        // Non-null only when promo quantities are limited by inventory. It then also holds, per
        // article, the quantity kept so far by earlier lines of that article.
        Map stockQuantityByStorage = null;
        String storageCodeForStock = "";

        // With the inventory option on, stock is looked up in the invoice's own org_storage_code,
        // re-read by id; a missing code becomes "".
        if (UserSession.getInstance(context).settings.getBoolean("PROMOS.QUANTITY_BASE_BY_INV", false)) {
            storageCodeForStock = DatabaseHelper.queryString(
                    "select org_storage_code from invoices where _id=" + invoiceId, null);

            if (ApiClient.isEmpty(storageCodeForStock)) {
                storageCodeForStock = "";
            }

            stockQuantityByStorage = new HashMap();
        }

        ArrayList invoiceLines = new ArrayList();

        // quantity is selected as quantity times factor, so the stock cap and boxes below work in
        // those units. Lines come highest _id first, so when stock runs short those lines of an
        // article are served first. Without combining, any line with a nonzero discount_p is
        // excluded.
        Cursor cursor2 = ApiClient.database.rawQuery(
                "select a._id,a.quantity * a.factor as quantity,a.price,a.factor,a.subtotal2,a.article_code,b.category_code,b.subcategory_code,b.brand_code,b.family_code,b.inv_type_code,b.priority as article_priority,b.box,a.quantity_alt from invoice_details a inner join articles b on b.code=a.article_code where a.invoice_id=? and coalesce(a.exchange, 0)=0 and (coalesce(a.combo_id, 0)=0 or (coalesce(a.features, 0) & 512)=512)" +
                        (combineDiscountsWithPromos ? "" : " and coalesce(a.discount_p, 0)=0") +
                        " order by a._id desc",
                new String[]{ String.valueOf(invoiceId) });

        while (cursor2.moveToNext()) {
            double quantity = cursor2.getDouble(cursor2.getColumnIndex("quantity"));
            // quantity_alt is taken as stored and is never capped by stock.
            double quantity_alt = cursor2.getDouble(cursor2.getColumnIndex("quantity_alt"));

            if (stockQuantityByStorage != null) {
                String article_code = cursor2.getString(cursor2.getColumnIndex("article_code"));

                double availableStockQuantity = DatabaseHelper.queryDouble(
                        "select stock-reserved from inventory where article_code=? and storage_code=?",
                        new String[]{ article_code, storageCodeForStock });

                // A later line of the same article only gets what remains after the quantities
                // kept by earlier lines. Example: with stock 10 and lines of 6 then 7, the first
                // keeps 6 and the second is capped at 4.
                double alreadyKeptQuantity = 0.0d;
                if (stockQuantityByStorage.containsKey(article_code)) {
                    Double stockQuantityByStorageGot = (Double) stockQuantityByStorage.get(article_code);
                    alreadyKeptQuantity = stockQuantityByStorageGot.doubleValue();
                    availableStockQuantity -= alreadyKeptQuantity;

                    stockQuantityByStorage.remove(article_code);
                }

                // Continuing the example, a third line of the same article asking for 3 finds 10
                // minus the 10 already kept, is capped at 0, and is dropped below.
                if (quantity > availableStockQuantity) {
                    quantity = availableStockQuantity;
                }

                // Stores the total kept so far, adding this line's kept quantity to the earlier
                // lines' total.
                stockQuantityByStorage.put(article_code, alreadyKeptQuantity + Math.max(0.0d, quantity));
            }

            // Lines whose quantity is zero or negative, whether from the stock cap or from the
            // detail row, are not kept. The capped quantity, not the stored one, goes into the
            // InvoiceLine.
            if (quantity > 0.0d) {
                invoiceLines.add(new InvoiceLine(cursor2, quantity, quantity_alt));
            }
        }

        cursor2.close();

        lines = invoiceLines;
        // geoAreaCode can be null when no customer address matches, since load left-joins that
        // table.
        geoAreaMap = SoundPlayer.loadGeoAreaMap(geoAreaCode);
    }

    /**
     * Throws when no invoice with this id joins to a customer, because the customers join is
     * inner; the cursor is closed before the exception.
     */
    public static PromoSaleContext load(Context context, int invoiceId) throws Exception {
        PromoSaleContext result = null;

        Cursor cursor = ApiClient.database.rawQuery(
                "select a.customer_code,b.business_type_code,b.subchannel_code,b.customer_group_code,a.price_list_code,a.org_storage_code,a.total,a.type,c.days,d.geo_area_code,a.sequence_code,a.payment_method_code,a.payment_method_code_2,d.lat,d.lon,a.discount_policy_code,a.sales_department_code,a._id,a.customer_address_code,a.sale_channel_code from invoices a inner join customers b on b.code=a.customer_code left join payment_methods c on c.code=a.payment_method_code left join customer_addresses d on d.code=a.customer_address_code and d.customer_code=a.customer_code where a._id=?",
                new String[]{ String.valueOf(invoiceId) });

        if (cursor.moveToNext()) {
            result = new PromoSaleContext(context, cursor);
        }

        cursor.close();

        if (result == null) {
            throw new Exception("Document not found: " + invoiceId);
        }

        return result;
    }

    /**
     * One promo-eligible detail line. quantity and factor stay writable, and policyLevel, included
     * and amount hold the promo calculation's state for the line.
     */
    public static final class InvoiceLine {
        public final int id;
        public final String articleCode, categoryCode, subcategoryCode, brandCode, familyCode, invTypeCode;
        public final int articlePriority;
        public double quantity;
        public final double quantityAlt;
        public final double subtotal;
        public final double price;
        public double factor;
        public final double boxes;

        /** Promo level assigned to the line, -1 when none. */
        public int policyLevel;
        /** Set by {@link #applyFilter}. */
        public boolean included;
        /**
         * Not set by the constructor, so it starts at 0.
         */
        public double amount;

        public InvoiceLine( Cursor cursor, double quantity, double quantityAlt) {
            this.id              = ((Integer) cursor.getInt(cursor.getColumnIndex("_id"))).intValue();
            this.articleCode     = cursor.getString(cursor.getColumnIndex("article_code"));
            this.categoryCode    = cursor.getString(cursor.getColumnIndex("category_code"));
            this.subcategoryCode = cursor.getString(cursor.getColumnIndex("subcategory_code"));
            this.brandCode       = cursor.getString(cursor.getColumnIndex("brand_code"));
            this.familyCode      = cursor.getString(cursor.getColumnIndex("family_code"));
            this.invTypeCode     = cursor.getString(cursor.getColumnIndex("inv_type_code"));
            this.articlePriority = ((Integer) cursor.getInt(cursor.getColumnIndex("article_priority"))).intValue();
            this.quantity        = quantity;
            this.quantityAlt     = quantityAlt;
            this.subtotal        = cursor.getDouble(cursor.getColumnIndex("subtotal2"));
            this.price           = cursor.getDouble(cursor.getColumnIndex("price"));

            this.factor          = cursor.getDouble(cursor.getColumnIndex("factor"));
            // A zero factor is stored as 1, so factor is never 0.
            if (this.factor == 0.0) this.factor = 1.0;

            this.policyLevel = -1;

            // Boxes use the possibly capped, factor-multiplied quantity; quantity 24 with box 12
            // gives 2. A box of 0 gives 0 instead of dividing by zero.
            if (cursor.getDouble(cursor.getColumnIndex("box")) == 0.0) {
                this.boxes = 0.0;
            } else {
                this.boxes = quantity / cursor.getDouble(cursor.getColumnIndex("box"));
            }
        }

        /**
         * Updates {@code included} on the lines whose index is in
         * {@code includedLines} (all lines when null) and whose policyLevel is
         * -1 or not above {@code level}.
         *
         * @param includedLines indices of the matched lines, or null for all lines.
         * @param consume       if true, matched lines become included; otherwise they are cleared.
         * @param level         current promo level.
         * @param forAggregate  if true, a matched line whose policyLevel is below level is not included.
         */
        public static void applyFilter(
                ArrayList<InvoiceLine> lines,
                ArrayList<Integer> includedLines,
                boolean consume,
                int level,
                boolean forAggregate) {

            for (int i = 0; i < lines.size(); i++) {
                InvoiceLine line = (InvoiceLine) lines.get(i);

                boolean matched = true;

                // A line matches only when it is selected and not claimed by a higher level. At
                // level 2, policyLevel -1, 1 or 2 match, and 3 does not.
                if (includedLines == null || includedLines.contains(Integer.valueOf(i))) {
                    if (line.policyLevel == -1 || line.policyLevel <= level) {
                        matched = true;
                    } else {
                        matched = false;
                    }
                } else {
                    matched = false;
                }

                if ( consume) {
                    if (matched) {
                        boolean forAggregate2 = true;

                        // Since a match already needs policyLevel <= level, forAggregate includes
                        // a line only when its policyLevel is -1 or exactly level. At level 2,
                        // policyLevel 1 is excluded with forAggregate and included without it.
                        if ( forAggregate) {
                            forAggregate2 = true;

                            if (line.policyLevel != -1) {
                                forAggregate2 = level <= line.policyLevel;
                            }
                        }

                        line.included = forAggregate2;
                    }
                } else if (matched) {
                    // When not consuming, matched lines are cleared. Unmatched lines keep their
                    // previous included value in both modes.
                    line.included = false;
                }
            }
        }
    }
}
