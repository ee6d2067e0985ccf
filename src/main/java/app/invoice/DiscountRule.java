/*
 * Finds a customer discount for an article by trying, in order, a list of rule sets parsed from
 * JSON, each naming the context columns that must match. For each rule set, findDiscount builds a
 * query on customer_discounts. The named columns are bound to the current office, price list,
 * customer, article and user values, and every other column must be null. The first rule set that
 * yields a row decides the result. The values come from the arguments, the Article and the shared
 * UserSession.
 */
package app.invoice;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import app.db.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class DiscountRule {
    /**
     * Each element is a String[] of column names taken from ruleColumns; the list order is the
     * order in which findDiscount tries them.
     */
    public final ArrayList ruleSets;
    public final boolean byQuantity;
    public final String groupCode;
    public final String name;
    public final int mode;
    public final int priority;
    /**
     * Parallel to the matchValues array built in findDiscount: entry j here is compared with
     * matchValues[j], so both arrays must keep the same order and length.
     */
    public final String[] ruleColumns;
    public WeakReference<EditText> codeInput;
    public WeakReference<TextView> labelView;

    public DiscountRule(String groupCode, String name, int mode, int priority, String rules, boolean byQuantity) {
        this.groupCode = groupCode;
        this.name = name;
        this.mode = mode;
        this.priority = priority;
        ruleSets = new ArrayList();
        this.byQuantity = byQuantity;
        try {
            // A null rules string leaves ruleSets empty, so findDiscount then returns null. Input
            // [["customer_code","article_code"],["article_code"]] gives two sets, tried in that
            // order.
            if (rules != null) {
                JSONArray rulesArray = new JSONArray(rules);
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONArray ruleArray = rulesArray.getJSONArray(i);
                    String[] ruleSet = new String[ruleArray.length()];
                    for (int j = 0; j < ruleArray.length(); j++) {
                        ruleSet[j] = ruleArray.getString(j);
                    }
                    this.ruleSets.add(ruleSet);
                }
            }
        } catch (JSONException e) {
        }
        this.ruleColumns = new String[]{"office_code", "price_list_code", "payment_method_code", "customer_code", "customer_group_code", "business_type_code", "subchannel_code", "article_code", "family_code", "brand_code", "category_code", "subcategory_code", "inv_type_code", "user_code", "user_group_code"};
    }

    public final OptionItem findDiscount(Activity context, String customerCode, String customerGroup, String businessType, String subchannel, String priceListCode, String paymentMethod, Article article, double quantity) {
        // Without a group code no query is made.
        if (this.groupCode == null) {
            return null;
        }
        // Office, user and user group come from the UserSession. When its users row was not found,
        // officeCode stays null, and any rule set naming office_code is skipped by the null check
        // below.
        String[] matchValues = new String[]{UserSession.getInstance(context).officeCode, priceListCode, paymentMethod, customerCode, customerGroup, businessType, subchannel, article.code, article.familyCode, article.brandCode, article.categoryCode, article.subcategoryCode, article.invTypeCode, UserSession.getInstance(context).userCode, UserSession.getInstance(context).groupCode};
        StringBuilder query = new StringBuilder();
        ArrayList queryArgs = new ArrayList();
        OptionItem bestMatch = null;
        for (int i = 0; i < this.ruleSets.size(); i++) {
            // The builder and argument list are reused for each rule set, so both are reset here.
            query.setLength(0);
            query.append("select code,value from customer_discounts where status=1 and discount_group_code=?");
            queryArgs.clear();
            queryArgs.add(this.groupCode);
            String[] ruleSet = (String[]) this.ruleSets.get(i);
            // Columns listed in the rule set must match; every other column must be null
            for (int j = 0; j < this.ruleColumns.length; j++) {
                String ruleColumn = this.ruleColumns[j];
                boolean hasRule = false;
                int k = 0;
                while (true) {
                    if (k >= ruleSet.length) {
                        break;
                    } else if (ruleColumn.equals(ruleSet[k])) {
                        hasRule = true;
                        break;
                    } else {
                        k++;
                    }
                }
                query.append(" and ");
                query.append(ruleColumn);
                // Example: for the set [customer_code, article_code] the query reads "... and
                // office_code is null ... and customer_code=? ... and article_code=? ...", with
                // the arguments group code, customer code and article code.
                if (hasRule) {
                    // A required column with no value cannot match, so the query is emptied and
                    // the column loop left; the empty builder tells the check below to skip this
                    // rule set.
                    if (matchValues[j] == null) {
                        query.setLength(0);
                        break;
                    }
                    query.append("=?");
                    queryArgs.add(matchValues[j]);
                } else {
                    query.append(" is null");
                }
            }
            if (query.length() != 0) {
                if (this.byQuantity) {
                    // The range includes its lower bound and excludes its upper: quantity 5
                    // matches a row from 5 to 10 but not one from 1 to 5.
                    query.append(" and quantity_from<=? and quantity_to>?");
                    queryArgs.add(String.valueOf(quantity));
                    queryArgs.add(String.valueOf(quantity));
                }
                // Only one row per rule set is read; which one comes first among several is left
                // to the database.
                query.append(" limit 1");
                Cursor cursor = ApiClient.database.rawQuery(query.toString(), (String[]) queryArgs.toArray(new String[queryArgs.size()]));
                if (cursor.moveToNext()) {
                    OptionItem discount = new OptionItem(cursor.getString(0), cursor.getString(0));
                    discount.setValue(cursor.getDouble(1));
                    bestMatch = discount;
                }
                cursor.close();
                // The first rule set with a hit ends the search, so later sets are queried only
                // when earlier ones find nothing.
                if (bestMatch != null) {
                    return bestMatch;
                }
            }
        }
        // Reached only when no rule set matched, so this is null.
        return bestMatch;
    }
}
