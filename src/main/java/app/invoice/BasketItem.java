/*
 * Builds the per-article basket map for a customer visit from three SQLite queries and stored JSON
 * rules, and can write the result back to the articles table. loadBasketItems runs the customer
 * query and the business-type query through appendBasketItems, then runs a query over baskets of
 * kind 3, then runs loadBasketRules for the "msl" and "msl_imp" rule sets. Each step can replace
 * entries left by earlier steps in the shared map keyed by article code. The comma-separated
 * article ids it returns come from the three queries only, not from the rules.
 */
package app.invoice;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.util.SoundPlayer;

public final class BasketItem {
	
	/**
	 * Basket type 0. It is the basket_types.type filter in both customer and business queries, and
	 * the zero quantityDate of items built from rules and kind-3 rows.
	 */
	private static final int BASKET_FLAG_0 = 0;
	/**
	 * Source value that makes appendBasketItems apply the address rule instead of the priority
	 * flag. loadBasketItems passes it for customer rows and 1 for business-type rows.
	 */
	private static final int BASKET_MSL_TYPE = 0;
	private static final int BASKET_TYPE_OBLIGATED_0 = 0;
	/**
	 * Parameters in order are basket type, basket weight, item weight, sale probability and
	 * article code. basket_type_weight receives the basket's weight and basket_weight receives the
	 * item's own weight.
	 */
	private static final String ARTICLE_BASKET_TYPE = "update articles set basket_type=?,basket_type_weight=?,basket_weight=?,basket_sale_probability=? where code=?";
	
	/**
	 * Per-article tally with a fixed article code and type; quantity, amount and count start at
	 * zero.
	 */
	public static final class BasketSlot {
		
		public final String article;
		
		public final int type;
		
		public double quantity;
		
		public double amount;
		
		public int count;

		public BasketSlot(final String article, final int type) {
			this.article = article;
			this.type = type;
		}
	}
	
	/**
	 * Read from column 5 of the customer query; it is 0 for business-type, kind-3 and rule items.
	 */
	public final int quantityDate;
	
	public final String addressCode;
	
	/**
	 * For customer, business and rule items, type is a basket_types _id; for kind-3 rows it is the
	 * basket kind itself. basketWeight is the basket's weight and decides which source wins;
	 * weight is the row's own weight.
	 */
	public final int type, weight, saleProbability, color, basketWeight, style, obligated;
	
	/**
	 * For rule items this holds the group key built in loadBasketRules.
	 */
	public final String comment;
	public final String description;
	
	public final double sales;
	
	public double amount;
	
	/**
	 * quantity is the remaining amount, the ordered quantity minus sales; the current* fields
	 * start at zero and are not set in this class.
	 */
	public double quantity, currentQuantity, currentAmount, currentTotal;
	
	/**
	 * Set only on items created by loadBasketRules, to the rule set name such as msl; null on
	 * items from the SQL queries.
	 */
	public String ruleType;
	
	/**
	 * Reads the JSON stored in customer_addresses.data and turns the array under the key named by
	 * type into items. Each array element names a basket_types row by id and has a list of
	 * conditions. Each condition becomes an SQL filter on articles, and every matching article
	 * code is mapped to a group key. Entries put here replace any existing entry for the same
	 * article, so later rules and later rule sets win.
	 */
	public static void loadBasketRules(final String customer, final String address, final Map<String, BasketItem> items, final String type) throws JSONException {
		final String data = DatabaseHelper.queryString("select data from customer_addresses where code=? and customer_code=?", new String[] { address, customer });
		// No stored data means no rules; a missing key for this rule set also returns early.
		if(ApiClient.isEmpty(data)) return;
		
		do {
			final JSONObject root = new JSONObject(data);
			if(!root.has(type)) return;
			final JSONArray arr = root.getJSONArray(type);
			for(int id, i = 0; i < arr.length(); ++i) {
				final JSONObject json = arr.getJSONObject(i);
				id = json.getInt("id");
				Cursor cursor = ApiClient.database.rawQuery("select * from basket_types where _id=?", new String[] { String.valueOf(id) });
				
				String description;
				int color, style, weight;
				
				// An id with no basket_types row falls back to empty values, and the empty
				// description then stops processing.
				if(cursor.moveToNext()) {
					description = cursor.getString(cursor.getColumnIndex("description"));
					color = cursor.getInt(cursor.getColumnIndex("color"));
					style = cursor.getInt(cursor.getColumnIndex("style_"));
					weight = cursor.getInt(cursor.getColumnIndex("weight"));
				} else {
					description = "";
					color = 0;
					style = 0;
					weight = 0;
				}
				
				cursor.close();
				
				// break leaves the whole rule loop, so rules after an unknown or undescribed
				// basket type are not applied.
				if(ApiClient.isEmpty(description)) break;
				
				final HashMap<String, String> values = new HashMap<>();
				final JSONArray conds = json.getJSONArray("conditions");
				
				for(int count, l = 0; l < conds.length(); ++l) {
					final JSONObject cond = conds.getJSONObject(l);
					// The group prefix is the rule's code, read from the rule object and not from
					// the condition.
					final String code = json.getString("code");
					final StringBuilder codes = new StringBuilder(code);
					
					String group = null;
					final StringBuilder sql = new StringBuilder("select a.code from articles a");
					final ArrayList<String> args = new ArrayList<>();
					final Iterator<String> keys = cond.keys();
					
					for(count = 0; keys.hasNext();) {
						final String key = keys.next();
						
						// The gr key sets an explicit group (rule code, ';', its value) and adds
						// no SQL filter.
						if("gr".equals(key)) group = new StringBuilder(code).append(";").append(cond.getString(key)).toString();
						else {
							// Every other key is a column name, quoted with embedded double quotes
							// doubled. Its JSON array values become bound parameters in an IN
							// list, and the filters of one condition are ANDed.
							sql.append(count == 0 ? " where " : " and ");

							// Example: rule code R1 with condition {brand:[A,B]} gives where
							// a."brand" in (?,?) and the default group R1;A,B.
							if(codes.length() > 0) codes.append(";");

							sql.append("a.\"").append(key.replace("\"", "\"\"")).append("\" in (");
							final JSONArray vals = cond.getJSONArray(key);
							for(int p = 0; p < vals.length(); ++p) {
								if(p > 0) { sql.append(","); codes.append(","); }
								sql.append("?");
								args.add(vals.getString(p));
								codes.append(vals.getString(p));
							}
							sql.append(")");

							++count;
						}
					}
					
					// A condition with only gr builds no filter and is skipped, so it does not
					// match every article. An article matched by several conditions keeps the
					// group of the last one.
					if(count != 0) {
						if(group == null) group = codes.toString();
						cursor = ApiClient.database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
						while(cursor.moveToNext()) {
							final String key = cursor.getString(0);
							values.remove(key);
							values.put(key, group);
						}
						cursor.close();
					}
				}

				final Set<Map.Entry<String, String>> set = values.entrySet();
				
				for(final Map.Entry<String, String> entry : set) {
					final String article = entry.getKey();
					// Rule items have zero quantity, sales and amount. type is the rule id,
					// comment is the group, and basketWeight is the basket_types weight.
					final BasketItem item = new BasketItem(0.0D, 0.0D, BASKET_FLAG_0, 0.0D, address, id, 0, 0, entry.getValue(), description, color, weight, style, BASKET_TYPE_OBLIGATED_0);
					item.ruleType = type;
					items.put(article, item);
				}
			}
			
		} while(false);
	}
	
	/**
	 * Adds one placeholder per comma-separated id and its trimmed value as a parameter; "4, 7"
	 * yields ?,? with params 4 and 7. Callers pass only non-empty strings.
	 */
	private static void appendIdList(final String ids, final StringBuilder query, final ArrayList<String> params) {
		final String[] parts = ids.split(",");
		for(int i = 0; i < parts.length; ++i) {
			if(i > 0) query.append(",");
			query.append("?");
			params.add(parts[i].trim());
		}
	}
	
	/**
	 * Returns the _id of the first basket_types row with type 2, or -1 when there is none.
	 */
	public static int findDefaultBasketType() {
		int result = -1;
		Cursor cursor = ApiClient.database.rawQuery("select _id from basket_types where type=2", null);
		if(cursor.moveToNext()) result = cursor.getInt(0);
		cursor.close();
		return result;
	}

	/**
	 * Stores quantity as the remaining amount: quantity 10 with sales 4 gives 6.
	 */
	public BasketItem(final double quantity, final double sales, final int quantityDate, final double amount, final String addressCode, final int type, final int weight, final int saleProbability, final String comment, final String description, final int color, final int basketWeight, final int style, final int obligated) {
		this.quantity = quantity - sales;
		this.quantityDate = quantityDate;
		this.sales = sales;
		this.currentAmount = 0.0D;
		this.amount = amount;
		this.addressCode = addressCode;
		this.type = type;
		this.weight = weight;
		this.saleProbability = saleProbability;
		this.comment = comment;
		this.description = description;
		this.color = color;
		this.basketWeight = basketWeight;
		this.style = style;
		this.obligated = obligated;
	}
	
	/**
	 * Runs one query and merges its rows into items. Columns follow the layout built in
	 * loadBasketItems: 0 article code, 1 quantity, 2 article _id, 4 amount, 5 quantity date, 6
	 * sales, plus the named basket columns. A lower existing basketWeight always wins; on equal or
	 * better weight the source decides. Article ids of added rows are appended to ids,
	 * comma-separated.
	 */
	public static void appendBasketItems(final int source,
			final boolean priority,
			final String sql,
			final String[] args,
			final StringBuilder ids,
			final Map<String, BasketItem> items) {
		final Cursor cursor = ApiClient.database.rawQuery(sql, args);
		while(cursor.moveToNext()) {
			final String key = cursor.getString(0);
			String address = cursor.getString(cursor.getColumnIndex("customer_address_code"));
			
			// A null address marks a general customer row; mapping it to empty lets the address
			// check below treat it as non-specific.
			if(address == null) address = "";
			
			final String description = cursor.getString(cursor.getColumnIndex("basket_description"));
			final int color = cursor.getInt(cursor.getColumnIndex("basket_color"));
			final int basketWeight = cursor.getInt(cursor.getColumnIndex("basket_weight"));
			final int style = cursor.getInt(cursor.getColumnIndex("basket_style"));
			cursor.getInt(cursor.getColumnIndex("basket_type"));
			final int obligated = cursor.getInt(cursor.getColumnIndex("basket_obligated"));
			
			final BasketItem item = items.get(key);
			
			if(item != null) {
				// An existing entry with a lower basket weight always stays.
				if(item.basketWeight < basketWeight) continue;
				// Keep the existing entry unless the new row takes priority over it
				if(source == BASKET_MSL_TYPE ? !ApiClient.isEmpty(item.addressCode) || ApiClient.isEmpty(address) : priority) continue;
			}
			
			if(items.containsKey(key)) items.remove(key);
			
			final double quantity = cursor.getDouble(1);
			final double sales = cursor.getDouble(6);
			// Rows already fully sold, with sales at or above quantity, add no item.
			if(sales >= quantity) continue;

			items.put(key, new BasketItem(quantity, sales, cursor.getInt(5), cursor.getDouble(4), address, cursor.getInt(cursor.getColumnIndex("type")), cursor.getInt(cursor.getColumnIndex("weight")), cursor.getInt(cursor.getColumnIndex("sale_probability")), cursor.getString(cursor.getColumnIndex("comment")), description, color, basketWeight, style, obligated));
			// ids collects articles._id values; adding 12 then 40 gives "12,40".
			if(ids.length() > 0) ids.append(",");
			ids.append(cursor.getInt(2));
		}
		cursor.close();
	}
	
	/**
	 * Fills items for a customer, address and business type and returns the collected article ids.
	 * Articles listed in selectedIds are excluded from all three queries. When update is true, the
	 * basket columns of the articles table are rewritten from the final map inside one
	 * transaction.
	 */
	public static String loadBasketItems(final Context context, final String[] filters, final String customer, final String address, final String business, final String selectedIds, final Map<String, BasketItem> items, final boolean update) {
		String sql;
		// Passed as the priority flag for business-type rows. When true, they never replace an
		// existing entry; when false, they replace one whose basket weight is equal or higher.
		final boolean priorityToCustomer = UserSession.getInstance(context).settings.getBoolean("BASKET.PRIORITY_TO_CUSTOMER", true);
		// Chooses the sort order of the customer query: row weight first or basket weight first.
		final boolean priorityToDetailWeight = UserSession.getInstance(context).settings.getBoolean("BASKET.PRIORITY_TO_DETAIL_WEIGHT", false);
		String[] args;
		
		final StringBuilder ids = new StringBuilder();
		final StringBuilder query = new StringBuilder();
		
		final ArrayList<String> params = new ArrayList<>();
		
		query.append("select a.article_code,a.quantity,b._id,0,a.amount,a.quantity_date,a.sales,a.customer_address_code,a.type,a.weight,a.sale_probability,a.comment,c.description as basket_description,c.color as basket_color,c.weight as basket_weight,c.style_ as basket_style,c.type as basket_type,c.obligated as basket_obligated from articles_in_customers a inner join articles b on b.code=a.article_code inner join basket_types c on c._id=a.type");
		// The address matches the given address or '', so general customer rows are read too. The
		// address rule in appendBasketItems then prefers address-specific rows.
		query.append(" where a.customer_code=? and (a.customer_address_code=? or a.customer_address_code=?) and b.status=1 and b.type in (").append(Article.getSaleArticleTypes(context)).append(")");
		
		// Nulls become empty strings so no bound parameter is null.
		params.add(customer == null ? "" : customer);
		params.add(address == null ? "" : address);
		params.add("");
		
		if(filters != null) for(int i = 0; i < filters.length; ++i) if(!ApiClient.isEmpty(filters[i])) SoundPlayer.appendFilter(filters[i], "b.", query, params);
		
		if(!ApiClient.isEmpty(selectedIds)) {
			query.append(" and b._id not in (");
			appendIdList(selectedIds, query, params);
			query.append(")");
		}
		
		query.append(" and c.type in (").append(BASKET_FLAG_0);
		// With basket.show_last_sale, rows of basket type 2 are included as well.
		if(UserSession.getInstance(context).settings.getBoolean("basket.show_last_sale", false)) query.append(",").append(2);
		query.append(") order by ").append(priorityToDetailWeight ? "a.weight,c.weight" : "c.weight,a.weight");
		
		sql = query.toString();
		args = params.toArray(new String[params.size()]);

		appendBasketItems(BASKET_MSL_TYPE, priorityToCustomer, sql, args, ids, items);
		
		query.setLength(0);
		params.clear();
		
		// Business-type rows fill the customer-only columns with constants so the column layout
		// matches the first query; column 3 marks the source as 1.
		query.append(" select a.article_code,a.quantity,b._id,1,a.amount,0 as quantity_date,0 as sales,'' as customer_address_code,0 as type,0 as weight,0 as sale_probability,'' as comment,c.description as basket_description,c.color as basket_color,c.weight as basket_weight,c.style_ as basket_style,c.type as basket_type,c.obligated as basket_obligated from articles_in_business_types a");
		query.append(" inner join articles b on b.code=a.article_code");
		query.append(" inner join basket_types c on c._id=a.type");
		query.append(" where a.business_type_code=? and b.status=1 and b.type in (").append(Article.getSaleArticleTypes(context)).append(")");
		query.append(" and c.type in (").append(BasketItem.BASKET_FLAG_0).append(")");
		
		params.add(business == null ? "" : business);
		
		if(filters != null) for(int i = 0; i < filters.length; ++i) if(!ApiClient.isEmpty(filters[i])) SoundPlayer.appendFilter(filters[i], "b.", query, params);
	
		if(!ApiClient.isEmpty(selectedIds)) {
			query.append(" and b._id not in (");
			appendIdList(selectedIds, query, params);
			query.append(")");
		}
		
		query.append(" order by c.weight");
		
		sql = query.toString();
		args = params.toArray(new String[params.size()]);

		appendBasketItems(1, priorityToCustomer, sql, args, ids, items);
		
		query.setLength(0);
		params.clear();
		
		// Kind-3 baskets are not tied to a customer; filters and the active-status check are not
		// applied here.
		query.append(" select a.article_code,a.quantity,b._id,a.weight,c.description as basket_description,c.color as basket_color,c.weight as basket_weight,c.style_ as basket_style,c.type as basket_type,c.obligated as basket_obligated from articles_in_basket_types a");
		query.append(" inner join articles b on b.code=a.article_code");
		query.append(" inner join basket_types c on c._id=a.type");
		query.append(" where c.type in (").append(3).append(")");
		
		if(!ApiClient.isEmpty(selectedIds)) {
			query.append(" and b._id not in (");
			appendIdList(selectedIds, query, params);
			query.append(")");
		}
		
		query.append(" order by c.weight,a.weight");
		
		sql = query.toString();
		args = params.toArray(new String[params.size()]);
		
		final Cursor cursor = ApiClient.database.rawQuery(sql, args);
		
		while(cursor.moveToNext()) {
			final String key = cursor.getString(0);
			final String description = cursor.getString(cursor.getColumnIndex("basket_description"));
			final int color = cursor.getInt(cursor.getColumnIndex("basket_color"));
			final int basketWeight = cursor.getInt(cursor.getColumnIndex("basket_weight"));
			final int style = cursor.getInt(cursor.getColumnIndex("basket_style"));
			final int type = cursor.getInt(cursor.getColumnIndex("basket_type"));
			final int obligated = cursor.getInt(cursor.getColumnIndex("basket_obligated"));
			
			final BasketItem item = items.get(key);
			// Kind-3 rows replace an entry whose basket weight is equal or higher, with no sales
			// check. Their type is the basket kind, 3.
			if((item == null) || (item.basketWeight >= basketWeight)) {
				if(items.containsKey(key)) items.remove(key);
				final double quantity = cursor.getDouble(1);
				items.put(key, new BasketItem(quantity, 0.0D, BASKET_FLAG_0, 0.0D, "", type, cursor.getInt(cursor.getColumnIndex("weight")), 0, "", description, color, basketWeight, style, obligated));
				if(ids.length() > 0) ids.append(",");
				ids.append(cursor.getInt(2));
			}
		}
		
		cursor.close();
		
		// The rule sets run after all queries, so their entries override query results, and
		// msl_imp, run second, overrides msl. Any exception, such as malformed JSON, stops rule
		// loading without an error.
		do {
			try {
				loadBasketRules(customer, address, items, "msl");
				loadBasketRules(customer, address, items, "msl_imp");
			} catch(Exception e2) {
			}
		} while(false);
		
		if(update) {
			ApiClient.database.beginTransaction();
			
			try {
				// Every article is first reset to type 0 with weights 256, so articles absent from
				// the map lose earlier basket settings.
				ApiClient.database.execSQL("update articles set basket_type=0,basket_type_weight=256,basket_weight=256,basket_sale_probability=0");
				
				final Set<Map.Entry<String, BasketItem>> set = items.entrySet();
				
				for(final Map.Entry<String, BasketItem> entry : set) {
					final BasketItem item = entry.getValue();
					
					ApiClient.database.execSQL(ARTICLE_BASKET_TYPE, new Object[] { item.type, item.basketWeight, item.weight, item.saleProbability, entry.getKey() });
				}
				
				// Without this call, endTransaction rolls back the reset along with the
				// per-article updates.
				ApiClient.database.setTransactionSuccessful();
			} finally {
				ApiClient.database.endTransaction();
			}
		}
		
		// Example result "12,40,7"; articles added only by rules are not included.
		return ids.toString();
	}

}
