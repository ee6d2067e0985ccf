/*
 * Reads articles from a SQLite database and works out what sales screens need for an article:
 * prices, taxes, combo and stock availability, quantity conversions and the contents of an article
 * detail dialog. The constructor builds an instance from any cursor, giving absent columns default
 * values, and then sets the float flags from the user's session. The instance methods convert
 * quantities using the article's weights and factors. The other methods are static; most of them
 * query ApiClient.database and read settings from UserSession. fillArticleDialog calls several of
 * them in turn (price, taxes, tax names, stock details) to fill one dialog.
 */
package app.invoice;

import android.view.View;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.DatabaseHelper;
import app.db.ImageLoader;
import app.db.UiUtils;
import app.db.ApiClient;
import app.invoice.scan.InvoiceLineDialogs;

import com.velvonix.mobilesales2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * An article row read from a cursor that may carry only some of the article columns. The static
 * helpers query ApiClient.database directly and close each cursor they open.
 */
public final class Article {
    public final String code;
    /**
     * Not final, so it can change after construction. updateFloatFlags reads it to set
     * altQuantityIsFloat, so any change must come before that method is called again.
     */
    public String altUnitCode;
    /**
     * When INVENTORY.ALT is on, convertFromBase divides by this value and convertQuantity
     * multiplies by it. It is 0 when the column is absent, and convertFromBase then returns 0.
     */
    public double altUnitFactor;
    public boolean altQuantityIsFloat;
    /**
     * Not read from the cursor. The constructor starts it at 0, and because it is public and not
     * final, callers may set it later.
     */
    public double baseQuantity;
    public final String brandCode;
    /**
     * convertFromBase's last branch divides by this value and convertQuantity's last branch
     * multiplies by it. It is 0 when the column is absent.
     */
    public final double brutWeight;
    public final String categoryCode;
    public final int comboType;
    public final String comment;
    /**
     * -1 when the cost column is absent, unlike the other numeric columns, which default to 0.
     */
    public final double cost;
    public final String description;
    public final String familyCode;
    public final String invTypeCode;
    public int lotStatus;
    /**
     * getLotSize returns this value raised to at least 1, but only for the article types it lists.
     */
    public final int lotType;
    /**
     * -1 when the column is absent or null. It is read with getInt, so a fractional stored value
     * is truncated before being widened to double.
     */
    public final double lotMaxQuantity;
    /**
     * Starts at -1 in the constructor. getPriceInfo uses the same value for a null max_discount_p,
     * and the field is not final.
     */
    public double maxDiscountPercent;
    /**
     * -1 when min_profit_p is absent or null, so a stored 0 can still be told apart from no value.
     */
    public final double minProfitPercent;
    public final double netWeight;
    public final String presCode;
    /**
     * Assigned only by updateFloatFlags, which the constructor calls last.
     */
    public boolean quantityIsFloat;
    public final int status;
    public final String subcategoryCode;
    public final int type;
    public final String unitCode;
    public double valueLowLimitPercent;
    public double valueHighLimitPercent;
    /**
     * A value of 2 chooses branches in convertFromBase, convertQuantity and updateFloatFlags.
     * updateFloatFlags also tests for 1 when the session's contextType matches its string.
     */
    public final int weightType;
    public final int weightTypeQuantity;

    /**
     * The cursor must already be positioned on a row. Each column is looked up by name, and a
     * missing column gives "" for text, 0 for numbers and -1 for cost. Because of this, a query
     * that selects only a few columns still produces a usable instance.
     */
    public Article(Context context, Cursor cursor) {
        code = cursor.getColumnIndex("code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("code"));
        description = cursor.getColumnIndex("description") == -1 ? "" : cursor.getString(cursor.getColumnIndex("description"));
        // baseQuantity, lotStatus and the three limit percentages are not read from the cursor.
        // The -1 values match what getPriceInfo uses for null limits.
        baseQuantity = 0;
        lotStatus = 0;
        maxDiscountPercent = -1;
        valueLowLimitPercent = -1;
        valueHighLimitPercent = -1;
        categoryCode = cursor.getColumnIndex("category_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("category_code"));
        subcategoryCode = cursor.getColumnIndex("subcategory_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("subcategory_code"));
        familyCode = cursor.getColumnIndex("family_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("family_code"));
        brandCode = cursor.getColumnIndex("brand_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("brand_code"));
        invTypeCode = cursor.getColumnIndex("inv_type_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("inv_type_code"));
        presCode = cursor.getColumnIndex("pres_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pres_code"));
        unitCode = cursor.getColumnIndex("unit_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("unit_code"));
        comment = cursor.getColumnIndex("comment") == -1 ? "" : cursor.getString(cursor.getColumnIndex("comment"));
        altUnitCode = cursor.getColumnIndex("alt_unit_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("alt_unit_code"));
        netWeight = cursor.getColumnIndex("net_weight") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("net_weight"));
        brutWeight = cursor.getColumnIndex("brut_weight") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("brut_weight"));
        altUnitFactor = cursor.getColumnIndex("alt_unit_factor") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("alt_unit_factor"));
        weightType = cursor.getColumnIndex("weight_type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("weight_type"));
        weightTypeQuantity = cursor.getColumnIndex("weight_type_quantity") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("weight_type_quantity"));
        lotType = cursor.getColumnIndex("lot_type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("lot_type"));
        comboType = cursor.getColumnIndex("combo_type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("combo_type"));
        type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
        status = cursor.getColumnIndex("status") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("status"));
        Math.max(cursor.getColumnIndex("box") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("box")), 1);
        cost = cursor.getColumnIndex("cost") == -1 ? -1 : cursor.getDouble(cursor.getColumnIndex("cost"));
        minProfitPercent = cursor.getColumnIndex("min_profit_p") != -1 && !cursor.isNull(cursor.getColumnIndex("min_profit_p")) ? cursor.getDouble(cursor.getColumnIndex("min_profit_p")) : -1;
        lotMaxQuantity = cursor.getColumnIndex("lot_max_quantity") != -1 && !cursor.isNull(cursor.getColumnIndex("lot_max_quantity")) ? cursor.getInt(cursor.getColumnIndex("lot_max_quantity")) : -1;
        // This call must stay last, because updateFloatFlags reads weightType and altUnitCode,
        // which must already be assigned.
        updateFloatFlags(context, unitCode);
    }

    /**
     * Appends a fragment that starts with " and " and refers to the alias a. The query in sb must
     * therefore already have a where clause and an articles table aliased as a.
     */
    public static void appendTypeFilter(String types, StringBuilder sb) {
        // A null or empty types adds no filter at all.
        if (ApiClient.isEmpty(types)) {
            return;
        }
        sb.append(" and ");
        sb.append("a.type");
        sb.append(" in (");
        // -1 always opens the list, so "in (...)" is never empty even when types holds none of the
        // digits 0 to 5. Matching is by single characters: "024" appends " and a.type in
        // (-1,0,2,4)", and digits above 5 are ignored.
        sb.append(-1);
        if (types.indexOf(String.valueOf(0)) != -1) {
            sb.append(",");
            sb.append(0);
        }
        if (types.indexOf(String.valueOf(1)) != -1) {
            sb.append(",");
            sb.append(1);
        }
        if (types.indexOf(String.valueOf(2)) != -1) {
            sb.append(",");
            sb.append(2);
        }
        if (types.indexOf(String.valueOf(3)) != -1) {
            sb.append(",");
            sb.append(3);
        }
        if (types.indexOf(String.valueOf(4)) != -1) {
            sb.append(",");
            sb.append(4);
        }
        if (types.indexOf(String.valueOf(5)) != -1) {
            sb.append(",");
            sb.append(5);
        }
        sb.append(")");
    }

    /**
     * Returns -1 when the combo has no combo_inventory row. Otherwise it returns the smaller of
     * two remainders: the combo's global stock and the customer's allowance. Both remainders are
     * reduced by quantities on today's invoices that are not yet processed, and neither goes below
     * 0.
     */
    public static double getComboAvailable(String comboCode, String customerCode) {
        int startOfDay = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
        Cursor cursor = ApiClient.database.rawQuery("select * from combo_inventory where code=?", new String[]{comboCode});
        double inventoryUsed;
        double inventoryPerCustomer;
        double inventory;
        // Only the first matching row is read; any further rows for the same code are ignored.
        if (cursor.moveToNext()) {
            inventory = cursor.getDouble(cursor.getColumnIndex("inventory"));
            inventoryUsed = cursor.getDouble(cursor.getColumnIndex("inventory_used"));
            inventoryPerCustomer = cursor.getDouble(cursor.getColumnIndex("inventory_per_customer"));
        } else {
            inventory = -1;
            inventoryUsed = 0;
            inventoryPerCustomer = 0;
        }
        cursor.close();
        if (inventory == -1) {
            return -1;
        }
        // A per-customer row adds that customer's used amount. It also replaces the per-customer
        // allowance, but only when its inventory column is not null.
        cursor = ApiClient.database.rawQuery("select * from combo_inventory_per_customer where code=? and customer_code=?", new String[]{comboCode, customerCode});
        double customerInventoryUsed;
        if (cursor.moveToNext()) {
            customerInventoryUsed = cursor.getDouble(cursor.getColumnIndex("inventory_used"));
            if (!cursor.isNull(cursor.getColumnIndex("inventory"))) {
                inventoryPerCustomer = cursor.getDouble(cursor.getColumnIndex("inventory"));
            }
        } else {
            customerInventoryUsed = 0;
        }
        cursor.close();
        // Counts invoices created since local midnight (compared in epoch seconds) whose status is
        // 0, 1, 2, 4 or 10, whatever their customer. Their quantities reduce the global remainder,
        // and those of the given customer also reduce the customer's.
        cursor = ApiClient.database.rawQuery("select _id,code,customer_code from invoices where create_date>=? and status in (0,1,2,4,10)", new String[]{String.valueOf(startOfDay)});
        while (cursor.moveToNext()) {
            int invoiceId = cursor.getInt(cursor.getColumnIndex("_id"));
            String invoiceCustomerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
            // A new list is made for each invoice, so one combo id is counted at most once within
            // an invoice but can be counted again in another invoice.
            ArrayList<String> countedComboIds = new ArrayList<>();
            // Parameters are read as a stream. combo.id and combo.code set state that the next
            // combo.quantity row uses, so each line's quantity row must come after its id and code
            // rows. In SQLite, "_id>0" sorts non-positive ids first, and then abs(_id) orders
            // within each group.
            Cursor paramCursor = ApiClient.database.rawQuery("select code,value from invoice_detail_params where invoice_detail_id in (select _id from invoice_details where invoice_id=?) and code in (?, ?, ?) and processed=0 order by _id>0, abs(_id)", new String[]{String.valueOf(invoiceId), "combo.id", "combo.code", "combo.quantity"});
            String comboId = "";
            String lineComboCode = "";
            while (paramCursor.moveToNext()) {
                String paramCode = paramCursor.getString(0);
                String paramValue = paramCursor.getString(1);
                if ("combo.id".equals(paramCode)) {
                    comboId = paramValue;
                } else if ("combo.code".equals(paramCode)) {
                    lineComboCode = paramValue;
                } else if ("combo.quantity".equals(paramCode) && countedComboIds.indexOf(comboId) == -1) {
                    // each combo line is counted only once
                    double quantity = Double.parseDouble(paramValue);
                    // Even when the code differs, the combo.id is still added below, so later
                    // quantity rows with that id are skipped.
                    if (lineComboCode.equals(comboCode)) {
                        inventoryUsed += quantity;
                        if (invoiceCustomerCode.equals(customerCode)) {
                            customerInventoryUsed += quantity;
                        }
                    }
                    countedComboIds.add(comboId);
                }
            }
            paramCursor.close();
        }
        cursor.close();
        // Example: inventory 100 with 40 used plus 5 today gives 55. A customer allowance of 10
        // with 3 used plus those same 5 gives 2. The result is min(55, 2) = 2.
        return Math.min(Math.max(inventory - inventoryUsed, 0), Math.max(inventoryPerCustomer - customerInventoryUsed, 0));
    }

    /**
     * Returns the tax descriptions for the article, sorted by description and joined with "\r\n",
     * or "" when it has no taxes. Any value in taxOverrides must be a TaxOverride, or the cast
     * throws ClassCastException.
     */
    public static String buildTaxNames(String articleCode, HashMap taxOverrides) {
        StringBuilder stringBuilder = new StringBuilder();
        String sql = "select b.code,b.description from articles_in_taxes a inner join taxes b on b.code=a.tax_code where a.article_code=? order by b.description";
        Cursor taxCursor = ApiClient.database.rawQuery(sql, new String[]{articleCode});
        while (taxCursor.moveToNext()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("\r\n");
            }
            String taxCode = taxCursor.getString(0);
            String taxLabel = taxCursor.getString(1);
            // An override replaces only the label shown; the position in the order still comes
            // from the database description.
            if (taxOverrides != null && taxOverrides.containsKey(taxCode)) {
                taxLabel = ((TaxOverride) taxOverrides.get(taxCode)).label;
            }
            stringBuilder.append(taxLabel);
        }
        taxCursor.close();
        return stringBuilder.toString();
    }

    /**
     * Adds up the article's taxes for a line with the given amount and quantity, skipping taxes
     * from which customers_exclude_taxes exempts the customer. A tax whose apply list holds TAXn
     * also feeds its amount into the base of a later tax whose index_ is n. Example: tax A at 10%
     * routes to TAX2 and TOT, and tax B, with index_ 2, is 5%. With amount 100, A gives 10 and B
     * gives (100+10)*5% = 5.5, for a total of 15.5.
     */
    public static double computeTaxes(Context context, double amount, double quantity, String articleCode, String customerCode, HashMap taxOverrides) {
        double taxTotal = 0;
        int roundingScale = UserSession.getInstance(context).settings.getInt(4, "ROUNDING.SALE.DETAIL.TAX");
        // A null customer becomes "" so that the bind argument is never null. The exclusion
        // subquery then matches only rows with an empty customer_code.
        if (customerCode == null) {
            customerCode = "";
        }
        // Maps a tax index_ to the amounts routed to it so far by TAXn codes, and defaults to 0
        // for an index with nothing stored.
        SparseArray storedAmounts = new SparseArray();
        // Sorted by sequence in descending order, so a tax can feed only taxes that come later in
        // this order. A TAXn target that was already processed never reads the stored amount.
        Cursor taxCursor = ApiClient.database.rawQuery("select b.value,b.code,b.index_,b.is_percentage,a.factor,b.apply from articles_in_taxes a inner join taxes b on b.code=a.tax_code where a.article_code=? and not exists(select c.customer_code from customers_exclude_taxes c where c.tax_code=b.code and c.customer_code=?) order by b.sequence desc", new String[]{articleCode, customerCode});
        while (taxCursor.moveToNext()) {
            int taxIndex = taxCursor.getInt(taxCursor.getColumnIndex("index_"));
            double taxValue = taxCursor.getDouble(taxCursor.getColumnIndex("value"));
            double factor = taxCursor.getDouble(taxCursor.getColumnIndex("factor"));
            boolean isPercentage = taxCursor.getInt(taxCursor.getColumnIndex("is_percentage")) == 1;
            String taxCode = taxCursor.getString(1);
            if (taxOverrides != null && taxOverrides.containsKey(taxCode)) {
                taxValue = ((TaxOverride) taxOverrides.get(taxCode)).value;
                isPercentage = ((TaxOverride) taxOverrides.get(taxCode)).percentage;
            }
            double storedAmount = ((Double) storedAmounts.get(taxIndex, Double.valueOf(0))).doubleValue();
            // Percentage taxes apply to amount and fixed taxes to quantity, each scaled by the article's
            // factor, with any amount already stored under this tax's index_ added to the base.
            // The result is rounded to the configured scale, default 4, and is never negative.
            double taxAmount = Math.max(ApiClient.roundScale(roundingScale, isPercentage ? ((factor * amount) + storedAmount) * taxValue * 0.01d : ((factor * quantity) + storedAmount) * taxValue), 0);
            String apply = taxCursor.getString(taxCursor.getColumnIndex("apply"));
            if (apply == null) {
                apply = "TOT";
            }
            // When apply holds TOT, only TOT adds to the total. Without TOT, each TAX entry adds
            // the amount once, so a single TAX entry still counts the tax once.
            for (String applyCode : apply.split(",")) {
                if ("TOT".equals(applyCode)) {
                    taxTotal += taxAmount;
                } else if (applyCode.startsWith("TAX")) {
                    // taxIndex is reused here as the target index named in apply, not the row's own
                    // index_.
                    taxIndex = Integer.parseInt(applyCode.substring(3));
                    // Amounts add up, so several taxes routed to the same index all enlarge that
                    // tax's base.
                    storedAmounts.put(taxIndex, Double.valueOf(taxAmount + ((Double) storedAmounts.get(taxIndex, Double.valueOf(0))).doubleValue()));
                    if (!Arrays.asList(apply.split(",")).contains("TOT")) {
                        taxTotal += taxAmount;
                    }
                }
            }
        }
        taxCursor.close();
        return taxTotal;
    }

    /**
     * Turns a quantity into the displayed unit. The first matching setting wins: alternate
     * inventory, then unit transforms, then weight type, then brut weight. Example with
     * INVENTORY.ALT on: quantity 3, factor 12 and altUnitFactor 4 give 9. convertQuantity performs
     * the reverse steps.
     */
    public final double convertFromBase(Context context, double quantity, double factor) {
        if (UserSession.getInstance(context).settings.getBoolean("INVENTORY.ALT", false)) {
            return this.altUnitFactor == 0 ? 0 : ApiClient.roundScale(4, (quantity * factor) / this.altUnitFactor);
        } else if (UserSession.getInstance(context).usesUnitTransforms()) {
            double unitTransformFactor = getUnitTransformFactor(context, this.code, this.presCode);
            // A transform factor of 0 means none was found, or it was suppressed for presentation
            // DP, and the quantity is returned unchanged.
            return unitTransformFactor != 0 ? quantity / unitTransformFactor : quantity;
        } else if (UserSession.getInstance(context).usesWeightType() && this.weightType != 2) {
            return quantity;
        } else {
            // Example: quantity 10, factor 1 and brutWeight 2.5 give 4, rounded to scale 0. A
            // brutWeight of 0 avoids the division and returns quantity times factor.
            return this.brutWeight == 0 ? quantity * factor : ApiClient.roundScale(0, (quantity * factor) / this.brutWeight);
        }
    }

    /**
     * Builds HTML with one entry per storage of the session user that has an inventory row for the
     * article, separated by <br/>. Each entry shows the description and the stock minus reserved,
     * in bold. With INVENTORY.ALT on, the alternate stock follows a slash. A divisor of 0 leaves
     * amounts unscaled.
     */
    public static String buildStockDetails(Context context, String articleCode, String storageCode, boolean includeReserved, double divisor) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean altInventory = UserSession.getInstance(context).settings.getBoolean("INVENTORY.ALT", false);
        // Columns are read by position, 0 to 4, so this select order must match the getDouble and
        // getString indices below. Column 4 exists only when altInventory adds it.
        StringBuilder sqlBuilder = new StringBuilder("select a.stock-a.reserved,b.description,a.storage_code,a.reserved");
        if (altInventory) {
            sqlBuilder.append(",a.stock_alt-a.reserved_alt");
        }
        sqlBuilder.append(" from inventory a inner join storages b on a.storage_code=b.code and b.user_code=?");
        if (altInventory) {
            sqlBuilder.append(" inner join articles c on a.article_code=c.code");
        }
        sqlBuilder.append(" where a.article_code=? order by a.storage_code");
        // The first argument binds b.user_code, which limits the result to storages belonging to
        // the session user.
        Cursor stockCursor = ApiClient.database.rawQuery(sqlBuilder.toString(), new String[]{UserSession.getInstance(context).userCode, articleCode});
        while (stockCursor.moveToNext()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("<br/>");
            }
            double stock = stockCursor.getDouble(0);
            if (includeReserved) {
                // With includeReserved set, the reserved quantity is added back, so the full stock is shown.
                stock += stockCursor.getDouble(3);
            }
            // storages other than the given one are greyed out
            boolean otherStorage = !stockCursor.getString(2).equals(storageCode);
            if (otherStorage) {
                stringBuilder.append("<font color=\"#8f8f8f\">");
            }
            stringBuilder.append(stockCursor.getString(1));
            stringBuilder.append(": <b>");
            DecimalFormat decimalFormat = ApiClient.threeDecimalFormat;
            if (divisor != 0) {
                stock /= divisor;
            }
            stringBuilder.append(decimalFormat.format(stock));
            stringBuilder.append("</b>");
            if (altInventory) {
                double altStock = stockCursor.getDouble(4);
                stringBuilder.append(" / ");
                if (divisor != 0) {
                    altStock /= divisor;
                }
                // The alternate stock is rounded to 2 places before formatting, while the main
                // stock goes straight to threeDecimalFormat.
                stringBuilder.append(decimalFormat.format(ApiClient.roundScale(2, altStock)));
            }
            if (otherStorage) {
                stringBuilder.append("</font>");
            }
        }
        stockCursor.close();
        return stringBuilder.toString();
    }

    /**
     * Looks up the price list's value for the article and unit at the given time, in epoch
     * seconds.
     */
    public static double getArticlePrice(double defaultPrice, int timestamp, String articleCode, String unit, String priceListCode) {
        if (unit == null) {
            // Only a null unit is replaced by the article's own unit_code; an empty string is used
            // as it is.
            unit = DatabaseHelper.queryString("select unit_code from articles where code=?", new String[]{articleCode});
        }
        if (timestamp == 0) {
            // Milliseconds are divided by 1000 and cast to int, matching the int timestamp
            // parameter.
            timestamp = (int) (new Date().getTime() / 1000);
        }
        String isoDate = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(timestamp));
        // The date is formatted with ApiClient.dateFormatIso and must fall inside
        // valid_from..valid_to, inclusive at both ends. If several ranges match, only the first
        // row returned is used.
        Cursor priceCursor = ApiClient.database.rawQuery("select value from article_prices where article_code=? and unit_code=? and price_list_code=? and (? between valid_from and valid_to)", new String[]{articleCode, unit, priceListCode, isoDate});
        if (priceCursor.moveToNext()) {
            defaultPrice = priceCursor.getDouble(0);
        }
        priceCursor.close();
        // defaultPrice is returned unchanged when no price row matches.
        return defaultPrice;
    }

    /**
     * Same lookup as getArticlePrice, but it returns the whole PriceInfo and does not default a
     * null unit to the article's unit. found is set only when a row matches.
     */
    public static PriceInfo getPriceInfo(int timestamp, String articleCode, String unit, String priceListCode) {
        if (timestamp == 0) {
            timestamp = (int) (new Date().getTime() / 1000);
        }
        String isoDate = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(timestamp));
        PriceInfo priceInfo = new PriceInfo();
        Cursor priceCursor = ApiClient.database.rawQuery("select value,max_discount_p,value_low_limit_p,value_high_limit_p,type from article_prices where article_code=? and unit_code=? and price_list_code=? and (? between valid_from and valid_to)", new String[]{articleCode, unit, priceListCode, isoDate});
        if (priceCursor.moveToNext()) {
            priceInfo.value = priceCursor.getDouble(0);
            // Null limit columns become -1, the same value the constructor gives the article's
            // limit fields.
            priceInfo.maxDiscountPercent = priceCursor.isNull(1) ? -1 : priceCursor.getDouble(1);
            priceInfo.valueLowLimitPercent = priceCursor.isNull(2) ? -1 : priceCursor.getDouble(2);
            priceInfo.valueHighLimitPercent = priceCursor.isNull(3) ? -1 : priceCursor.getDouble(3);
            priceInfo.type = priceCursor.getInt(4);
            priceInfo.found = true;
        }
        priceCursor.close();
        return priceInfo;
    }

    /**
     * Returns 0 when no price row matches. fillArticleDialog relies on this to hide the price.
     */
    public static double getPriceForArticle(int timestamp, String articleCode, String unit, String priceListCode) {
        return getArticlePrice(0, timestamp, articleCode, unit, priceListCode);
    }

    /**
     * Returns the factor that converts UN into the given presentation, or 0 when there is none. It
     * also returns 0 when unit transforms are on, the presentation is DP, and data_extras1 holds a
     * type 127 row for the article.
     */
    public static double getUnitTransformFactor(Context context, String articleCode, String presentationCode) {
        if (UserSession.getInstance(context).usesUnitTransforms() && "DP".equals(presentationCode) && DatabaseHelper.queryInt("select _id from data_extras1 where type=? and p1=?", new String[]{"127", articleCode}) != 0) {
            return 0;
        }
        // A null presentation becomes "" so the bind argument is never null. The same args array
        // serves both queries.
        String[] args = new String[]{articleCode, "UN", presentationCode == null ? "" : presentationCode};
        // Example: with presentation BOX, the first query looks for UN to BOX. The second binds
        // the same values to the swapped columns and so finds BOX to UN. A stored 4 there returns
        // 0.25.
        double factor = DatabaseHelper.queryDouble("select value from unit_transforms where article_code=? and from_unit_code=? and to_unit_code=? limit 1", args);
        if (factor == 0) {
            // fall back to the inverse transform
            factor = DatabaseHelper.queryDouble("select value from unit_transforms where article_code=? and to_unit_code=? and from_unit_code=? limit 1", args);
            if (factor != 0) {
                // The inverse is taken only when it is non-zero, so a missing row stays 0 and
                // never causes a division by zero.
                factor = 1 / factor;
            }
        }
        return factor;
    }

    /**
     * Returns the stock minus reserved for the article in storageCode, less the quantities on
     * invoice lines still open in invoiceLineDialogs. A null dialog object skips that subtraction.
     */
    public static double getAvailableStock(String articleCode, String storageCode, InvoiceLineDialogs invoiceLineDialogs) {
        if (ApiClient.isEmpty(storageCode)) {
            // A null or empty storage gives 0 without querying.
            return 0;
        }
        double available = DatabaseHelper.queryDouble("select stock-reserved from inventory where article_code=? and storage_code=?", new String[]{articleCode, storageCode});
        if (invoiceLineDialogs != null && invoiceLineDialogs.linesByArticle.containsKey(articleCode)) {
            SparseArray articleLines = invoiceLineDialogs.linesByArticle.get(articleCode);
            for (int i = 0; i < articleLines.size(); i++) {
                double lineQuantity = 0;
                LineBuilder invoiceLine = (LineBuilder) articleLines.valueAt(i);
                // In-progress lines are subtracted as quantity times factor, but only when their
                // origin storage, defaulting to the dialog's, equals storageCode. Example: stock 50 with
                // 10 reserved and two open lines of 2 x 6 leaves 28.
                if (storageCode.equals(invoiceLine.getString("org_storage_code", invoiceLineDialogs.orgStorageCode))) {
                    ContentValues contentValues = invoiceLine.loadedValues;
                    // A line without a quantity subtracts 0.
                    if (contentValues.containsKey("quantity")) {
                        lineQuantity = contentValues.getAsDouble("quantity").doubleValue() * contentValues.getAsDouble("factor").doubleValue();
                    }
                    available -= lineQuantity;
                }
            }
        }
        return available;
    }

    /**
     * Uses the first non-null default_refund_p from the article's brand, then family, then
     * category. When all are null, or the article does not exist, it uses the
     * general.default_refund setting, which defaults to 100.
     */
    public static double getDefaultRefundPercent(Activity activity, String articleCode) {
        double refundPercent;
        Cursor refundCursor = ApiClient.database.rawQuery("select coalesce(b.default_refund_p, c.default_refund_p, d.default_refund_p) from articles a left join brands b on b.code=a.brand_code left join families c on c.code=a.family_code left join categories d on d.code=a.category_code where a.code=?", new String[]{articleCode});
        if (refundCursor.moveToNext() && !refundCursor.isNull(0)) {
            refundPercent = refundCursor.getDouble(0);
        } else {
            refundPercent = -1;
        }
        refundCursor.close();
        // A stored value of -1 cannot be told apart from no value here, so it also falls through
        // to the setting.
        if (refundPercent != -1) {
            return refundPercent;
        }
        return UserSession.getInstance(activity).settings.getDouble("general.default_refund", 100.0d);
    }

    /**
     * Builds a comma list for an SQL "in (...)" clause. It always starts with 0, and 1 to 5 are
     * added when that digit appears in general.articles_sale. Example: "25" gives "0,2,5". Unlike
     * appendTypeFilter, it adds no -1, and 0 is always present.
     */
    public static String getSaleArticleTypes(Context context) {
        StringBuilder stringBuilder = new StringBuilder("0");
        String saleTypes = UserSession.getInstance(context).settings.getString("general.articles_sale", "");
        if (saleTypes.indexOf(String.valueOf(1)) != -1) {
            stringBuilder.append(",1");
        }
        if (saleTypes.indexOf(String.valueOf(2)) != -1) {
            stringBuilder.append(",2");
        }
        if (saleTypes.indexOf(String.valueOf(3)) != -1) {
            stringBuilder.append(",3");
        }
        if (saleTypes.indexOf(String.valueOf(4)) != -1) {
            stringBuilder.append(",4");
        }
        if (saleTypes.indexOf(String.valueOf(5)) != -1) {
            stringBuilder.append(",5");
        }
        return stringBuilder.toString();
    }

    /**
     * Fills the article detail dialog for the article with the given _id. When no row matches, the
     * dialog is left untouched and only the cursor is closed.
     */
    public static void fillArticleDialog(Context context, int articleId, String storageCode, String priceListCode, Dialog dialog) {
        Cursor articleCursor = ApiClient.database.rawQuery("select a.*,b.description as category_description,f.description as subcategory_description, c.description as family_description,d.description as brand_description,e.description as inv_type_description, g.description as flavor_description from articles a left join categories b on b.code=a.category_code left join families c on c.code=a.family_code left join brands d on d.code=a.brand_code left join inv_types e on e.code=a.inv_type_code left join subcategories f on f.code=a.subcategory_code left join flavors g on g.code=a.flavor_code where a._id=?", new String[]{String.valueOf(articleId)});
        if (articleCursor.moveToNext()) {
            String articleCode = articleCursor.getString(articleCursor.getColumnIndex("code"));
            String articleUnitCode = articleCursor.getString(articleCursor.getColumnIndex("unit_code"));
            // With no price list, price stays 0, and a price list with no matching row also
            // returns 0. Either way the price section is hidden.
            double price = !ApiClient.isEmpty(priceListCode) ? getPriceForArticle(0, articleCode, articleUnitCode, priceListCode) : 0;
            if (price == 0) {
                dialog.findViewById(R.id.priceLayout).setVisibility(View.GONE);
            } else {
                // When general.article_prices is 1, the shown price includes taxes computed for
                // quantity 1, with no customer exclusions and no overrides.
                double shownPrice = UserSession.getInstance(context).settings.getInt(0, "general.article_prices") == 1
                        ? price + computeTaxes(context, price, 1, articleCode, null, null) : price;
                ((TextView) dialog.findViewById(R.id.priceLabel)).setText(context.getString(R.string.price));
                ((TextView) dialog.findViewById(R.id.priceView)).setText(ApiClient.amountFormat.format(shownPrice));
                dialog.findViewById(R.id.priceLayout).setVisibility(View.VISIBLE);
            }
            // The tag stays null when there is no image, so any earlier tag on the view is
            // cleared.
            String imageTag = null;
            String taxNames = buildTaxNames(articleCode, null);
            ((TextView) dialog.findViewById(R.id.taxesView)).setText(ApiClient.isEmpty(taxNames) ? ApiClient.fromHtml("&mdash;") : taxNames);
            dialog.setTitle(articleCursor.getString(articleCursor.getColumnIndex("description")));
            ((TextView) dialog.findViewById(R.id.codeView)).setText(articleCursor.getString(articleCursor.getColumnIndex("code")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.barcodeView), articleCursor.getString(articleCursor.getColumnIndex("barcode")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.aliasView), articleCursor.getString(articleCursor.getColumnIndex("alias")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.categoryView), articleCursor.getString(articleCursor.getColumnIndex("category_code")), articleCursor.getString(articleCursor.getColumnIndex("category_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.subcategoryView), articleCursor.getString(articleCursor.getColumnIndex("subcategory_code")), articleCursor.getString(articleCursor.getColumnIndex("subcategory_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.flavorView), articleCursor.getString(articleCursor.getColumnIndex("flavor_code")), articleCursor.getString(articleCursor.getColumnIndex("flavor_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.familyView), articleCursor.getString(articleCursor.getColumnIndex("family_code")), articleCursor.getString(articleCursor.getColumnIndex("family_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.brandView), articleCursor.getString(articleCursor.getColumnIndex("brand_code")), articleCursor.getString(articleCursor.getColumnIndex("brand_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.invTypeView), articleCursor.getString(articleCursor.getColumnIndex("inv_type_code")), articleCursor.getString(articleCursor.getColumnIndex("inv_type_description")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.boxView), articleCursor.getString(articleCursor.getColumnIndex("box")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.brutWeightView), articleCursor.getString(articleCursor.getColumnIndex("brut_weight")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.unitView), articleCursor.getString(articleCursor.getColumnIndex("unit_code")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.presView), articleCursor.getString(articleCursor.getColumnIndex("pres_code")));
            TextView comboLabel = (TextView) dialog.findViewById(R.id.comboLabel);
            TextView comboView = (TextView) dialog.findViewById(R.id.comboView);
            // 0 and 8 are View.VISIBLE and View.GONE, so the combo section appears only for
            // articles of type 2. The label's visibility then drives the value view and the check
            // below.
            comboLabel.setVisibility(articleCursor.getInt(articleCursor.getColumnIndex("type")) == 2 ? 0 : 8);
            comboView.setVisibility(comboLabel.getVisibility());
            if (comboLabel.getVisibility() == 0) {
                String comboCode = articleCursor.getString(articleCursor.getColumnIndex("code"));
                StringBuilder stringBuilder = new StringBuilder();
                // Lists each component as "code description: quantity unit", with the quantity and
                // unit in bold. The unit is left out when it is empty.
                Cursor comboCursor = ApiClient.database.rawQuery("select b.code,b.description,a.quantity,a.unit_code from articles_in_combos a inner join articles b on b.code=a.article_code where a.combo_code=? order by b.description", new String[]{comboCode});
                while (comboCursor.moveToNext()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("<br/>");
                    }
                    stringBuilder.append(comboCursor.getString(0));
                    stringBuilder.append(" ");
                    stringBuilder.append(comboCursor.getString(1));
                    stringBuilder.append(": <b>");
                    stringBuilder.append(ApiClient.threeDecimalFormat.format(comboCursor.getDouble(2)));
                    if (!ApiClient.isEmpty(comboCursor.getString(3))) {
                        stringBuilder.append(" ");
                        stringBuilder.append(comboCursor.getString(3));
                    }
                    stringBuilder.append("</b>");
                }
                comboCursor.close();
                String comboText = stringBuilder.toString();
                comboView.setText(ApiClient.isEmpty(comboText) ? ApiClient.fromHtml("&mdash;") : ApiClient.fromHtml(comboText));
            }
            String defaultImage = articleCursor.getString(articleCursor.getColumnIndex("default_image"));
            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            if (ApiClient.isEmpty(defaultImage)) {
                imageView.setVisibility(View.GONE);
            } else {
                // The view shows the URL built with true at size 150, while the tag keeps the URL
                // built with false.
                ImageLoader.getInstance(imageView.getContext()).displayImage(ApiClient.buildFileUrl(defaultImage, "articles", true), imageView, 150);
                imageView.setVisibility(View.VISIBLE);
                imageTag = ApiClient.buildFileUrl(defaultImage, "articles", false);
            }
            imageView.setTag(imageTag);
            // The storage passed as storageCode is highlighted. Reserved stock is not added back, and the
            // divisor 1 leaves amounts as they are.
            String stockDetails = buildStockDetails(context, articleCursor.getString(articleCursor.getColumnIndex("code")), storageCode, false, 1);
            TextView stockTextView = (TextView) dialog.findViewById(R.id.stockView);
            stockTextView.setText(ApiClient.isEmpty(stockDetails) ? ApiClient.fromHtml("&mdash;") : ApiClient.fromHtml(stockDetails));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.commentView), articleCursor.getString(articleCursor.getColumnIndex("comment")));
        }
        articleCursor.close();
    }

    /**
     * Returns false when SHOW_REQUIRED_SALE is off or no target is short. Otherwise it shows an
     * information dialog that lists each short article and returns true.
     */
    public static boolean checkRequiredSale(Context context) {
        if (!UserSession.getInstance(context).settings.getBoolean("SHOW_REQUIRED_SALE", false)) {
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String userCode = UserSession.getInstance(context).userCode;
        Calendar calendar = Calendar.getInstance();
        int startOfDay = ApiClient.toEpochSeconds(ApiClient.startOfDay(calendar.getTime()));
        // Targets come from data_extras1 rows of type 113 for the session user. i1 holds the year
        // and i2 the month; Calendar.MONTH is zero-based, so 1 is added.
        Cursor targetCursor = ApiClient.database.rawQuery("select a.p1 as code,b.description,a.f1 as quantity from data_extras1 a inner join articles b on b.code=a.p1 where a.i1=? and a.i2=? and a.user_code=? and a.type=113", new String[]{String.valueOf(calendar.get(1)), String.valueOf(calendar.get(2) + 1), userCode});
        while (targetCursor.moveToNext()) {
            String articleCode = targetCursor.getString(0);
            double requiredQuantity = targetCursor.getDouble(2);
            // Sales are counted only for the current day, from local midnight to 86400 seconds
            // later, for invoices of type 1 or 2 with status 2, 4 or 10. Example: a target of 30
            // with 12 sold lists a need of 18.
            double soldQuantity = DatabaseHelper.queryDouble("select sum(a.quantity) from invoice_details a inner join invoices b on b._id=a.invoice_id where b.create_date>=? and b.create_date<? and a.article_code=? and b.user_code=? and b.type in (1,2) and b.status in (2,4,10)", new String[]{String.valueOf(startOfDay), String.valueOf(startOfDay + 86400), articleCode, userCode});
            // Only articles still short of their target are listed. The missing amount requiredQuantity -
            // soldQuantity is therefore always positive.
            if (soldQuantity < requiredQuantity) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<br/>");
                }
                stringBuilder.append("<small>");
                stringBuilder.append(targetCursor.getString(1));
                stringBuilder.append("<br/>");
                stringBuilder.append("<u>");
                stringBuilder.append(articleCode);
                stringBuilder.append("</u>");
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.required_sm));
                stringBuilder.append(": ");
                stringBuilder.append("<strong>");
                stringBuilder.append(ApiClient.threeDecimalFormat.format(requiredQuantity));
                stringBuilder.append("</strong>");
                stringBuilder.append(" ");
                stringBuilder.append("</strong>");
                stringBuilder.append(context.getString(R.string.sale_sm));
                stringBuilder.append("<strong>");
                stringBuilder.append(": ");
                stringBuilder.append(ApiClient.threeDecimalFormat.format(soldQuantity));
                stringBuilder.append("</strong>");
                stringBuilder.append(" ");
                stringBuilder.append("</strong>");
                stringBuilder.append(context.getString(R.string.need_sm));
                stringBuilder.append("<strong>");
                stringBuilder.append(": ");
                stringBuilder.append(ApiClient.threeDecimalFormat.format(requiredQuantity - soldQuantity));
                stringBuilder.append("</strong>");
                stringBuilder.append("</small>");
            }
        }
        targetCursor.close();
        String message = stringBuilder.toString();
        if (ApiClient.isEmpty(message)) {
            return false;
        }
        ApiClient.buildInfoDialog(context, context.getString(R.string.required_sale), ApiClient.fromHtml(message)).show();
        return true;
    }

    /**
     * Reverses convertFromBase, turning a quantity in the displayed unit back into the base one.
     * The same settings are checked in the same order. Example with INVENTORY.ALT on: altQuantity
     * 9, altUnitFactor 4 and factor 12 give 3.
     */
    public final double convertQuantity(Activity activity, double altQuantity, double factor) {
        if (UserSession.getInstance(activity).settings.getBoolean("INVENTORY.ALT", false)) {
            // This is the reverse of convertFromBase's first branch: multiply by the alternate
            // factor and divide by factor.
            return ApiClient.roundScale(4, (altQuantity * this.altUnitFactor) / factor);
        }
        if (UserSession.getInstance(activity).usesUnitTransforms()) {
            double unitTransformFactor = getUnitTransformFactor(activity, this.code, this.presCode);
            // Multiplies where convertFromBase divides. A factor of 0 leaves altQuantity unchanged.
            return unitTransformFactor != 0 ? altQuantity * unitTransformFactor : altQuantity;
        } else {
            if (UserSession.getInstance(activity).usesWeightType() && this.weightType != 2) {
                return altQuantity;
            }
            // Example: altQuantity 4, brutWeight 2.5 and factor 1 give 10. Unlike convertFromBase,
            // this branch does not round, and a brutWeight of 0 gives 0.
            return (altQuantity * this.brutWeight) / factor;
        }
    }

    /**
     * For types 0 to 4 and 7, lotType is raised to at least 1, so lotType 0 gives 1 and 6 gives 6.
     * Every other type gives 0.
     */
    public final int getLotSize() {
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                return Math.max(this.lotType, 1);
            default:
                return 0;
        }
    }

    /**
     * Clears both flags and then sets them from the first case that applies: weight-type mode, the
     * contextType test, or the units table. altQuantityIsFloat can become true only in the units
     * case. It is public and can be called again with another unit after construction.
     */
    public final void updateFloatFlags(Context context, String unit) {
        this.quantityIsFloat = false;
        this.altQuantityIsFloat = false;
        boolean weightTypeMode = UserSession.getInstance(context).usesWeightType();
        String sql = "select is_float from units where code=?";
        if (weightTypeMode) {
            this.quantityIsFloat = this.weightType == 2;
            return;
        } else if ("servifreno".equals(UserSession.getInstance(context).contextType)) {
            this.quantityIsFloat = this.weightType == 1;
            return;
        } else if (!ApiClient.isEmpty(unit)) {
            // otherwise the units decide whether fractional quantities are allowed
            this.quantityIsFloat = DatabaseHelper.queryInt(sql, new String[]{unit}) == 1;
            // is_float must equal 1 for the unit to allow fractions. An empty altUnitCode leaves
            // altQuantityIsFloat false without a query.
            this.altQuantityIsFloat = !ApiClient.isEmpty(this.altUnitCode) && DatabaseHelper.queryInt(sql, new String[]{this.altUnitCode}) == 1;
            return;
        } else {
            // With no unit, both flags stay false as cleared above.
            return;
        }
    }
}
