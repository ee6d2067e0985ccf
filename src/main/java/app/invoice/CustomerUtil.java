/*
 * Provides customer helpers for a sales app that works on a local SQLite database. They resolve
 * discounts, sum balances and overdue debts, check credit policy before an invoice, find customers
 * near a position, and fill contact and detail dialogs. getDiscount picks one of four strategies
 * from session settings. Most strategies call queryDiscount from the most specific filter to the
 * least specific until a value other than -1 comes back, and combineDiscounts merges the results.
 * Balances are kept in the static balanceCache until the map is cleared, as clearBalanceCache
 * does. checkCustomerPolicy uses countExpiredInvoices, getExpiredDays and getBalance, and shows an
 * error dialog on the first rule that fails.
 */
package app.invoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;

import app.util.SoundPlayer;

import com.velvonix.mobilesales2.DatabaseListActivity;
import com.velvonix.mobilesales2.InvoiceHeaderEditActivity;
import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers plus a small immutable value type; instances are only built by
 * findNearbyCustomers, one per nearby address.
 */
public final class CustomerUtil {

    /**
     * Clave para el cache de los balances: [código del cliente]:[código del punto de venta]:[mostrar todos los puntos de ventas]
     */
    public static final HashMap<String, Double> balanceCache = new HashMap<String, Double>();

    /**
     * The fields are set once in the constructor. findNearbyCustomers fills customerCode from
     * customers.code, addressCode from customer_addresses.code and referenceCode from cursor
     * column 3, which is the column added by appendCustomerNameColumn.
     */
    public final String customerCode;
    public final String addressCode;
    public final String referenceCode;
    /**
     * Kilometres from the searched point, as returned by ApiClient.distanceKm and compared against
     * the radius converted from metres.
     */
    public final double distance;

    /**
     * Sorts nearest first. It is a raw Comparator that casts both arguments, so it only works on
     * lists holding CustomerUtil objects; anything else throws ClassCastException.
     */
    public static final Comparator BY_DISTANCE = new Comparator() {

        public int compare(final Object k1, final Object k2) {
            final CustomerUtil u1 = (CustomerUtil) k1;
            final CustomerUtil u2 = (CustomerUtil) k2;
            return u1.distance > u2.distance ? 1 : -1;
        }
    };

    /**
     * Distance comes first in the parameter list, unlike the field order, so check call sites when
     * adding arguments.
     */
    public CustomerUtil(final double distance, final String customerCode, final String addressCode, final String referenceCode) {
        this.customerCode = customerCode;
        this.addressCode = addressCode;
        this.referenceCode = referenceCode;
        this.distance = distance;
    }

    /**
     * Empties every cached sum. Call it after balance_debit rows change, because getBalance
     * returns a cached entry without querying again.
     */
    public static void clearBalanceCache() {
        balanceCache.clear();
    }

    /**
     * Takes percentages (0 to 100) and returns a percentage clamped to 0..100. With method 1, 10
     * and 5 give 15, and 80 and 30 give 100. Otherwise 10 and 5 give (0.1 + 0.05 * 0.9) * 100 =
     * 14.5. Both modes are symmetric, and combine(0, x) returns x clamped, which getDiscount
     * relies on when it starts accumulating from 0.
     */
    public static double combineDiscounts(final Context context, final double discount1, final double discount2) {
        // if the "discounts are added" option is enabled, add.
        // discounts in cascade...
        // suppose that there are two discounts, 10% and 5%.
        // in the first one there is a 10% discount over the article price.
        // in the second one there is a 5% discount but over the price with
        // the first discount already applied. so, the total discount
        // applied will be 0,1 + (1-0,1)*0,05
        if (UserSession.getInstance(context).settings.getInt(0, "COMBINE_DISCOUNTS_METHOD") == 1)
            return Math.max(0, Math.min(100, discount1 + discount2));
        else {
            // Converts percentages to fractions. An input above 100 gives a factor above 1, and
            // only the final clamp keeps the result at 100.
            final double discountFactor1 = discount1 * 0.01;
            final double discountFactor2 = discount2 * 0.01;
            // discountFactor1 + (1 - discountFactor1) * discountFactor2 --->
            // discountFactor1 + discountFactor2 - (discountFactor1 *
            // discountFactor2) --->
            // discountFactor1 + discountFactor2 * (1 - discountFactor1)
            return Math.max(Math.min((discountFactor1 + discountFactor2 * (1.0 - discountFactor1)) * 100, 100), 0);
        }
    }

    /**
     * Reads street1, block and street2 from the row the cursor is already on; it neither moves nor
     * closes the cursor. The order is street1, then block after a space, then street2 after the
     * localized "and" text. For example "Main St", "12" and "Oak Ave" give "Main St 12 <and> Oak
     * Ave". If only street2 is present, it is returned with no connector.
     */
    public static String formatAddress(Context context, Cursor cursor) {
        final String street1 = cursor.getString(cursor.getColumnIndex("street1"));
        final String street2 = cursor.getString(cursor.getColumnIndex("street2"));
        final String block = cursor.getString(cursor.getColumnIndex("block"));
        final StringBuilder addressBuilder = new StringBuilder();
        if (!ApiClient.isEmpty(street1))
            addressBuilder.append(street1);
        if (!ApiClient.isEmpty(block)) {
            if (addressBuilder.length() > 0)
                addressBuilder.append(" ");
            addressBuilder.append(block);
        }
        if (!ApiClient.isEmpty(street2)) {
            if (addressBuilder.length() > 0)
                addressBuilder.append(" ").append(context.getString(R.string.and)).append(" ");
            addressBuilder.append(street2);
        }
        return addressBuilder.toString();
    }

    /**
     * Runs the caller's SQL, whose rows must expose filter_code, user_filter_code, code and
     * description. A type column is optional. A row becomes an OptionItem only when it passes the
     * office/document filter, the user filter and the exclusion list. The result may be empty but
     * is never null, and the cursor is closed before returning.
     */
    public static ArrayList loadFilterCodes(final DatabaseListActivity context, final String sql, final String[] params, final String officeCode, final String documentTypeCode, final ArrayList excludeCodes) {
        final ArrayList codes = new ArrayList();
        final Cursor cursor = ApiClient.database.rawQuery(sql, params);
        while (cursor.moveToNext()) {
            final String filterCode = cursor.getString(cursor.getColumnIndex("filter_code"));
            final String userFilterCode = cursor.getString(cursor.getColumnIndex("user_filter_code"));
            final String code = cursor.getString(cursor.getColumnIndex("code"));
            // getColumnIndex returns -1 for an absent column, so queries without a type column get
            // 0 instead of failing.
            final int value = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
            // An empty filter_code or user_filter_code means the row is not restricted on that
            // axis. The user filter is matched against the session's user, role and group codes.
            // excludeCodes is checked with indexOf, so codes are compared with equals.
            if ((ApiClient.isEmpty(filterCode) || SoundPlayer.matchesFilter(officeCode, documentTypeCode, filterCode)) && (ApiClient.isEmpty(userFilterCode) || SoundPlayer.matchesUserFilter(UserSession.getInstance(context).userCode, UserSession.getInstance(context).roleCode, UserSession.getInstance(context).groupCode, userFilterCode)) && (excludeCodes == null || excludeCodes.indexOf(code) == -1)) {
                final OptionItem item = new OptionItem(code, cursor.getString(cursor.getColumnIndex("description")));
                item.value = value;
                codes.add(item);
            }
        }
        cursor.close();
        return codes;
    }

    /**
     * Returns the summed balance for a customer, either for one sales department or for all of
     * them. With excludeBalanceIds set, the database is queried directly and the result is not
     * cached; that path also sums only type=0 rows. Otherwise the result comes from or goes into
     * balanceCache, and all rows for the customer are summed.
     */
    public static double getBalance(final Context context, final String customerCode, final String salesDepartmentCode, final String excludeBalanceIds) {
        // A null context forces the per-department sum, which is how checkCustomerPolicy calls it.
        // The setting must be exactly "1" to sum every department.
        final boolean showSalesDepartments = context != null && "1".equals(UserSession.getInstance(context).settings.getString("SHOW_BALANCE_ALL_SALES_DEPARTMENTS", ""));
        // excludeBalanceIds is pasted into the "not in (...)" clause as it is, so it must already
        // be a comma-separated list of _id values.
        if (!ApiClient.isEmpty(excludeBalanceIds)) {
            if (showSalesDepartments)
                return DatabaseHelper.queryDouble("select sum(balance) from balance_debit where customer_code=? and type=0 and _id not in (" + excludeBalanceIds + ")", new String[]{customerCode});
            else
                return DatabaseHelper.queryDouble("select sum(balance) from balance_debit where customer_code=? and sales_department_code=? and type=0 and _id not in (" + excludeBalanceIds + ")", new String[]{customerCode, salesDepartmentCode});
        } else {
            // check for cache
            final StringBuilder cacheKeyBuilder = new StringBuilder().append(customerCode).append(":").append(salesDepartmentCode).append(":").append(showSalesDepartments ? "1" : "0");
            // Example key "C001:D1:0". The trailing flag keeps per-department and all-department
            // sums apart. A null department code is appended as the text "null".
            final String cacheKey = cacheKeyBuilder.toString();
            if (balanceCache.containsKey(cacheKey))
                return balanceCache.get(cacheKey);
            else {
                double balance;
                if (showSalesDepartments)
                    balance = DatabaseHelper.queryDouble("select sum(balance) from balance_debit where customer_code=?", new String[]{customerCode});
                else
                    balance = DatabaseHelper.queryDouble("select sum(balance) from balance_debit where customer_code=? and sales_department_code=?", new String[]{customerCode, salesDepartmentCode});
                // The sum is stored even when it is zero, so later calls for the same key skip the
                // query until the cache is cleared.
                balanceCache.put(cacheKey, balance);
                return balance;
            }
        }
    }

    /**
     * Returns null when no active customer address lies within the radius, otherwise a list sorted
     * nearest first. The radius setting is in metres and defaults to 50.
     */
    public static ArrayList findNearbyCustomers(final Context context, final double latitude, final double longitude) {
        final UserSession session = UserSession.getInstance(context);
        final double radius = session.settings.getDouble("tracking.nearest_customers_accuracy", 50.0);
        // addresses are indexed by thousandths of a degree
        final int latIndex = Math.round((float) latitude * 1000.0F);
        final int lonIndex = Math.round((float) longitude * 1000.0F);
        final SQLiteDatabase database = ApiClient.database;
        final StringBuilder sqlBuilder = new StringBuilder("select b._id,b.code,a.code,");
        // The result columns are 0 customer _id, 1 customer code, 2 address code, 3 the column
        // added by appendCustomerNameColumn, and 4 and 5 lat and lon. The limit of 10 applies
        // before the distance test, and the query has no order, so at most 10 unspecified
        // candidates are measured. Only customers with status=1 are considered.
        final Cursor cursor = database.rawQuery(androidx.fragment.app.CommonHelpers.appendCustomerNameColumn(session.settings, sqlBuilder, ",a.lat,a.lon from customer_addresses a inner join customers b on b.code=a.customer_code where a.lat_index>=? and a.lat_index<=? and a.lon_index>=? and a.lon_index<=? and b.status=1 limit 10"), new String[]{String.valueOf(latIndex - 1), String.valueOf(latIndex + 1), String.valueOf(lonIndex - 1), String.valueOf(lonIndex + 1)});
        ArrayList customers = null;
        while (cursor.moveToNext()) {
            final double distance = ApiClient.distanceKm(latitude, longitude, cursor.getDouble(4), cursor.getDouble(5));
            // radius is in meters, distance in km
            if (distance < (radius * 0.001)) {
                // The list is created lazily, which is why the caller gets null rather than an
                // empty list when nothing is close enough.
                if (customers == null)
                    customers = new ArrayList();
                cursor.getInt(0);
                customers.add(new CustomerUtil(distance, cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        cursor.close();
        // Sorting is skipped for the null result.
        if (customers != null)
            Collections.sort(customers, BY_DISTANCE);
        return customers;
    }

    /**
     * Builds, but does not show, a dialog of contacts ordered by name. An empty address code lists
     * every contact of the customer; otherwise only contacts of that address are listed. Each row
     * inflates one customer_contact_item into mainLayout. With zero rows, a plain message dialog
     * is returned instead of the scroll view.
     */
    public static AlertDialog createContactsDialog(final Context context, final String customerCode, final String customerAddressCode) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.scroll_view, null);
        final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
        final Cursor cursor;
        if (ApiClient.isEmpty(customerAddressCode))
            cursor = ApiClient.database.rawQuery("select * from customer_contacts where customer_code=? order by name", new String[]{customerCode});
        else
            cursor = ApiClient.database.rawQuery("select * from customer_contacts where customer_code=? and customer_address_code=? order by name", new String[]{customerCode, customerAddressCode});
        // The counter decides below whether the list dialog or the no-contacts message is built.
        int contactCount = 0;
        while (cursor.moveToNext()) {
            final View contactView = inflater.inflate(R.layout.customer_contact_item, null);
            UiUtils.setTextOrHideView((TextView) contactView.findViewById(R.id.nameView), cursor.getString(cursor.getColumnIndex("name")));
            UiUtils.setTextOrHide((TextView) contactView.findViewById(R.id.jobTitleView), cursor.getString(cursor.getColumnIndex("job_title")));
            UiUtils.setTextOrHide((TextView) contactView.findViewById(R.id.professionView), cursor.getString(cursor.getColumnIndex("profession")));
            UiUtils.setTextOrHide((TextView) contactView.findViewById(R.id.emailView), cursor.getString(cursor.getColumnIndex("email")));
            UiUtils.setTextOrHide((TextView) contactView.findViewById(R.id.landlineView), cursor.getString(cursor.getColumnIndex("landline")));
            UiUtils.setTextOrHide((TextView) contactView.findViewById(R.id.cellphoneView), cursor.getString(cursor.getColumnIndex("cellphone")));
            UiUtils.setTextOrHide((TextView) contactView.findViewById(R.id.birthDateView), cursor.getString(cursor.getColumnIndex("birth_date")));
            layout.addView(contactView);
            contactCount++;
        }
        cursor.close();
        final String title = context.getString(R.string.contacts);
        // no contacts
        if (contactCount == 0)
            return UiUtils.createSimpleDialog(context, title, context.getString(R.string.no_contacts), 0, 0, null, null, true);
        else {
            // The list dialog gets a single close button; the inflated rows are already attached
            // to dialogView.
            return UiUtils.createViewDialog(context, title, dialogView, R.string.close, 0, null, null, true);
        }
    }

    /**
     * Returns a discount percentage for one article. The strategy is chosen in this order: a
     * configured DISCOUNT_POLICY_ORDER; combined regular and promotional discounts; price-list
     * discounts; or the fixed customer/business-type ladder. Every branch reads article fields, so
     * article must not be null. The last two branches never return below 0.
     */
    public static double getDiscount(final Activity context, final String customerCode, final String customerGroupCode, final String businessTypeCode, final String priceListCode, final Article article, final double quantity) {
        final String discountPolicyOrder = UserSession.getInstance(context).settings.getString("DISCOUNT_POLICY_ORDER", "");
        if (!ApiClient.isEmpty(discountPolicyOrder)) {
            // With this setting on, each rule also requires quantity_from <= quantity <=
            // quantity_to.
            final boolean discountPolicyByQuantity = UserSession.getInstance(context).settings.getBoolean("DISCOUNT_POLICY_BY_QUANTITY", false);
            double resultDiscount = 0;
            try {
                // fields
                final String[] fields = new String[]{"office_code", "price_list_code", "customer_code", "customer_group_code", "business_type_code", "article_code", "family_code", "brand_code", "category_code"};
                final String[] params = new String[]{UserSession.getInstance(context).officeCode, priceListCode, customerCode, customerGroupCode, businessTypeCode, article.code, article.familyCode, article.brandCode, article.categoryCode};
                final int numFieldOrders = fields.length;
                final StringBuilder whereBuilder = new StringBuilder();
                final ArrayList paramsList = new ArrayList();
                // orders
                final JSONArray orders = new JSONArray(discountPolicyOrder);
                for (int i = 0; i < orders.length(); i++) {
                    // build query
                    whereBuilder.setLength(0);
                    whereBuilder.append("select value,type from customer_discounts where status=1");
                    paramsList.clear();
                    final JSONArray fieldOrders = orders.getJSONArray(i);
                    // Every one of the nine fields goes into the WHERE clause: listed fields as
                    // "=?", all others as "is null". A rule therefore matches only rows that set
                    // exactly those fields. For example, ["article_code"] yields "office_code is
                    // null and ... and article_code=? and family_code is null and ...".
                    for (int j = 0; j < numFieldOrders; j++) {
                        final String field = fields[j];
                        boolean has = false;
                        for (int k = 0; k < fieldOrders.length(); k++) {
                            final String fieldOrder = fieldOrders.getString(k);
                            if (field.equals(fieldOrder)) {
                                has = true;
                                break;
                            }
                        }
                        whereBuilder.append(" and ").append(field);
                        if (has) {
                            // If a listed field has no value (say the customer has no group), the
                            // builder is emptied and the loop exits. The check after the loop then
                            // skips this rule.
                            if (params[j] == null) {
                                whereBuilder.setLength(0);
                                break;
                            }
                            whereBuilder.append("=?");
                            paramsList.add(params[j]);
                        } else
                            whereBuilder.append(" is null");
                    }
                    // should have constructed a query
                    if (whereBuilder.length() != 0) {
                        // if "use discount by quantity" option is enabled, check
                        // for the condition.
                        if (discountPolicyByQuantity) {
                            whereBuilder.append(" and quantity_from<=?");
                            whereBuilder.append(" and quantity_to>=?");
                            paramsList.add(String.valueOf(quantity));
                            paramsList.add(String.valueOf(quantity));
                        }
                        whereBuilder.append(" limit 1");
                        final String sqlQuery = whereBuilder.toString();
                        final Cursor cursor = ApiClient.database.rawQuery(sqlQuery, (String[]) paramsList.toArray(new String[paramsList.size()]));
                        // -1 means no row matched this rule, and a matched value of 0 still counts
                        // as found.
                        double currentDiscount = -1;
                        boolean exclusive = false;
                        if (cursor.moveToNext()) {
                            currentDiscount = cursor.getDouble(0);
                            // A type of 0 makes the discount exclusive. After it is combined with
                            // what was gathered so far, later rules are not tried. For example, a
                            // first rule of 10 (type 1) then a second of 5 (type 0) gives 14.5
                            // with cascade combining, and evaluation stops.
                            exclusive = cursor.getInt(1) == 0;
                        }
                        cursor.close();
                        // a discount was found.
                        if (currentDiscount != -1) {
                            // Values from successive rules accumulate through combineDiscounts,
                            // starting from 0.
                            resultDiscount = combineDiscounts(context, resultDiscount, currentDiscount);
                            // exclude other discounts
                            if (exclusive)
                                break;
                        }

                    }
                }

            } catch (JSONException err) {
                // malformed policy order: keep the discount found so far
            }
            return resultDiscount;
        }
        else if (UserSession.getInstance(context).usesCombinedDiscounts() || UserSession.getInstance(context).settings.getBoolean("COMBINED_DISCOUNTS_POLICY", false)) {
            // Passed as queryDiscount's usedFilter. Each call empties it first and, on a match,
            // writes the matched row's code.
            StringBuilder sqlBuilder;
            final String officeCode = UserSession.getInstance(context).officeCode;
            // regular discounts (type 1): office first
            sqlBuilder = new StringBuilder();
            // queryDiscount turns every null argument into "is null". So if customerCode or
            // businessTypeCode is null, a step silently becomes the broader lookup without that
            // field.
            double resultDiscount = queryDiscount(context, officeCode, null, customerCode, null, article.code, null, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, officeCode, null, null, businessTypeCode, article.code, null, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, officeCode, null, customerCode, null, null, article.familyCode, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, officeCode, null, null, null, article.code, null, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, officeCode, null, null, businessTypeCode, null, article.familyCode, null, 1, quantity, sqlBuilder);
            // discounts without office
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, customerCode, null, article.code, null, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, businessTypeCode, article.code, null, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, customerCode, null, null, article.familyCode, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, null, article.code, null, null, 1, quantity, sqlBuilder);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, businessTypeCode, null, article.familyCode, null, 1, quantity, sqlBuilder);
            // nothing found
            if (resultDiscount == -1)
                resultDiscount = 0;

            // promotional discounts (type 9)
            sqlBuilder.setLength(0);
            double promotionalDiscount = queryDiscount(context, officeCode, null, customerCode, null, article.code, null, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, officeCode, null, null, businessTypeCode, article.code, null, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, officeCode, null, customerCode, null, null, article.familyCode, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, officeCode, null, null, null, article.code, null, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, officeCode, null, null, businessTypeCode, null, article.familyCode, null, 9, quantity, sqlBuilder);
            // discounts without office
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, null, null, customerCode, null, article.code, null, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, null, null, null, businessTypeCode, article.code, null, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, null, null, customerCode, null, null, article.familyCode, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, null, null, null, null, article.code, null, null, 9, quantity, sqlBuilder);
            if (promotionalDiscount == -1)
                promotionalDiscount = queryDiscount(context, null, null, null, businessTypeCode, null, article.familyCode, null, 9, quantity, sqlBuilder);
            // nothing found
            if (promotionalDiscount == -1)
                promotionalDiscount = 0;

            return combineDiscounts(context, resultDiscount, promotionalDiscount);
        } else if (UserSession.getInstance(context).usesPriceListDiscounts()) {
            double resultDiscount = 0;
            resultDiscount = queryDiscount(context, null, priceListCode, null, null, article.code, null, null, 0, 0, null);
            if (resultDiscount == -1)
                resultDiscount = 0;
            return Math.max(resultDiscount, 0);
        } else {
            // The fixed ladder tries nine lookups. First the customer with article, with family
            // plus brand, and alone. Then the business type with article, with family plus brand,
            // with brand, and alone. Finally the article alone and family plus brand alone. Type 0
            // means any discount type. If nothing matches, -1 is lifted to 0 by the final max.
            double resultDiscount = 0;
            // most specific conditions have preference
            resultDiscount = queryDiscount(context, null, null, customerCode, null, article.code, null, null, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, customerCode, null, null, article.familyCode, article.brandCode, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, customerCode, null, null, null, null, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, businessTypeCode, article.code, null, null, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, businessTypeCode, null, article.familyCode, article.brandCode, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, businessTypeCode, null, null, article.brandCode, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, businessTypeCode, null, null, null, 0, quantity, null);
            // search for item discounts
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, null, article.code, null, null, 0, quantity, null);
            if (resultDiscount == -1)
                resultDiscount = queryDiscount(context, null, null, null, null, null, article.familyCode, article.brandCode, 0, quantity, null);
            return Math.max(resultDiscount, 0);
        }
    }

    /**
     * Builds one lookup in customer_discounts. Each of the seven code arguments becomes either
     * "=?" with a bound value or "is null", and category_code is always required to be null. A
     * non-zero type is appended as a literal. It returns the value of the first matching row
     * (limit 1, no order) or -1. usedFilter, when given, is emptied and then receives the row's
     * code.
     */
    public static double queryDiscount(final Activity context, final String officeCode, final String priceListCode, final String customerCode, final String businessTypeCode, final String articleCode, final String familyCode, final String brandCode, final int type, final double quantity, final StringBuilder usedFilter) {
        if (usedFilter != null)
            usedFilter.setLength(0);

        final boolean discountPolicyByQuantity = UserSession.getInstance(context).settings.getBoolean("DISCOUNT_POLICY_BY_QUANTITY", false);
        final StringBuilder sqlBuilder = new StringBuilder();
        final ArrayList params = new ArrayList();
        sqlBuilder.append("select value,type,code from customer_discounts where status=1");
        // office
        if (officeCode != null) {
            sqlBuilder.append(" and office_code=?");
            params.add(officeCode);
        } else
            sqlBuilder.append(" and office_code is null");
        // price list
        if (priceListCode != null) {
            sqlBuilder.append(" and price_list_code=?");
            params.add(priceListCode);
        } else
            sqlBuilder.append(" and price_list_code is null");
        // customer
        if (customerCode != null) {
            sqlBuilder.append(" and customer_code=?");
            params.add(customerCode);
        } else
            sqlBuilder.append(" and customer_code is null");
        // business type
        if (businessTypeCode != null) {
            sqlBuilder.append(" and business_type_code=?");
            params.add(businessTypeCode);
        } else
            sqlBuilder.append(" and business_type_code is null");
        // article
        if (articleCode != null) {
            sqlBuilder.append(" and article_code=?");
            params.add(articleCode);
        } else
            sqlBuilder.append(" and article_code is null");
        // family
        if (familyCode != null) {
            sqlBuilder.append(" and family_code=?");
            params.add(familyCode);
        } else
            sqlBuilder.append(" and family_code is null");
        // brand
        if (brandCode != null) {
            sqlBuilder.append(" and brand_code=?");
            params.add(brandCode);
        } else
            sqlBuilder.append(" and brand_code is null");
        // category
        sqlBuilder.append(" and category_code is null");
        // type
        if (type != 0)
            sqlBuilder.append(" and type=").append(type);
        // if "use discount by quantity" option is enabled, check for the
        // condition.
        if (discountPolicyByQuantity) {
            sqlBuilder.append(" and quantity_from<=?");
            sqlBuilder.append(" and quantity_to>=?");
            params.add(String.valueOf(quantity));
            params.add(String.valueOf(quantity));
        }
        // we just need the first one
        sqlBuilder.append(" limit 1");
        // execute sql
        final String sqlQuery = sqlBuilder.toString();
        final Cursor cursor = ApiClient.database.rawQuery(sqlQuery, (String[]) params.toArray(new String[params.size()]));
        // -1 is the not-found sentinel that every caller tests with == -1.
        double discountValue = -1;
        if (cursor.moveToNext()) {
            discountValue = cursor.getDouble(0);
            if (usedFilter != null)
                usedFilter.append(cursor.getString(2));
        }
        cursor.close();
        return discountValue;
    }

    /**
     * Counts whole days since the oldest unpaid type 0 debit that has reached its expiry.
     * expire_date is compared with the current Unix time in seconds, and balances under 0.001 are
     * treated as paid. A null department is bound as an empty string. For example, an expiry 3
     * days and 5 hours ago gives 277200 / 86400 = 3, because integer division truncates.
     */
    public static int getExpiredDays(String customerCode, String salesDepartmentCode) {
        final Date now = new Date();
        final int currentDate = (int) (now.getTime() / 1000);
        int minExpireDate = DatabaseHelper.queryInt("select min(expire_date) from balance_debit where type=0 and customer_code=? and sales_department_code=? and expire_date<=? and balance>=0.001",
                new String[]{customerCode, salesDepartmentCode != null ? salesDepartmentCode : "", String.valueOf(currentDate)});
        // no expired balance
        if (minExpireDate == 0)
            return 0;
        else
            return (currentDate - minExpireDate) / 86400;
    }

    /**
     * Returns true when the sale may go ahead. Otherwise it shows an error dialog and returns
     * false. Stage one checks policy limits unless the user has the NoCustomerPolicy right. Stage
     * two compares the balance with the credit limit. Stage three rejects pending or suspended
     * customers unless object is 17. Each stage runs only if no earlier one produced an error.
     */
    public static boolean checkCustomerPolicy(final InvoiceHeaderEditActivity activity, final String customerCode, final String salesDepartmentCode, final int concept, final int object) {
        String error = null;
        boolean excluded = UserSession.getInstance(activity).hasRight("NoCustomerPolicy");
        if (!excluded) {
            // The checks below read columns by position: 0 max/1 current credit sales, 2 max/3
            // current protested checks, 4 max/5 current payment violations, 6 expired days, 7 max
            // expired invoices, 12 max/13 current postdated checks, 14 their amount, and 15 max
            // expired days. Reordering this select changes which limits are checked.
            final Cursor cursor = ApiClient.database.rawQuery("select max_credit_sales,credit_sales,max_protested_checks,protested_checks,max_payment_violations,payment_violations,expired_days,max_expired_invoices,credit_limit,status,concepts,objects,max_postdated_checks,postdated_checks,postdated_checks_amount,max_expired_days from customer_policies where code=? and sales_department_code=?", new String[]{customerCode, salesDepartmentCode});
            if (cursor.moveToNext()) {
                int concepts = cursor.getInt(cursor.getColumnIndex("concepts"));
                final int objects;
                // With price-list discounts and object 2, both filters are forced to 0 so the
                // policy row always applies.
                if (UserSession.getInstance(activity).usesPriceListDiscounts() && object == 2)
                    concepts = objects = 0;
                else
                    objects = cursor.getInt(cursor.getColumnIndex("objects"));
                // A stored concepts or objects value of 0 acts as a wildcard; any other value must
                // equal the argument for the limits to apply.
                if (concepts == concept || concepts == 0)
                    if (objects == object || objects == 0) {
                        // This is an else-if chain, so only the first exceeded limit is reported,
                        // and a null limit or counter skips that check. The credit-sales check
                        // applies only when concept is 2. For example, max_protested_checks 2 with
                        // 3 protested checks produces the protested-cheques message.
                        if (concept == 2 && !cursor.isNull(0) && !cursor.isNull(1) && cursor.getDouble(1) > cursor.getDouble(0))
                            error = String.format(activity.getString(R.string.customer_has_credit_sales_fmt), customerCode, String.valueOf(cursor.getInt(1)), String.valueOf(cursor.getInt(0)));
                        else if (!cursor.isNull(3) && !cursor.isNull(2) && cursor.getInt(3) > cursor.getInt(2))
                            error = String.format(activity.getString(R.string.customer_has_protested_cheques_fmt), customerCode, String.valueOf(cursor.getInt(3)));
                        else if (!cursor.isNull(4) && !cursor.isNull(5) && cursor.getInt(5) > cursor.getInt(4))
                            error = String.format(activity.getString(R.string.customer_has_payment_violations_fmt), customerCode, String.valueOf(cursor.getInt(5)));
                        else if (!cursor.isNull(12) && !cursor.isNull(13) && cursor.getInt(13) > cursor.getInt(12))
                            error = String.format(activity.getString(R.string.customer_has_postdated_cheques_fmt), customerCode, String.valueOf(cursor.getInt(13)), ApiClient.groupedFormat.format(cursor.getDouble(14)), String.valueOf(cursor.getInt(12)));
                        else if (!cursor.isNull(6) && cursor.getInt(6) > 0)
                            error = String.format(activity.getString(R.string.customer_has_expired_credit_fmt), customerCode);
                        else if (!cursor.isNull(7) && countExpiredInvoices(customerCode, salesDepartmentCode) > cursor.getInt(7))
                            error = String.format(activity.getString(R.string.customer_has_expired_invoices_fmt), customerCode, String.valueOf(countExpiredInvoices(customerCode, salesDepartmentCode)), String.valueOf(cursor.getInt(7)));
                        else if (!cursor.isNull(15) && getExpiredDays(customerCode, salesDepartmentCode) > cursor.getInt(15))
                            error = activity.getString(R.string.customer_has_expired_invoices_with_expire_days_fmt, customerCode, getExpiredDays(customerCode, salesDepartmentCode), cursor.getInt(15));
                    }
            }
            cursor.close();
        }

        // This stage also runs for excluded users when price-list discounts are on. It uses the
        // same concept/object matching as stage one, and a null credit_limit means no limit.
        if (error == null && (!excluded || UserSession.getInstance(activity).usesPriceListDiscounts())) {
            final Cursor cursor = ApiClient.database.rawQuery("select credit_limit,status,concepts,objects from customer_policies where code=? and sales_department_code=?", new String[]{customerCode, salesDepartmentCode});
            if (cursor.moveToNext()) {
                int concepts = cursor.getInt(cursor.getColumnIndex("concepts"));
                final int objects;
                if (UserSession.getInstance(activity).usesPriceListDiscounts() && object == 2)
                    concepts = objects = 0;
                else
                    objects = cursor.getInt(cursor.getColumnIndex("objects"));
                if (concepts == concept || concepts == 0)
                    if (objects == object || objects == 0)
                        if (!cursor.isNull(0)) {
                            final double creditLimit = cursor.getDouble(0);
                            // The null context makes getBalance use the per-department, cached
                            // sum.
                            double balance = CustomerUtil.getBalance(null, customerCode, salesDepartmentCode, null);
                            // Example: limit 1000 and balance 1200 give the message values 1000,
                            // -200 and 200.
                            if (balance > creditLimit) {
                                error = String.format(activity.getString(R.string.customer_has_credit_limit_fmt), customerCode, ApiClient.groupedFormat.format(creditLimit), ApiClient.groupedFormat.format(creditLimit - balance), ApiClient.groupedFormat.format(balance - creditLimit));
                            }
                        }
            }
            cursor.close();
        }
        // check customer status
        if (error == null && object != 17) {
            // Status "P" (pending) and "S" (suspended) block the sale. Any other value, or no
            // policy row, passes.
            final String status = DatabaseHelper.queryString("select status from customer_policies where code=? and sales_department_code=?", new String[]{customerCode, salesDepartmentCode});
            if ("P".equals(status))
                error = String.format(activity.getString(R.string.customer_pending_fmt), customerCode);
            else if ("S".equals(status))
                error = String.format(activity.getString(R.string.customer_suspended_fmt), customerCode);
        }
        // An error of null or empty text means every stage passed.
        if (ApiClient.isEmpty(error))
            return true;
        else {
            // When concept is 2, the dialog text is the error, then ". ", then the suggestion to
            // switch to cash payment.
            ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, concept == 2 ? androidx.fragment.app.CommonHelpers.builderOf(error, ". ").append(activity.getString(R.string.change_payment_type_to_cash)).toString() : error).show();
            return false;
        }
    }

    /**
     * Fills an already inflated details dialog for the customer with this _id; the dialog must
     * contain every view id used below. The data comes from the customer row with its lookups, the
     * taxes that apply, contact fields from the first address, and then one chosen address. If
     * customerAddressCode is empty, the code of that first address is used.
     */
    public static void showCustomerDetails(final Context context, final int customerId, String customerAddressCode, final Dialog dialog) {
        final Cursor cursor;
        final boolean showAdditional = UserSession.getInstance(context).settings.getBoolean("mobilvendor.customers.show_additional_fields", false);
        final List additionalFields = showAdditional ? DatabaseHelper.loadAddonFields("CustomerModel") : null;
        // Left joins keep the customer row even when lookups or the policy are missing. The policy
        // is joined for the session's sales department, so its limit columns are null without one.
        cursor = ApiClient.database.rawQuery("select a.*,b.description as price_list_description,c.description as business_type_description,sc.description as subchannel_description,d.description as payment_term_description,f.description as payment_method_description, e.min_sale,e.max_sale,e.credit_limit,e.max_expired_invoices,cl.description as cluster_description,g.description as customer_group_description from customers a left join price_lists b on b.code=a.price_list_code left join business_types c on c.code=a.business_type_code left join subchannels sc on sc.code=a.subchannel_code left join payment_methods d on d.code=a.payment_method_code left join payment_methods_2 f on f.code=a.payment_method_code_2 left join clusters cl on cl.code=a.cluster_code left join customer_policies e on e.code=a.code and e.sales_department_code=? left join customer_groups g on g.code=a.customer_group_code where a._id=?", new String[]{UserSession.getInstance(context).salesDepartmentCode, String.valueOf(customerId)});
        // Stays null when no customer has this _id, and the later queries still run with it.
        String customerCode = null;
        if (cursor.moveToNext()) {
            customerCode = cursor.getString(cursor.getColumnIndex("code"));
            dialog.setTitle(cursor.getString(cursor.getColumnIndex(UserSession.getInstance(context).settings.getCustomerNameColumn())));
            ((TextView) dialog.findViewById(R.id.codeView)).setText(customerCode);
            UiUtils.setDialogTextFromColumns(cursor, R.id.priceListView, dialog, "price_list_code", "price_list_description");
            UiUtils.setDialogTextFromColumns(cursor, R.id.businessTypeView, dialog, "business_type_code", "business_type_description");
            UiUtils.setDialogTextFromColumns(cursor, R.id.subchannelView, dialog, "subchannel_code", "subchannel_description");
            UiUtils.setDialogTextFromColumns(cursor, R.id.customerGroupView, dialog, "customer_group_code", "customer_group_description");
            UiUtils.setDialogTextFromColumns(cursor, R.id.clusterView, dialog, "cluster_code", "cluster_description");
            UiUtils.setDialogTextFromColumns(cursor, R.id.paymentTermView, dialog, "payment_method_code", "payment_term_description");
            UiUtils.setDialogTextFromColumns(cursor, R.id.paymentMethodView, dialog, "payment_method_code_2", "payment_method_description");
            UiUtils.setDialogValueFromCursor(cursor, R.id.companyNameView, dialog, "company_name");
            UiUtils.setDialogValueFromCursor(cursor, R.id.commercialNameView, dialog, "commercial_name");
            UiUtils.setDialogValueFromCursor(cursor, R.id.identityTypeView, dialog, "identity_type");
            UiUtils.setDialogValueFromCursor(cursor, R.id.identityView, dialog, "identity_");
            UiUtils.setDialogValueFromCursor(cursor, R.id.minSaleView, dialog, "min_sale");
            UiUtils.setDialogValueFromCursor(cursor, R.id.maxSaleView, dialog, "max_sale");
            UiUtils.setDialogValueFromCursor(cursor, R.id.creditLimitView, dialog, "credit_limit");
            // expired invoices
            if (cursor.isNull(cursor.getColumnIndex("max_expired_invoices")))
                UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.expiredInvoicesView), "");
            else {
                // Shown as "count / max", for example "2 / 5". It is hidden when the policy sets
                // no maximum.
                final String expiredInvoices = String.valueOf(countExpiredInvoices(customerCode, UserSession.getInstance(context).salesDepartmentCode)) + " / " + String.valueOf(cursor.getInt(cursor.getColumnIndex("max_expired_invoices")));
                UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.expiredInvoicesView), expiredInvoices);
            }
            // balance
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.balanceView), ApiClient.currencyFormat.format(getBalance(context, customerCode, UserSession.getInstance(context).salesDepartmentCode, null)));
            // additional
            if (additionalFields != null && additionalFields.size() > 0)
                try {
                    // Each OptionItem code is used both as the view tag and as the column name.
                    // Any exception stops the remaining fields without failing the dialog.
                    final LinearLayout additionalLayout = (LinearLayout) dialog.findViewById(R.id.additionalFieldsLayout);
                    for (Object o : additionalFields) {
                        final OptionItem item = (OptionItem) o;
                        final LinearLayout v = (LinearLayout) additionalLayout.findViewWithTag(item.code);
                        if (v != null) {
                            final String value = cursor.getString(cursor.getColumnIndex(item.code));
                            v.setVisibility(ApiClient.isEmpty(value) ? View.GONE : View.VISIBLE);
                            ((TextView) v.findViewById(R.id.valueView)).setText(value);
                        }
                    }
                } catch (Exception err) {
                    // additional fields are optional
                }
        }
        cursor.close();
        // taxes
        final StringBuilder sbTx = new StringBuilder();
        // Lists every tax that is not excluded for this customer, one per line separated by CRLF.
        // An empty list shows an em dash instead.
        final Cursor txCursor = ApiClient.database.rawQuery("select a.description from taxes a where not exists(select b.tax_code from customers_exclude_taxes b where b.customer_code=? and b.tax_code=a.code)", new String[]{customerCode});
        while (txCursor.moveToNext()) {
            if (sbTx.length() > 0)
                sbTx.append("\r\n");
            sbTx.append(txCursor.getString(0));
        }
        txCursor.close();
        ((TextView) dialog.findViewById(R.id.taxesView)).setText(sbTx.length() == 0 ? ApiClient.fromHtml("&mdash;") : sbTx.toString());
        // first address: contact data and default address code
        Cursor addressCursor = ApiClient.database.rawQuery("select * from customer_addresses where customer_code=? limit 1", new String[]{customerCode});
        // Phone, fax and email always come from this first row, found with limit 1 and no order,
        // even when a different address is shown below.
        if (addressCursor.moveToNext()) {
            UiUtils.setDialogValueFromCursor(addressCursor, R.id.phoneView, dialog, "phone");
            UiUtils.setDialogValueFromCursor(addressCursor, R.id.faxView, dialog, "fax");
            UiUtils.setDialogValueFromCursor(addressCursor, R.id.emailView, dialog, "email");
            if (ApiClient.isEmpty(customerAddressCode))
                customerAddressCode = addressCursor.getString(addressCursor.getColumnIndex("code"));
        }
        addressCursor.close();
        // address
        String description = null;
        String address = null;
        String reference = null;
        String geoAreaCode = null;
        String geoAreaDescription = null;
        // The chosen address is looked up by both codes, and formatAddress joins its street parts.
        if (!ApiClient.isEmpty(customerAddressCode) && !ApiClient.isEmpty(customerCode)) {
            addressCursor = ApiClient.database.rawQuery("select a.*,b.description as geo_area_description " + "from customer_addresses a " + "left join geo_areas b on b.code=a.geo_area_code " + "where a.code=? and a.customer_code=?", new String[]{
                    customerAddressCode, customerCode});
            if (addressCursor.moveToNext()) {
                description = addressCursor.getString(addressCursor.getColumnIndex("description"));
                address = formatAddress(context, addressCursor);
                reference = addressCursor.getString(addressCursor.getColumnIndex("reference"));
                geoAreaCode = addressCursor.getString(addressCursor.getColumnIndex("geo_area_code"));
                geoAreaDescription = addressCursor.getString(addressCursor.getColumnIndex("geo_area_description"));
            }
            addressCursor.close();
        }
        // The geo area description alone does not keep the section visible; the four values tested
        // must all be empty to hide it.
        if (ApiClient.isEmpty(description) && ApiClient.isEmpty(address) && ApiClient.isEmpty(reference) && ApiClient.isEmpty(geoAreaCode))
            dialog.findViewById(R.id.addressLayout).setVisibility(View.GONE);
        else {
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.addressDescriptionView), description);
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.addressView), address);
            UiUtils.setTextOrHide((TextView) dialog.findViewById(R.id.referenceView), reference);
            UiUtils.setHighlightedTextOrHide((TextView) dialog.findViewById(R.id.geoAreaView), geoAreaCode, geoAreaDescription);
            dialog.findViewById(R.id.addressLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless both codes are given. It writes lat, lon, coord_type and update_date
     * (Unix seconds) on every row matching the address and customer codes.
     */
    public static void updateAddressCoordinates(final String customerCode, final String addressCode, final double latitude, final double longitude, final int coordType) {
        if (customerCode != null && addressCode != null) {
            final ContentValues values = new ContentValues();
            values.put("lat", Double.valueOf(latitude));
            values.put("lon", Double.valueOf(longitude));
            final Date now = new Date();
            values.put("update_date", Integer.valueOf((int) (now.getTime() / 1000L)));
            values.put("coord_type", Integer.valueOf(coordType));
            ApiClient.database.update("customer_addresses", values, "code=? and customer_code=?", new String[]{addressCode, customerCode});
        }
    }

    /**
     * Counts every address of the customer and returns 0 when there are none.
     */
    public static int countAddresses(final String customerCode) {
        return DatabaseHelper.queryInt("select count(*) from customer_addresses where customer_code=?", new String[]{customerCode});
    }

    /**
     * Uses the same expired, unpaid, type 0 filter as getExpiredDays but counts rows, again
     * binding a null department as an empty string.
     */
    public static int countExpiredInvoices(String customerCode, String salesDepartmentCode) {
        final int currentDate = (int) androidx.fragment.app.CommonHelpers.currentTimeDividedBy(1000L);
        int count = DatabaseHelper.queryInt("select count(*) from balance_debit where type=0 and customer_code=? and sales_department_code=? and expire_date<=? and balance>=0.001", new String[]{customerCode, salesDepartmentCode != null ? salesDepartmentCode : "", String.valueOf(currentDate)});
        return count;
    }
}
