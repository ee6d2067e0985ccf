package app.invoice;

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
    public String altUnitCode;
    public double altUnitFactor;
    public boolean altQuantityIsFloat;
    public double baseQuantity;
    public final String brandCode;
    public final double brutWeight;
    public final String categoryCode;
    public final int comboType;
    public final String comment;
    public final double cost;
    public final String description;
    public final String familyCode;
    public final String invTypeCode;
    public int lotStatus;
    public final int lotType;
    public final double lotMaxQuantity;
    public double maxDiscountPercent;
    public final double minProfitPercent;
    public final double netWeight;
    public final String presCode;
    public boolean quantityIsFloat;
    public final int status;
    public final String subcategoryCode;
    public final int type;
    public final String unitCode;
    public double valueLowLimitPercent;
    public double valueHighLimitPercent;
    public final int weightType;
    public final int weightTypeQuantity;

    public Article(Context context, Cursor cursor) {
        // A column missing from the cursor gives "" for text and 0 for numbers. cost, min_profit_p
        // and lot_max_quantity fall back to -1 instead, and the last two also become -1 when the
        // value is null.
        code = cursor.getColumnIndex("code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("code"));
        description = cursor.getColumnIndex("description") == -1 ? "" : cursor.getString(cursor.getColumnIndex("description"));
        baseQuantity = 0;
        lotStatus = 0;
        // -1 marks these price limits as not set.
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
        // altUnitCode must be assigned before updateFloatFlags at the end of the constructor,
        // which reads it.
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
        updateFloatFlags(context, unitCode);
    }

    public static void appendTypeFilter(String str, StringBuilder sb) {
        // A null or empty str adds no filter at all.
        if (ApiClient.isEmpty(str)) {
            return;
        }
        sb.append(" and ");
        sb.append("a.type");
        sb.append(" in (");
        // -1 always opens the list, so "in (...)" is never empty even when str holds none of the
        // digits 0 to 5. Matching is by single characters: "024" appends " and a.type in
        // (-1,0,2,4)", and digits above 5 are ignored.
        sb.append(-1);
        if (str.indexOf(String.valueOf(0)) != -1) {
            sb.append(",");
            sb.append(0);
        }
        if (str.indexOf(String.valueOf(1)) != -1) {
            sb.append(",");
            sb.append(1);
        }
        if (str.indexOf(String.valueOf(2)) != -1) {
            sb.append(",");
            sb.append(2);
        }
        if (str.indexOf(String.valueOf(3)) != -1) {
            sb.append(",");
            sb.append(3);
        }
        if (str.indexOf(String.valueOf(4)) != -1) {
            sb.append(",");
            sb.append(4);
        }
        if (str.indexOf(String.valueOf(5)) != -1) {
            sb.append(",");
            sb.append(5);
        }
        sb.append(")");
    }

    public static double getComboAvailable(String str, String str2) {
        int startOfDay = ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()));
        Cursor rawQuery = ApiClient.database.rawQuery("select * from combo_inventory where code=?", new String[]{str});
        double d;
        double d2;
        double d3;
        if (rawQuery.moveToNext()) {
            d3 = rawQuery.getDouble(rawQuery.getColumnIndex("inventory"));
            d = rawQuery.getDouble(rawQuery.getColumnIndex("inventory_used"));
            d2 = rawQuery.getDouble(rawQuery.getColumnIndex("inventory_per_customer"));
        } else {
            d3 = -1;
            d = 0;
            d2 = 0;
        }
        rawQuery.close();
        // With no combo_inventory row the result is -1 and no other table is read.
        if (d3 == -1) {
            return -1;
        }
        rawQuery = ApiClient.database.rawQuery("select * from combo_inventory_per_customer where code=? and customer_code=?", new String[]{str, str2});
        double d4;
        if (rawQuery.moveToNext()) {
            d4 = rawQuery.getDouble(rawQuery.getColumnIndex("inventory_used"));
            // A non-null inventory on the customer row replaces the combo's default limit per
            // customer.
            if (!rawQuery.isNull(rawQuery.getColumnIndex("inventory"))) {
                d2 = rawQuery.getDouble(rawQuery.getColumnIndex("inventory"));
            }
        } else {
            d4 = 0;
        }
        rawQuery.close();
        rawQuery = ApiClient.database.rawQuery("select _id,code,customer_code from invoices where create_date>=? and status in (0,1,2,4,10)", new String[]{String.valueOf(startOfDay)});
        while (rawQuery.moveToNext()) {
            int i = rawQuery.getInt(rawQuery.getColumnIndex("_id"));
            String string2 = rawQuery.getString(rawQuery.getColumnIndex("customer_code"));
            // The list of counted combo ids is rebuilt for each invoice, so the same combo id is
            // skipped only within one invoice and is counted again on another.
            ArrayList<String> arrayList = new ArrayList<>();
            // The sort puts rows with _id <= 0 before rows with _id > 0, each group ordered by
            // absolute id. A combo.quantity row is credited to whichever combo.id and combo.code
            // rows were read last, so the id and code of a line must sort ahead of its quantity.
            Cursor rawQuery2 = ApiClient.database.rawQuery("select code,value from invoice_detail_params where invoice_detail_id in (select _id from invoice_details where invoice_id=?) and code in (?, ?, ?) and processed=0 order by _id>0, abs(_id)", new String[]{String.valueOf(i), "combo.id", "combo.code", "combo.quantity"});
            String str3 = "";
            String str4 = "";
            while (rawQuery2.moveToNext()) {
                String string = rawQuery2.getString(0);
                String string3 = rawQuery2.getString(1);
                if ("combo.id".equals(string)) {
                    str3 = string3;
                } else if ("combo.code".equals(string)) {
                    str4 = string3;
                } else if ("combo.quantity".equals(string) && arrayList.indexOf(str3) == -1) {
                    // each combo line is counted only once
                    double parseDouble = Double.parseDouble(string3);
                    if (str4.equals(str)) {
                        d += parseDouble;
                        if (string2.equals(str2)) {
                            d4 += parseDouble;
                        }
                    }
                    arrayList.add(str3);
                }
            }
            rawQuery2.close();
        }
        rawQuery.close();
        // Returns the smaller of what is left overall and what is left for this customer, neither
        // below zero. Example: inventory 10 with 4 used, a limit of 3 per customer with 1 used,
        // and 2 more on today's unprocessed lines of this customer: min(max(10-6,0), max(3-3,0)) =
        // 0.
        return Math.min(Math.max(d3 - d, 0), Math.max(d2 - d4, 0));
    }

    public static String buildTaxNames(String str, HashMap hashMap) {
        StringBuilder stringBuilder = new StringBuilder();
        String str2 = "select b.code,b.description from articles_in_taxes a inner join taxes b on b.code=a.tax_code where a.article_code=? order by b.description";
        Cursor rawQuery = ApiClient.database.rawQuery(str2, new String[]{str});
        while (rawQuery.moveToNext()) {
            if (stringBuilder.length() > 0) {
                // Lines are joined with CRLF, and no trailing separator is added.
                stringBuilder.append("\r\n");
            }
            String string = rawQuery.getString(0);
            String string2 = rawQuery.getString(1);
            if (hashMap != null && hashMap.containsKey(string)) {
                // An override only changes the label. The lines stay ordered by the taxes' own
                // descriptions.
                string2 = ((TaxOverride) hashMap.get(string)).label;
            }
            stringBuilder.append(string2);
        }
        rawQuery.close();
        return stringBuilder.toString();
    }

    public static double computeTaxes(Context context, double d, double d2, String str, String str2, HashMap hashMap) {
        double d3 = 0;
        int i = UserSession.getInstance(context).settings.getInt(4, "ROUNDING.SALE.DETAIL.TAX");
        if (str2 == null) {
            str2 = "";
        }
        SparseArray sparseArray = new SparseArray();
        // Taxes are read in descending sequence, so a tax that feeds another tax's base is
        // computed before the tax it feeds. Customer exclusions drop a tax entirely.
        Cursor rawQuery = ApiClient.database.rawQuery("select b.value,b.code,b.index_,b.is_percentage,a.factor,b.apply from articles_in_taxes a inner join taxes b on b.code=a.tax_code where a.article_code=? and not exists(select c.customer_code from customers_exclude_taxes c where c.tax_code=b.code and c.customer_code=?) order by b.sequence desc", new String[]{str, str2});
        while (rawQuery.moveToNext()) {
            int i2 = rawQuery.getInt(rawQuery.getColumnIndex("index_"));
            double d4 = rawQuery.getDouble(rawQuery.getColumnIndex("value"));
            double d5 = rawQuery.getDouble(rawQuery.getColumnIndex("factor"));
            boolean z = rawQuery.getInt(rawQuery.getColumnIndex("is_percentage")) == 1;
            String string = rawQuery.getString(1);
            if (hashMap != null && hashMap.containsKey(string)) {
                d4 = ((TaxOverride) hashMap.get(string)).value;
                z = ((TaxOverride) hashMap.get(string)).percentage;
            }
            double d6 = ((Double) sparseArray.get(i2, Double.valueOf(0))).doubleValue();
            // Percentage taxes apply to d and fixed taxes to d2, each scaled by the article's
            // factor, with any amount already stored under this tax's index_ added to the base.
            // The result is rounded to the configured scale, default 4, and is never negative.
            double max = Math.max(ApiClient.roundScale(i, z ? ((d5 * d) + d6) * d4 * 0.01d : ((d5 * d2) + d6) * d4), 0);
            String string2 = rawQuery.getString(rawQuery.getColumnIndex("apply"));
            if (string2 == null) {
                string2 = "TOT";
            }
            // apply is a comma list of TOT (add to the total) and TAXn (store the amount under
            // index n and also add it). Example with base 100: a 10% tax with apply TAX1 stores 10
            // and adds 10; a later 5% tax with index_ 1 and TOT gives (100+10)*5*0.01 = 5.5, so
            // the total is 15.5.
            for (String str3 : string2.split(",")) {
                if ("TOT".equals(str3)) {
                    d3 += max;
                } else if (str3.startsWith("TAX")) {
                    // i2 is reused here as the target index named in apply, not the row's own
                    // index_.
                    i2 = Integer.parseInt(str3.substring(3));
                    // Whatever is already stored under index n is added in before storing, so
                    // repeated TAXn contributions accumulate.
                    sparseArray.put(i2, Double.valueOf(max + ((Double) sparseArray.get(i2, Double.valueOf(0))).doubleValue()));
                    if (!Arrays.asList(string2.split(",")).contains("TOT")) {
                        d3 += max;
                    }
                }
            }
        }
        rawQuery.close();
        return d3;
    }

    /**
     * The branches are checked in a fixed order: alternate inventory, then unit transforms, then
     * weight type, then gross weight. convertQuantity follows the same order in the opposite
     * direction.
     */
    public final double convertFromBase(Context context, double d, double d2) {
        if (UserSession.getInstance(context).settings.getBoolean("INVENTORY.ALT", false)) {
            // A zero alternate factor yields 0, not a division by zero. Example: 12 * 1 / 6 = 2.0
            // at four decimals.
            return this.altUnitFactor == 0 ? 0 : ApiClient.roundScale(4, (d * d2) / this.altUnitFactor);
        } else if (UserSession.getInstance(context).usesUnitTransforms()) {
            double unitTransformFactor = getUnitTransformFactor(context, this.code, this.presCode);
            // A transform factor of 0 means no transform was found, and the quantity is returned
            // unchanged.
            return unitTransformFactor != 0 ? d / unitTransformFactor : d;
        } else if (UserSession.getInstance(context).usesWeightType() && this.weightType != 2) {
            return d;
        } else {
            // Without a gross weight the quantity is only multiplied. Otherwise it is rounded to
            // whole units, e.g. 10 * 3 / 4 = 7.5 rounded to scale 0.
            return this.brutWeight == 0 ? d * d2 : ApiClient.roundScale(0, (d * d2) / this.brutWeight);
        }
    }

    public static String buildStockDetails(Context context, String str, String str2, boolean z, double d) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean z2 = UserSession.getInstance(context).settings.getBoolean("INVENTORY.ALT", false);
        StringBuilder stringBuilder2 = new StringBuilder("select a.stock-a.reserved,b.description,a.storage_code,a.reserved");
        // Column 4 and the join to articles exist only with alternate inventory on, and
        // getDouble(4) below is only reached in that case.
        if (z2) {
            stringBuilder2.append(",a.stock_alt-a.reserved_alt");
        }
        stringBuilder2.append(" from inventory a inner join storages b on a.storage_code=b.code and b.user_code=?");
        if (z2) {
            stringBuilder2.append(" inner join articles c on a.article_code=c.code");
        }
        stringBuilder2.append(" where a.article_code=? order by a.storage_code");
        Cursor rawQuery = ApiClient.database.rawQuery(stringBuilder2.toString(), new String[]{UserSession.getInstance(context).userCode, str});
        while (rawQuery.moveToNext()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("<br/>");
            }
            double d3 = rawQuery.getDouble(0);
            if (z) {
                // With z set, the reserved quantity is added back, so the full stock is shown.
                d3 += rawQuery.getDouble(3);
            }
            // storages other than the given one are greyed out
            boolean z3 = !rawQuery.getString(2).equals(str2);
            if (z3) {
                stringBuilder.append("<font color=\"#8f8f8f\">");
            }
            stringBuilder.append(rawQuery.getString(1));
            stringBuilder.append(": <b>");
            DecimalFormat decimalFormat = ApiClient.threeDecimalFormat;
            // A divisor of 0 means no division.
            if (d != 0) {
                d3 /= d;
            }
            stringBuilder.append(decimalFormat.format(d3));
            stringBuilder.append("</b>");
            if (z2) {
                double d2 = rawQuery.getDouble(4);
                stringBuilder.append(" / ");
                if (d != 0) {
                    d2 /= d;
                }
                // The alternate amount is rounded to two decimals but still printed with the
                // three-decimal format.
                stringBuilder.append(decimalFormat.format(ApiClient.roundScale(2, d2)));
            }
            if (z3) {
                stringBuilder.append("</font>");
            }
        }
        rawQuery.close();
        return stringBuilder.toString();
    }

    public static double getArticlePrice(double d, int i, String str, String str2, String str3) {
        // A null unit code falls back to the article's own unit.
        if (str2 == null) {
            str2 = DatabaseHelper.queryString("select unit_code from articles where code=?", new String[]{str});
        }
        // A timestamp of 0 means now, in seconds.
        if (i == 0) {
            i = (int) (new Date().getTime() / 1000);
        }
        String format = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(i));
        // The date is formatted with ApiClient.dateFormatIso and must fall inside
        // valid_from..valid_to, inclusive at both ends. If several ranges match, only the first
        // row returned is used.
        Cursor rawQuery = ApiClient.database.rawQuery("select value from article_prices where article_code=? and unit_code=? and price_list_code=? and (? between valid_from and valid_to)", new String[]{str, str2, str3, format});
        if (rawQuery.moveToNext()) {
            d = rawQuery.getDouble(0);
        }
        rawQuery.close();
        // d is returned unchanged when no price row matches.
        return d;
    }

    public static PriceInfo getPriceInfo(int i, String str, String str2, String str3) {
        if (i == 0) {
            i = (int) (new Date().getTime() / 1000);
        }
        String format = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(i));
        PriceInfo priceInfo = new PriceInfo();
        Cursor rawQuery = ApiClient.database.rawQuery("select value,max_discount_p,value_low_limit_p,value_high_limit_p,type from article_prices where article_code=? and unit_code=? and price_list_code=? and (? between valid_from and valid_to)", new String[]{str, str2, str3, format});
        if (rawQuery.moveToNext()) {
            priceInfo.value = rawQuery.getDouble(0);
            // Null limits become -1. found stays false and the other fields keep their defaults
            // when no row matches.
            priceInfo.maxDiscountPercent = rawQuery.isNull(1) ? -1 : rawQuery.getDouble(1);
            priceInfo.valueLowLimitPercent = rawQuery.isNull(2) ? -1 : rawQuery.getDouble(2);
            priceInfo.valueHighLimitPercent = rawQuery.isNull(3) ? -1 : rawQuery.getDouble(3);
            priceInfo.type = rawQuery.getInt(4);
            priceInfo.found = true;
        }
        rawQuery.close();
        return priceInfo;
    }

    public static double getPriceForArticle(int i, String str, String str2, String str3) {
        // Returns 0 when no price is found.
        return getArticlePrice(0, i, str, str2, str3);
    }

    public static double getUnitTransformFactor(Context context, String str, String str2) {
        // With unit transforms on, presentation DP and a type 127 data_extras1 row for the
        // article, 0 is returned, and callers then leave the quantity unconverted.
        if (UserSession.getInstance(context).usesUnitTransforms() && "DP".equals(str2) && DatabaseHelper.queryInt("select _id from data_extras1 where type=? and p1=?", new String[]{"127", str}) != 0) {
            return 0;
        }
        String[] args = new String[]{str, "UN", str2 == null ? "" : str2};
        double queryDouble = DatabaseHelper.queryDouble("select value from unit_transforms where article_code=? and from_unit_code=? and to_unit_code=? limit 1", args);
        if (queryDouble == 0) {
            // fall back to the inverse transform
            queryDouble = DatabaseHelper.queryDouble("select value from unit_transforms where article_code=? and to_unit_code=? and from_unit_code=? limit 1", args);
            if (queryDouble != 0) {
                queryDouble = 1 / queryDouble;
            }
        }
        return queryDouble;
    }

    public static double getAvailableStock(String str, String str2, InvoiceLineDialogs invoiceLineDialogs) {
        // With no storage code the result is 0 and the inventory is not read.
        if (ApiClient.isEmpty(str2)) {
            return 0;
        }
        double queryDouble = DatabaseHelper.queryDouble("select stock-reserved from inventory where article_code=? and storage_code=?", new String[]{str, str2});
        if (invoiceLineDialogs != null && invoiceLineDialogs.linesByArticle.containsKey(str)) {
            SparseArray sparseArray = (SparseArray) invoiceLineDialogs.linesByArticle.get(str);
            for (int i = 0; i < sparseArray.size(); i++) {
                double d = 0;
                LineBuilder invoiceLine = (LineBuilder) sparseArray.valueAt(i);
                // In-progress lines are subtracted as quantity times factor, but only when their
                // origin storage, defaulting to the dialog's, equals str2. Example: stock 50 with
                // 10 reserved and two open lines of 2 x 6 leaves 28.
                if (str2.equals(invoiceLine.getString("org_storage_code", invoiceLineDialogs.orgStorageCode))) {
                    ContentValues contentValues = invoiceLine.loadedValues;
                    if (contentValues.containsKey("quantity")) {
                        d = contentValues.getAsDouble("quantity").doubleValue() * contentValues.getAsDouble("factor").doubleValue();
                    }
                    queryDouble -= d;
                }
            }
        }
        return queryDouble;
    }

    public static double getDefaultRefundPercent(Activity activity, String str) {
        double d;
        // The refund percent comes from the brand first, then the family, then the category.
        Cursor rawQuery = ApiClient.database.rawQuery("select coalesce(b.default_refund_p, c.default_refund_p, d.default_refund_p) from articles a left join brands b on b.code=a.brand_code left join families c on c.code=a.family_code left join categories d on d.code=a.category_code where a.code=?", new String[]{str});
        if (rawQuery.moveToNext() && !rawQuery.isNull(0)) {
            d = rawQuery.getDouble(0);
        } else {
            d = -1;
        }
        rawQuery.close();
        // When no row or value is found, and also when the stored value is -1, the
        // general.default_refund setting is used, default 100.
        if (d != -1) {
            return d;
        }
        return UserSession.getInstance(activity).settings.getDouble("general.default_refund", 100.0d);
    }

    public static String getSaleArticleTypes(Context context) {
        // Type 0 is always included, and the rest are chosen by which digits appear in the
        // setting. Example: "135" gives "0,1,3,5".
        StringBuilder stringBuilder = new StringBuilder("0");
        String string = UserSession.getInstance(context).settings.getString("general.articles_sale", "");
        if (string.indexOf(String.valueOf(1)) != -1) {
            stringBuilder.append(",1");
        }
        if (string.indexOf(String.valueOf(2)) != -1) {
            stringBuilder.append(",2");
        }
        if (string.indexOf(String.valueOf(3)) != -1) {
            stringBuilder.append(",3");
        }
        if (string.indexOf(String.valueOf(4)) != -1) {
            stringBuilder.append(",4");
        }
        if (string.indexOf(String.valueOf(5)) != -1) {
            stringBuilder.append(",5");
        }
        return stringBuilder.toString();
    }

    public static void fillArticleDialog(Context context, int i, String str, String str2, Dialog dialog) {
        Cursor rawQuery = ApiClient.database.rawQuery("select a.*,b.description as category_description,f.description as subcategory_description, c.description as family_description,d.description as brand_description,e.description as inv_type_description, g.description as flavor_description from articles a left join categories b on b.code=a.category_code left join families c on c.code=a.family_code left join brands d on d.code=a.brand_code left join inv_types e on e.code=a.inv_type_code left join subcategories f on f.code=a.subcategory_code left join flavors g on g.code=a.flavor_code where a._id=?", new String[]{String.valueOf(i)});
        if (rawQuery.moveToNext()) {
            String string2 = rawQuery.getString(rawQuery.getColumnIndex("code"));
            String string3 = rawQuery.getString(rawQuery.getColumnIndex("unit_code"));
            // Without a price list, or with a price of 0, the price row is hidden. Visibility 8 is
            // GONE and 0 is VISIBLE.
            double price = !ApiClient.isEmpty(str2) ? getPriceForArticle(0, string2, string3, str2) : 0;
            if (price == 0) {
                dialog.findViewById(R.id.priceLayout).setVisibility(8);
            } else {
                // With general.article_prices set to 1, the shown price includes taxes for a
                // quantity of 1, with no customer exclusions and no overrides.
                double d = UserSession.getInstance(context).settings.getInt(0, "general.article_prices") == 1
                        ? price + computeTaxes(context, price, 1, string2, null, null) : price;
                ((TextView) dialog.findViewById(R.id.priceLabel)).setText(context.getString(R.string.price));
                ((TextView) dialog.findViewById(R.id.priceView)).setText(ApiClient.amountFormat.format(d));
                dialog.findViewById(R.id.priceLayout).setVisibility(0);
            }
            String imageTag = null;
            String taxNames = buildTaxNames(string2, null);
            ((TextView) dialog.findViewById(R.id.taxesView)).setText(ApiClient.isEmpty(taxNames) ? ApiClient.fromHtml("&mdash;") : taxNames);
            dialog.setTitle(rawQuery.getString(rawQuery.getColumnIndex("description")));
            ((TextView) dialog.findViewById(R.id.codeView)).setText(rawQuery.getString(rawQuery.getColumnIndex("code")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.barcodeView), rawQuery.getString(rawQuery.getColumnIndex("barcode")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.aliasView), rawQuery.getString(rawQuery.getColumnIndex("alias")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.categoryView), rawQuery.getString(rawQuery.getColumnIndex("category_code")), rawQuery.getString(rawQuery.getColumnIndex("category_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.subcategoryView), rawQuery.getString(rawQuery.getColumnIndex("subcategory_code")), rawQuery.getString(rawQuery.getColumnIndex("subcategory_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.flavorView), rawQuery.getString(rawQuery.getColumnIndex("flavor_code")), rawQuery.getString(rawQuery.getColumnIndex("flavor_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.familyView), rawQuery.getString(rawQuery.getColumnIndex("family_code")), rawQuery.getString(rawQuery.getColumnIndex("family_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.brandView), rawQuery.getString(rawQuery.getColumnIndex("brand_code")), rawQuery.getString(rawQuery.getColumnIndex("brand_description")));
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.invTypeView), rawQuery.getString(rawQuery.getColumnIndex("inv_type_code")), rawQuery.getString(rawQuery.getColumnIndex("inv_type_description")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.boxView), rawQuery.getString(rawQuery.getColumnIndex("box")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.brutWeightView), rawQuery.getString(rawQuery.getColumnIndex("brut_weight")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.unitView), rawQuery.getString(rawQuery.getColumnIndex("unit_code")));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.presView), rawQuery.getString(rawQuery.getColumnIndex("pres_code")));
            TextView comboLabel = (TextView) dialog.findViewById(R.id.comboLabel);
            TextView comboView = (TextView) dialog.findViewById(R.id.comboView);
            // The combo contents are listed only for articles of type 2.
            comboLabel.setVisibility(rawQuery.getInt(rawQuery.getColumnIndex("type")) == 2 ? 0 : 8);
            comboView.setVisibility(comboLabel.getVisibility());
            if (comboLabel.getVisibility() == 0) {
                String string6 = rawQuery.getString(rawQuery.getColumnIndex("code"));
                StringBuilder stringBuilder = new StringBuilder();
                Cursor query = ApiClient.database.rawQuery("select b.code,b.description,a.quantity,a.unit_code from articles_in_combos a inner join articles b on b.code=a.article_code where a.combo_code=? order by b.description", new String[]{string6});
                while (query.moveToNext()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("<br/>");
                    }
                    stringBuilder.append(query.getString(0));
                    stringBuilder.append(" ");
                    stringBuilder.append(query.getString(1));
                    stringBuilder.append(": <b>");
                    stringBuilder.append(ApiClient.threeDecimalFormat.format(query.getDouble(2)));
                    if (!ApiClient.isEmpty(query.getString(3))) {
                        stringBuilder.append(" ");
                        stringBuilder.append(query.getString(3));
                    }
                    stringBuilder.append("</b>");
                }
                query.close();
                String stringBuilder2 = stringBuilder.toString();
                comboView.setText(ApiClient.isEmpty(stringBuilder2) ? ApiClient.fromHtml("&mdash;") : ApiClient.fromHtml(stringBuilder2));
            }
            String string7 = rawQuery.getString(rawQuery.getColumnIndex("default_image"));
            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            if (ApiClient.isEmpty(string7)) {
                imageView.setVisibility(8);
            } else {
                // The view shows the image at size 150, and the tag holds the other URL form. The
                // tag is set to null when there is no image, so an earlier tag does not linger.
                ImageLoader.getInstance(imageView.getContext()).displayImage(ApiClient.buildFileUrl(string7, "articles", true), imageView, 150);
                imageView.setVisibility(0);
                imageTag = ApiClient.buildFileUrl(string7, "articles", false);
            }
            imageView.setTag(imageTag);
            // The storage passed as str is highlighted. Reserved stock is not added back, and the
            // divisor 1 leaves amounts as they are.
            String string = buildStockDetails(context, rawQuery.getString(rawQuery.getColumnIndex("code")), str, false, 1);
            TextView textView4 = (TextView) dialog.findViewById(R.id.stockView);
            textView4.setText(ApiClient.isEmpty(string) ? ApiClient.fromHtml("&mdash;") : ApiClient.fromHtml(string));
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.commentView), rawQuery.getString(rawQuery.getColumnIndex("comment")));
        }
        rawQuery.close();
    }

    public static boolean checkRequiredSale(Context context) {
        if (!UserSession.getInstance(context).settings.getBoolean("SHOW_REQUIRED_SALE", false)) {
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String str = UserSession.getInstance(context).userCode;
        Calendar instance = Calendar.getInstance();
        int startOfDay = ApiClient.toEpochSeconds(ApiClient.startOfDay(instance.getTime()));
        // Calendar field 1 is YEAR and field 2 is MONTH, which counts from zero, hence the +1.
        // Targets are per user and per calendar month.
        Cursor rawQuery = ApiClient.database.rawQuery("select a.p1 as code,b.description,a.f1 as quantity from data_extras1 a inner join articles b on b.code=a.p1 where a.i1=? and a.i2=? and a.user_code=? and a.type=113", new String[]{String.valueOf(instance.get(1)), String.valueOf(instance.get(2) + 1), str});
        while (rawQuery.moveToNext()) {
            String string = rawQuery.getString(0);
            double d = rawQuery.getDouble(2);
            // Sales are counted for today only, in the window [startOfDay, startOfDay + 86400)
            // seconds.
            double queryDouble = DatabaseHelper.queryDouble("select sum(a.quantity) from invoice_details a inner join invoices b on b._id=a.invoice_id where b.create_date>=? and b.create_date<? and a.article_code=? and b.user_code=? and b.type in (1,2) and b.status in (2,4,10)", new String[]{String.valueOf(startOfDay), String.valueOf(startOfDay + 86400), string, str});
            // Only articles still short of their target are listed. The missing amount d -
            // queryDouble is therefore always positive.
            if (queryDouble < d) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<br/>");
                }
                stringBuilder.append("<small>");
                stringBuilder.append(rawQuery.getString(1));
                stringBuilder.append("<br/>");
                stringBuilder.append("<u>");
                stringBuilder.append(string);
                stringBuilder.append("</u>");
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.required_sm));
                stringBuilder.append(": ");
                stringBuilder.append("<strong>");
                stringBuilder.append(ApiClient.threeDecimalFormat.format(d));
                stringBuilder.append("</strong>");
                stringBuilder.append(" ");
                stringBuilder.append("</strong>");
                stringBuilder.append(context.getString(R.string.sale_sm));
                stringBuilder.append("<strong>");
                stringBuilder.append(": ");
                stringBuilder.append(ApiClient.threeDecimalFormat.format(queryDouble));
                stringBuilder.append("</strong>");
                stringBuilder.append(" ");
                stringBuilder.append("</strong>");
                stringBuilder.append(context.getString(R.string.need_sm));
                stringBuilder.append("<strong>");
                stringBuilder.append(": ");
                stringBuilder.append(ApiClient.threeDecimalFormat.format(d - queryDouble));
                stringBuilder.append("</strong>");
                stringBuilder.append("</small>");
            }
        }
        rawQuery.close();
        String stringBuilder2 = stringBuilder.toString();
        // Returns true only when a dialog was shown, and false when the setting is off or every
        // target is met.
        if (ApiClient.isEmpty(stringBuilder2)) {
            return false;
        }
        ApiClient.buildInfoDialog(context, context.getString(R.string.required_sale), ApiClient.fromHtml(stringBuilder2)).show();
        return true;
    }

    public final double convertQuantity(Activity activity, double d, double d2) {
        if (UserSession.getInstance(activity).settings.getBoolean("INVENTORY.ALT", false)) {
            // This is the reverse of convertFromBase's first branch: multiply by the alternate
            // factor and divide by d2.
            return ApiClient.roundScale(4, (d * this.altUnitFactor) / d2);
        }
        if (UserSession.getInstance(activity).usesUnitTransforms()) {
            double unitTransformFactor = getUnitTransformFactor(activity, this.code, this.presCode);
            // Multiplies where convertFromBase divides. A factor of 0 leaves d unchanged.
            return unitTransformFactor != 0 ? d * unitTransformFactor : d;
        } else {
            if (UserSession.getInstance(activity).usesWeightType() && this.weightType != 2) {
                return d;
            }
            return (d * this.brutWeight) / d2;
        }
    }

    public final int getLotSize() {
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                // Types 0 to 4 and 7 have a lot size of at least 1. Every other type returns 0.
                return Math.max(this.lotType, 1);
            default:
                return 0;
        }
    }

    public final void updateFloatFlags(Context context, String str) {
        this.quantityIsFloat = false;
        this.altQuantityIsFloat = false;
        boolean z = UserSession.getInstance(context).usesWeightType();
        String str2 = "select is_float from units where code=?";
        // The checks run in order and the first match wins. In weight type mode only weight type 2
        // allows fractions, and altQuantityIsFloat stays false.
        if (z) {
            this.quantityIsFloat = this.weightType == 2;
            return;
        } else if ("servifreno".equals(UserSession.getInstance(context).contextType)) {
            this.quantityIsFloat = this.weightType == 1;
            return;
        } else if (!ApiClient.isEmpty(str)) {
            // otherwise the units decide whether fractional quantities are allowed
            this.quantityIsFloat = DatabaseHelper.queryInt(str2, new String[]{str}) == 1;
            this.altQuantityIsFloat = !ApiClient.isEmpty(this.altUnitCode) && DatabaseHelper.queryInt(str2, new String[]{this.altUnitCode}) == 1;
            return;
        } else {
            return;
        }
    }
}
