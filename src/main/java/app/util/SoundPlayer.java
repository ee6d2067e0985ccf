package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.velvonix.mobilesales2.LocationService;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.DocumentSequence;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers shared by the screens: sounds, document and storage types, filters, the
 * identity checks, the user history with its route visits, counters, form results and installs.
 * Document types: 1 invoice, 2 order, 3 transfer, 4 payment, 5 customer, 6 refund, 8 install,
 * 10 inventory, 11 form, 12 exchange, 14 waybill, 17 quote, 29 inventory movement, 31 refund
 * order. Storage types 1 and 2 keep stock on the device, 3 is checked online, 4 is consignment.
 */
public final class SoundPlayer {
	/** _id of the last user_history row written by addHistory. */
	public static long lastHistoryId = 0;

	/**
	 * Plays a raw resource. With maxMillis above 0 the sound is stopped after that time,
	 * otherwise it plays to its end.
	 */
	public static void play(Context context, int rawResId, int maxMillis) {
		final MediaPlayer player = MediaPlayer.create(context, rawResId);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
		if (maxMillis > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (player.isPlaying()) {
							player.stop();
							player.release();
						}
					} catch (IllegalStateException ignored) {
						// already released on completion
					}
				}
			}, maxMillis);
		}
	}

	// document types

	/** Invoices and orders, the documents that sell stock. */
	public static boolean requiresInventory(int documentType) {
		return documentType == 1 || documentType == 2;
	}

	public static boolean isCustomerPolicyType(int documentType) {
		return documentType == 1 || documentType == 2;
	}

	public static boolean isOrderType(int documentType) {
		return documentType == 1 || documentType == 2;
	}

	public static boolean isReturnType(int documentType) {
		return documentType == 6 || documentType == 31;
	}

	/** Invoices, orders and quotes. */
	public static boolean isSaleType(int documentType) {
		return documentType == 1 || documentType == 2 || documentType == 17;
	}

	/** Documents kept in the invoices table. */
	public static boolean isInvoiceType(int documentType) {
		return documentType == 1 || documentType == 2 || documentType == 3 || documentType == 6 || documentType == 12 || documentType == 17 || documentType == 31;
	}

	public static boolean hasSalesGoal(int documentType) {
		return isSaleType(documentType);
	}

	/** Documents made for a customer; a transfer goes between two storages. */
	public static boolean isCustomerDocumentType(int documentType) {
		return isInvoiceType(documentType) && documentType != 3;
	}

	/** Documents whose confirmation took stock out, so that undoing it brings the stock back. */
	public static boolean isIncomingType(int documentType) {
		return documentType == 1 || documentType == 2;
	}

	// storage types

	public static boolean checkStock(int stockMode, int storageType, int documentType) {
		return stockMode != 0 && isStockControlled(null, storageType, documentType);
	}

	/** Storages whose stock is kept on the device. */
	public static boolean usesInventory(int storageType) {
		return storageType == 1 || storageType == 2;
	}

	/** Storages that have inventory rows to show; not 3, which the article list also takes when no storage is chosen. */
	public static boolean showsStock(int storageType) {
		return storageType != 0 && storageType != 3 && storageType != 4;
	}

	/** A document taking stock out of a storage kept on the device cannot pass its stock. */
	public static boolean isStockControlled(Context context, int storageType, int documentType) {
		return usesInventory(storageType) && (documentType == 1 || documentType == 2 || documentType == 3);
	}

	// labels

	public static String getDocumentTypeName(Context context, int documentType) {
		switch (documentType) {
			case 1:
				return context.getString(R.string.invoice);
			case 2:
				return context.getString(R.string.order);
			case 3:
				return context.getString(R.string.transfer);
			case 4:
			case 40:
				return context.getString(R.string.payment);
			case 5:
				return context.getString(R.string.customer);
			case 6:
				return context.getString(R.string.refund);
			case 8:
				return context.getString(R.string.install);
			case 10:
				return context.getString(R.string.inventory);
			case 11:
				return context.getString(R.string.form);
			case 12:
				return context.getString(R.string.product_exchange);
			case 14:
				return context.getString(R.string.delivery);
			case 17:
				return context.getString(R.string.quote);
			case 29:
				return context.getString(R.string.inventory_movement);
			case 31:
				return context.getString(R.string.refund_order);
			default:
				return context.getString(R.string.document) + " " + documentType;
		}
	}

	/** Title of the sequence chosen for a document type ("sequence." + type in the settings). */
	public static String getSequenceTitle(Context context, int documentType) {
		return context.getString(R.string.sequence) + ": " + getDocumentTypeName(context, documentType);
	}

	/** Status of an invoice in a waybill: 0 to dispatch, 1 delivered, 2 canceled, 5 another day. */
	public static String getDeliveryLabel(Context context, int status) {
		switch (status) {
			case 0:
				return context.getString(R.string.to_dispatch);
			case 1:
				return context.getString(R.string.completed);
			case 2:
				return context.getString(R.string.canceled);
			case 5:
				return context.getString(R.string.schedule_for_another_day);
			default:
				return String.valueOf(status);
		}
	}

	// filters

	/** Article column tested by a filter condition object, or null for objects of other records. */
	private static String articleColumn(String object) {
		if (object == null)
			return null;
		if (object.startsWith("ArticleModel."))
			return "\"" + object.substring(13) + "\"";
		if ("articles".equals(object))
			return "code";
		if ("categories".equals(object))
			return "category_code";
		if ("subcategories".equals(object))
			return "subcategory_code";
		if ("brands".equals(object))
			return "brand_code";
		if ("families".equals(object))
			return "family_code";
		if ("inv_types".equals(object))
			return "inv_type_code";
		if ("flavors".equals(object))
			return "flavor_code";
		if ("units".equals(object))
			return "unit_code";
		if ("article_types".equals(object))
			return "type";
		return null;
	}

	/**
	 * Appends the conditions of filter filterCode on the articles aliased by alias ("a.") to sql,
	 * adding their values to args. Condition 0 keeps the listed values, condition 2 drops them.
	 */
	public static void appendFilter(String filterCode, String alias, StringBuilder sql, ArrayList<String> args) {
		Cursor cursor = ApiClient.database.rawQuery("select condition,object,list from filter_conditions where filter_code=?", new String[]{filterCode});
		while (cursor.moveToNext()) {
			int condition = cursor.getInt(0);
			String column = articleColumn(cursor.getString(1));
			String list = cursor.getString(2);
			if (column == null || (condition != 0 && condition != 2))
				continue;
			String[] values = list == null ? new String[0] : list.split(",");
			if (values.length == 0) {
				// an empty required list matches nothing, an empty exclusion drops nothing
				if (condition == 0)
					sql.append(" and 1=0");
				continue;
			}
			sql.append(" and ").append(alias).append(column).append(condition == 0 ? " in (" : " not in (");
			for (int i = 0; i < values.length; i++) {
				if (i > 0)
					sql.append(",");
				sql.append("?");
				args.add(values[i].trim());
			}
			sql.append(")");
		}
		cursor.close();
	}

	/**
	 * Runs the conditions of a filter on the given values by condition object. Condition 0 needs
	 * the value in the list, condition 2 needs it outside. Objects not in values are not tested.
	 */
	private static boolean matchesConditions(String filterCode, HashMap<String, String> values, String customerCode) {
		boolean result = true;
		Cursor cursor = ApiClient.database.rawQuery("select condition,object,list from filter_conditions where filter_code=?", new String[]{filterCode});
		while (result && cursor.moveToNext()) {
			int condition = cursor.getInt(0);
			String object = cursor.getString(1);
			String list = cursor.getString(2);
			String value;
			if (object != null && object.startsWith("CustomerModel.") && customerCode != null)
				value = DatabaseHelper.queryString("select \"" + object.substring(14) + "\" from customers where code=?", new String[]{customerCode});
			else if (values.containsKey(object))
				value = values.get(object);
			else
				continue;
			if (condition == 0)
				result = value != null && inList(value, list);
			else if (condition == 2)
				result = value == null || !inList(value, list);
		}
		cursor.close();
		return result;
	}

	/** Filter on the office and the document type. */
	public static boolean matchesFilter(String officeCode, String documentTypeCode, String filterCode) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("offices", officeCode);
		values.put("document_types", documentTypeCode);
		return matchesConditions(filterCode, values, null);
	}

	/** Filter on the user, the role and the user group. */
	public static boolean matchesUserFilter(String userCode, String roleCode, String groupCode, String filterCode) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("users", userCode);
		values.put("roles", roleCode);
		values.put("user_groups", groupCode);
		return matchesConditions(filterCode, values, null);
	}

	/** Filter on the customer, its address and the groups and areas they belong to. */
	public static boolean matchesCustomerFilter(String customerCode, String addressCode, String filterCode) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("customers", customerCode);
		values.put("customer_addresses", addressCode);
		String geoAreaCode = null;
		Cursor cursor = ApiClient.database.rawQuery("select a.customer_group_code,a.business_type_code,a.subchannel_code,a.price_list_code,a.payment_method_code,a.office_code,a.cluster_code,a.customer_type_code,b.geo_area_code from customers a left join customer_addresses b on b.customer_code=a.code and b.code=? where a.code=?", new String[]{addressCode == null ? "" : addressCode, customerCode == null ? "" : customerCode});
		if (cursor.moveToNext()) {
			values.put("customer_groups", cursor.getString(0));
			values.put("business_types", cursor.getString(1));
			values.put("subchannels", cursor.getString(2));
			values.put("price_lists", cursor.getString(3));
			values.put("payment_methods", cursor.getString(4));
			values.put("offices", cursor.getString(5));
			values.put("clusters", cursor.getString(6));
			values.put("customer_types", cursor.getString(7));
			geoAreaCode = cursor.getString(8);
		}
		cursor.close();
		values.put("geo_areas", geoAreaCode);
		HashMap<String, String> areas = loadGeoAreaMap(geoAreaCode);
		values.put("countries", areas.get("country"));
		values.put("provinces", areas.get("province"));
		values.put("cities", areas.get("city"));
		values.put("cantons", areas.get("canton"));
		values.put("districts", areas.get("district"));
		return matchesConditions(filterCode, values, customerCode);
	}

	/** The geo area and its parents, keyed by their type ("country", "province", "city"...). */
	public static HashMap<String, String> loadGeoAreaMap(String geoAreaCode) {
		HashMap<String, String> map = new HashMap<String, String>();
		String code = geoAreaCode;
		// the parent chain is short; the limit stops a loop in bad data
		for (int depth = 0; !ApiClient.isEmpty(code) && depth < 20; depth++) {
			Cursor cursor = ApiClient.database.rawQuery("select type,parent_code from geo_areas where code=?", new String[]{code});
			String parent = null;
			if (cursor.moveToNext()) {
				String type = cursor.getString(0);
				if (!ApiClient.isEmpty(type) && !map.containsKey(type.toLowerCase(Locale.US)))
					map.put(type.toLowerCase(Locale.US), code);
				parent = cursor.getString(1);
			}
			cursor.close();
			code = parent;
		}
		return map;
	}

	/** True when any code of the comma separated list is the area or one of its parents. */
	public static boolean matchesGeoArea(String list, HashMap<String, String> areaMap) {
		if (list == null || areaMap == null)
			return false;
		for (String code : list.split(","))
			if (areaMap.containsValue(code.trim()))
				return true;
		return false;
	}

	/** True when value is one of the comma separated codes of list. */
	public static boolean inList(String value, String list) {
		if (value == null || list == null)
			return false;
		for (String code : list.split(","))
			if (value.equals(code.trim()))
				return true;
		return false;
	}

	public static boolean inArray(String value, String[] values) {
		if (value == null || values == null)
			return false;
		for (String v : values)
			if (value.equals(v))
				return true;
		return false;
	}

	// identity documents (Ecuador)

	/** Throws when id is not a valid cédula: 10 digits, province 01-24 or 30, modulo 10 check. */
	public static void validateCedula(Context context, String id) throws Exception {
		if (id == null || !id.matches("[0-9]{10}"))
			throw new Exception(context.getString(R.string.cedula) + ": " + context.getString(R.string.invalid_value));
		int province = Integer.parseInt(id.substring(0, 2));
		if (province < 1 || (province > 24 && province != 30) || id.charAt(2) > '5')
			throw new Exception(context.getString(R.string.cedula) + ": " + context.getString(R.string.invalid_value));
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			int n = (id.charAt(i) - '0') * (i % 2 == 0 ? 2 : 1);
			sum += n > 9 ? n - 9 : n;
		}
		if ((10 - sum % 10) % 10 != id.charAt(9) - '0')
			throw new Exception(context.getString(R.string.cedula) + ": " + context.getString(R.string.invalid_value));
	}

	/**
	 * Throws when id is not a valid RUC: 13 digits; a person's RUC is a cédula and an
	 * establishment, a public entity's (third digit 6) and a company's (9) carry a modulo 11 check.
	 */
	public static void validateRuc(Context context, String id) throws Exception {
		String error = context.getString(R.string.ruc) + ": " + context.getString(R.string.invalid_value);
		if (id == null || !id.matches("[0-9]{13}"))
			throw new Exception(error);
		int province = Integer.parseInt(id.substring(0, 2));
		if (province < 1 || (province > 24 && province != 30))
			throw new Exception(error);
		char third = id.charAt(2);
		if (third < '6') {
			validateCedula(context, id.substring(0, 10));
			if ("000".equals(id.substring(10)))
				throw new Exception(error);
			return;
		}
		int[] weights;
		int checkIndex;
		if (third == '6') {
			weights = new int[]{3, 2, 7, 6, 5, 4, 3, 2};
			checkIndex = 8;
			if ("0000".equals(id.substring(9)))
				throw new Exception(error);
		} else if (third == '9') {
			weights = new int[]{4, 3, 2, 7, 6, 5, 4, 3, 2};
			checkIndex = 9;
			if ("000".equals(id.substring(10)))
				throw new Exception(error);
		} else
			throw new Exception(error);
		int sum = 0;
		for (int i = 0; i < weights.length; i++)
			sum += (id.charAt(i) - '0') * weights[i];
		int check = 11 - sum % 11;
		if (check == 11)
			check = 0;
		if (check == 10 || check != id.charAt(checkIndex) - '0')
			throw new Exception(error);
	}

	// user history and route visits

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * The route visit of the current customer on the session's week and day; a missing one is
	 * created. Its date is set when the visit first happens. Returns 0 without a customer.
	 */
	private static int openVisit(UserSession session, String customerCode, String addressCode) {
		if (ApiClient.isEmpty(customerCode))
			return 0;
		String address = addressCode == null ? "" : addressCode;
		int id = DatabaseHelper.queryInt("select _id from route_detail_visits where user_code=? and customer_code=? and customer_address_code=? and week=? and day=?", new String[]{session.userCode, customerCode, address, String.valueOf(session.week), String.valueOf(session.day)});
		if (id == 0) {
			ContentValues values = new ContentValues();
			id = DatabaseHelper.minTempId("route_detail_visits");
			values.put("_id", id);
			values.put("date", now());
			values.put("user_code", session.userCode);
			values.put("customer_code", customerCode);
			values.put("customer_address_code", address);
			values.put("week", session.week);
			values.put("day", session.day);
			values.put("comment_code", "");
			values.put("comment", "");
			values.put("invoices", 0);
			values.put("payments", 0);
			values.put("deliveries", 0);
			ApiClient.database.insertOrThrow("route_detail_visits", null, values);
		} else
			ApiClient.database.execSQL("update route_detail_visits set date=? where _id=? and coalesce(date,0)=0", new Object[]{now(), id});
		return id;
	}

	/**
	 * Writes a user_history row for the session's user, route and visit (a null customer or
	 * address means the visited one) and keeps its id in lastHistoryId. The visit of the customer
	 * records its start, comment, sold total (invoices and orders) and payments. Returns the id of
	 * that visit, 0 without a customer.
	 */
	public static int addHistory(Context context, String action, String code, String commentCode, String comment, double amount, String customerCode, String addressCode) {
		UserSession session = UserSession.getInstance(context);
		String customer = customerCode != null ? customerCode : session.customerCode;
		String address = addressCode != null ? addressCode : (customerCode != null ? "" : session.customerAddressCode);
		ContentValues values = new ContentValues();
		int id = DatabaseHelper.minTempId("user_history");
		values.put("_id", id);
		values.put("date", now());
		values.put("user_code", session.userCode);
		values.put("route_code", session.routeCode);
		values.put("customer_code", customer);
		values.put("customer_address_code", address);
		values.put("week", session.week);
		values.put("day", session.day);
		values.put("action", action);
		values.put("code", code);
		values.put("comment_code", commentCode);
		values.put("comment", comment);
		values.put("amount", amount);
		values.put("lat", session.latitude);
		values.put("lon", session.longitude);
		values.put("is_sequence_break", session.sequenceBroken ? 1 : 0);
		ApiClient.database.insertOrThrow("user_history", null, values);
		lastHistoryId = id;
		if ("visit_end".equals(action) || "day_start".equals(action) || "day_end".equals(action) || "status".equals(action) || "temperature".equals(action))
			return 0;
		// the visit of a route customer is kept under the route's address
		int visitId = openVisit(session, customer, customer != null && customer.equals(session.customerCode) && !ApiClient.isEmpty(session.routeCustomerAddressCode) ? session.routeCustomerAddressCode : address);
		if (visitId == 0)
			return 0;
		if ("comment".equals(action))
			ApiClient.database.execSQL("update route_detail_visits set comment_code=?,comment=? where _id=?", new Object[]{commentCode, comment, visitId});
		else if ("invoice".equals(action) || "order".equals(action))
			ApiClient.database.execSQL("update route_detail_visits set invoices=coalesce(invoices,0)+? where _id=?", new Object[]{amount, visitId});
		else if ("payment".equals(action))
			ApiClient.database.execSQL("update route_detail_visits set payments=coalesce(payments,0)+? where _id=?", new Object[]{amount, visitId});
		return visitId;
	}

	/** The last comment given on the current visit since the start of the day of time. */
	public static OptionItem loadVisitComment(Context context, int time) {
		UserSession session = UserSession.getInstance(context);
		OptionItem item = new OptionItem("", "");
		Cursor cursor = ApiClient.database.rawQuery("select comment_code,comment from user_history where user_code=? and customer_code=? and customer_address_code=? and action=? and date>=? order by date desc,_id limit 1", new String[]{session.userCode, session.customerCode == null ? "" : session.customerCode, session.customerAddressCode == null ? "" : session.customerAddressCode, "comment", String.valueOf(ApiClient.toEpochSeconds(ApiClient.startOfDay(ApiClient.dateFromTimestamp(time))))});
		if (cursor.moveToNext()) {
			item.code = cursor.getString(0) == null ? "" : cursor.getString(0);
			item.label = cursor.getString(1) == null ? "" : cursor.getString(1);
		}
		cursor.close();
		return item;
	}

	/**
	 * Plans a visit (date 0) for every active customer of the route on that week and day that
	 * has no visit yet.
	 */
	public static void startRoute(Context context, String userCode, String routeCode, int week, int day) {
		Cursor cursor = ApiClient.database.rawQuery("select customer_code,customer_address_code from route_details where route_code=? and week=? and day=? and status=1 order by sequence", new String[]{routeCode, String.valueOf(week), String.valueOf(day)});
		while (cursor.moveToNext()) {
			String customerCode = cursor.getString(0);
			String addressCode = cursor.getString(1);
			if (DatabaseHelper.queryInt("select _id from route_detail_visits where user_code=? and customer_code=? and customer_address_code=? and week=? and day=?", new String[]{userCode, customerCode, addressCode, String.valueOf(week), String.valueOf(day)}) != 0)
				continue;
			ContentValues values = new ContentValues();
			values.put("_id", DatabaseHelper.minTempId("route_detail_visits"));
			values.put("user_code", userCode);
			values.put("customer_code", customerCode);
			values.put("customer_address_code", addressCode);
			values.put("week", week);
			values.put("day", day);
			values.put("date", 0);
			values.put("comment_code", "");
			values.put("comment", "");
			values.put("invoices", 0);
			values.put("payments", 0);
			ApiClient.database.insertOrThrow("route_detail_visits", null, values);
		}
		cursor.close();
	}

	/** Marks the current visit as in the route's sequence (0) or as a break of it (1). */
	public static void setVisitState(Context context, int sequenceBreak) {
		UserSession session = UserSession.getInstance(context);
		session.sequenceBroken = sequenceBreak != 0;
		session.saveVisit(context);
	}

	// counters

	/** Adds delta to a counter of the user, or sets it to delta when absolute. */
	public static void updateCounter(int counterId, int delta, String userCode, boolean absolute) {
		int value = absolute ? delta : DatabaseHelper.queryInt("select value from counters where counter_id=? and user_code=?", new String[]{String.valueOf(counterId), userCode}) + delta;
		ApiClient.database.execSQL("insert or replace into counters (counter_id, user_code, value) values(?, ?, ?)", new Object[]{counterId, userCode, Math.max(value, 0)});
	}

	/** Adds value to (or, unless add, sets) a column of the current visit, e.g. its deliveries. */
	public static void markDirty(Context context, String column, int value, boolean add) {
		UserSession session = UserSession.getInstance(context);
		int visitId = openVisit(session, session.customerCode, ApiClient.isEmpty(session.routeCustomerAddressCode) ? session.customerAddressCode : session.routeCustomerAddressCode);
		if (visitId == 0)
			return;
		ApiClient.database.execSQL("update route_detail_visits set " + column + "=" + (add ? "coalesce(" + column + ",0)+?" : "?") + " where _id=?", new Object[]{value, visitId});
	}

	// documents

	/**
	 * The 49 digit SRI access key of an invoice: date ddMMyyyy, type 01, the office's RUC, the
	 * environment, the series and number taken from the invoice code, a numeric code, emission 1
	 * and the modulo 11 check digit.
	 */
	public static String buildAccessCode(int date, int environment, String invoiceCode, String userCode) {
		StringBuilder key = new StringBuilder(new java.text.SimpleDateFormat("ddMMyyyy", Locale.US).format(ApiClient.dateFromTimestamp(date)));
		key.append("01");
		String ruc = DatabaseHelper.queryString("select b.ruc from users a inner join offices b on b.code=a.office_code where a.code=?", new String[]{userCode});
		key.append(digits(ruc, 13));
		key.append(environment);
		key.append(digits(invoiceCode, 15));
		key.append(digits(String.valueOf(date), 8));
		key.append("1");
		int sum = 0;
		int weight = 2;
		for (int i = key.length() - 1; i >= 0; i--) {
			sum += (key.charAt(i) - '0') * weight;
			weight = weight == 7 ? 2 : weight + 1;
		}
		int check = 11 - sum % 11;
		if (check == 11)
			check = 0;
		else if (check == 10)
			check = 1;
		return key.append(check).toString();
	}

	/** The last n digits of s, zero padded on the left. */
	private static String digits(String s, int n) {
		String onlyDigits = s == null ? "" : s.replaceAll("[^0-9]", "");
		if (onlyDigits.length() > n)
			return onlyDigits.substring(onlyDigits.length() - n);
		StringBuilder sb = new StringBuilder();
		for (int i = onlyDigits.length(); i < n; i++)
			sb.append('0');
		return sb.append(onlyDigits).toString();
	}

	// form results

	/**
	 * Creates an unconfirmed form result of the form list with one detail row per form (one per
	 * option for option forms), prefilled from values (form code to a value, or to "A;B;" option
	 * codes). With reuse, an unconfirmed result of the same list, customer and user from the last
	 * 12 hours is returned instead. parentId links a follow-up result to its parent; an agenda
	 * entry (agendaId) is linked to the result by its caller. Returns 0 when no result could be
	 * made.
	 */
	public static int createFormResult(Context context, String formListCode, String customerCode, String addressCode, double lat, double lon, int parentId, int agendaId, boolean reuse, HashMap values) {
		UserSession session = UserSession.getInstance(context);
		int now = now();
		if (reuse) {
			int id = DatabaseHelper.queryInt("select _id from form_results where form_list_code=? and coalesce(customer_code,'')=? and coalesce(customer_address_code,'')=? and user_code=? and create_date>=? and confirm_date=0 limit 1", new String[]{formListCode, customerCode == null ? "" : customerCode, addressCode == null ? "" : addressCode, session.userCode, String.valueOf(now - 12 * 3600)});
			if (id != 0)
				return id;
		}
		DocumentSequence seq = DocumentSequence.create(context, 11, null);
		if (seq == null)
			return 0;
		int result;
		Cursor forms = null, oc = null;
		ApiClient.database.beginTransaction();
		try {
			result = DatabaseHelper.minTempId("form_results");
			ContentValues v = new ContentValues();
			v.put("_id", result);
			v.put("code", seq.code);
			v.put("form_list_code", formListCode);
			v.put("type", DatabaseHelper.queryInt("select type from form_lists where code=?", new String[]{formListCode}));
			v.put("create_date", now);
			v.put("store_date", 0);
			v.put("confirm_date", 0);
			v.put("lat", lat);
			v.put("lon", lon);
			v.put("customer_code", customerCode);
			v.put("customer_address_code", addressCode);
			v.put("user_code", session.userCode);
			v.put("points", 0);
			v.put("parent_id", parentId);
			v.put("order_", 0);
			ApiClient.database.insertOrThrow("form_results", null, v);
			forms = ApiClient.database.rawQuery("select a.form_code,a.customer_filter_code,(select count(*) from form_list_conditions c where c.form_list_code=a.form_list_code and c.visible_form_code=a.form_code) from forms_in_form_lists a inner join forms b on b.code=a.form_code where a.form_list_code=? and coalesce(a.start_date,0)<=? and (coalesce(a.end_date,0)=0 or a.end_date>=?)", new String[]{formListCode, String.valueOf(now), String.valueOf(now)});
			while (forms.moveToNext()) {
				String formCode = forms.getString(0);
				String filterCode = forms.getString(1);
				if (!ApiClient.isEmpty(filterCode) && !ApiClient.isEmpty(customerCode) && !matchesCustomerFilter(customerCode, addressCode, filterCode))
					continue;
				// forms shown by a condition start hidden
				int visible = forms.getInt(2) > 0 ? 0 : 1;
				String value = values != null && values.get(formCode) != null ? values.get(formCode).toString() : null;
				ArrayList<String> options = new ArrayList<String>();
				oc = ApiClient.database.rawQuery("select code from form_options where form_code=? order by weight,code", new String[]{formCode});
				while (oc.moveToNext())
					options.add(oc.getString(0));
				oc.close();
				if (options.size() == 0) {
					ContentValues detail = new ContentValues();
					detail.put("_id", DatabaseHelper.minTempId("form_result_details"));
					detail.put("form_result_id", result);
					detail.put("form_code", formCode);
					detail.put("value", value == null ? "" : value);
					detail.put("checked", 1);
					detail.put("visible", visible);
					ApiClient.database.insertOrThrow("form_result_details", null, detail);
				} else {
					for (String option : options) {
						ContentValues detail = new ContentValues();
						detail.put("_id", DatabaseHelper.minTempId("form_result_details"));
						detail.put("form_result_id", result);
						detail.put("form_code", formCode);
						detail.put("form_option_code", option);
						detail.put("checked", value != null && (";" + value).contains(";" + option + ";") ? 1 : 0);
						detail.put("visible", visible);
						ApiClient.database.insertOrThrow("form_result_details", null, detail);
					}
				}
			}
			forms.close();
			ApiClient.database.setTransactionSuccessful();
		} catch (Exception e) {
			UiUtils.showErrorDialog(context, e.getMessage());
			result = 0;
		} finally {
			if (forms != null && !forms.isClosed())
				forms.close();
			if (oc != null && !oc.isClosed())
				oc.close();
			ApiClient.database.endTransaction();
		}
		if (result != 0 && !ApiClient.isEmpty(customerCode))
			LocationService.recordLocation(context, result, "form_results");
		return result;
	}

	/**
	 * Checks every shown form of the result (required values and images) and confirms it:
	 * confirm date, form sequence and history. Shows the first error and returns false otherwise.
	 */
	public static boolean confirmFormResult(Context context, int id) {
		String formListCode = DatabaseHelper.queryString("select form_list_code from form_results where _id=?", new String[]{String.valueOf(id)});
		Cursor cursor = ApiClient.database.rawQuery("select distinct b.code,b.description,b.validation,b.type,a.required,a.images_importance,a.form_category_code,b.min_value,b.max_value,a.comment from forms_in_form_lists a inner join forms b on b.code=a.form_code where a.form_list_code=? and exists(select c._id from form_result_details c where c.form_result_id=? and c.form_code=b.code and c.visible=1) order by a.weight,a.form_code", new String[]{formListCode, String.valueOf(id)});
		try {
			while (cursor.moveToNext()) {
				app.form.field.FormItem item = app.form.field.FormItem.create(cursor, id, null);
				int optionCount = DatabaseHelper.queryInt("select count(*) from form_result_details where form_result_id=? and form_code=? and form_option_code is not null and checked=1", new String[]{String.valueOf(id), item.code});
				// other forms are checked on their value row, whose id some of them read
				app.invoice.IdItem valueRow = DatabaseHelper.queryIntStringPair("select _id,value from form_result_details where form_result_id=? and form_code=? and form_option_code is null", new String[]{String.valueOf(id), item.code});
				item.validate(context, app.form.field.FormItem.isSimpleType(item.type) ? optionCount : valueRow.id, valueRow.id == 0 ? null : valueRow.label);
			}
		} catch (Exception e) {
			UiUtils.showErrorDialog(context, e.getMessage());
			return false;
		} finally {
			cursor.close();
		}
		Cursor c = ApiClient.database.rawQuery("select a.code,a.customer_code,a.customer_address_code,b.type from form_results a left join form_lists b on b.code=a.form_list_code where a._id=?", new String[]{String.valueOf(id)});
		String code = null, customerCode = null, addressCode = null;
		int type = 0;
		if (c.moveToNext()) {
			code = c.getString(0);
			customerCode = c.getString(1);
			addressCode = c.getString(2);
			type = c.getInt(3);
		}
		c.close();
		ApiClient.database.beginTransaction();
		try {
			ApiClient.database.execSQL("update form_results set confirm_date=?,store_date=? where _id=?", new Object[]{now(), now(), id});
			DocumentSequence.incrementSequence(context, 11, null);
			addHistory(context, type == 0 ? "quiz" : "form", code, "", "", 0, customerCode == null ? "" : customerCode, addressCode == null ? "" : addressCode);
			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}
		return true;
	}

	/** Removes an unconfirmed form result with its details and images. */
	public static boolean deleteFormResult(Context context, int id) {
		if (DatabaseHelper.queryInt("select confirm_date from form_results where _id=?", new String[]{String.valueOf(id)}) != 0) {
			UiUtils.showErrorDialog(context, context.getString(R.string.document_cannot_be_removed));
			return false;
		}
		ApiClient.database.beginTransaction();
		try {
			ApiClient.database.execSQL("delete from form_result_detail_lists where form_result_id=?", new Object[]{id});
			ApiClient.database.execSQL("delete from form_result_details where form_result_id=?", new Object[]{id});
			ApiClient.database.execSQL("delete from form_result_images where form_result_id=?", new Object[]{id});
			ApiClient.database.execSQL("delete from form_results where _id=?", new Object[]{id});
			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}
		return true;
	}

	// installs

	/**
	 * Creates an unconfirmed install of a merchandising request with the request's articles, or
	 * returns the unconfirmed one made for the same request and customer in the last 12 hours.
	 */
	public static int createInstall(Context context, String requestCode, String customerCode, String addressCode, double lat, double lon) {
		UserSession session = UserSession.getInstance(context);
		int now = now();
		int id = DatabaseHelper.queryInt("select _id from merch_installs where merch_request_code=? and customer_code=? and customer_address_code=? and user_code=? and create_date>=? and confirm_date=0 limit 1", new String[]{requestCode, customerCode == null ? "" : customerCode, addressCode == null ? "" : addressCode, session.userCode, String.valueOf(now - 12 * 3600)});
		if (id != 0)
			return id;
		DocumentSequence seq = DocumentSequence.create(context, 8, null);
		if (seq == null)
			return 0;
		int result;
		Cursor cursor = null;
		ApiClient.database.beginTransaction();
		try {
			result = DatabaseHelper.minTempId("merch_installs");
			ContentValues v = new ContentValues();
			v.put("_id", result);
			v.put("code", seq.code);
			v.put("create_date", now);
			v.put("confirm_date", 0);
			v.put("lat", lat);
			v.put("lon", lon);
			v.put("merch_request_code", requestCode);
			v.put("customer_code", customerCode);
			v.put("customer_address_code", addressCode);
			v.put("user_code", session.userCode);
			v.put("order_", 0);
			ApiClient.database.insertOrThrow("merch_installs", null, v);
			cursor = ApiClient.database.rawQuery("select article_code,instructions,quantity from merch_request_details where merch_request_code=?", new String[]{requestCode});
			while (cursor.moveToNext()) {
				ContentValues detail = new ContentValues();
				detail.put("_id", DatabaseHelper.minTempId("merch_install_details"));
				detail.put("merch_install_id", result);
				detail.put("article_code", cursor.getString(0));
				detail.put("instructions", cursor.getString(1));
				detail.put("quantity", cursor.getDouble(2));
				ApiClient.database.insertOrThrow("merch_install_details", null, detail);
			}
			cursor.close();
			ApiClient.database.setTransactionSuccessful();
		} catch (Exception e) {
			UiUtils.showErrorDialog(context, e.getMessage());
			result = 0;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			ApiClient.database.endTransaction();
		}
		if (result != 0 && !ApiClient.isEmpty(customerCode))
			LocationService.recordLocation(context, result, "merch_installs");
		return result;
	}

	/** Confirms an install: confirm date, install sequence and history. */
	public static boolean confirmInstall(Context context, int id) {
		Cursor c = ApiClient.database.rawQuery("select code,customer_code,customer_address_code from merch_installs where _id=?", new String[]{String.valueOf(id)});
		String code = null, customerCode = null, addressCode = null;
		if (c.moveToNext()) {
			code = c.getString(0);
			customerCode = c.getString(1);
			addressCode = c.getString(2);
		}
		c.close();
		if (code == null)
			return false;
		ApiClient.database.beginTransaction();
		try {
			DatabaseHelper.updateField("merch_installs", "confirm_date", now(), id);
			DocumentSequence.incrementSequence(context, 8, null);
			addHistory(context, "merch_install", code, "", "", 0, customerCode == null ? "" : customerCode, addressCode == null ? "" : addressCode);
			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}
		return true;
	}

	/** Removes an unconfirmed install with its details, images and reviews. */
	public static boolean deleteInstall(Context context, int id) {
		if (DatabaseHelper.queryInt("select confirm_date from merch_installs where _id=?", new String[]{String.valueOf(id)}) != 0) {
			UiUtils.showErrorDialog(context, context.getString(R.string.document_cannot_be_removed));
			return false;
		}
		ApiClient.database.beginTransaction();
		try {
			ApiClient.database.execSQL("delete from merch_install_images where merch_install_id=?", new Object[]{id});
			ApiClient.database.execSQL("delete from merch_install_reviews where merch_install_id=?", new Object[]{id});
			ApiClient.database.execSQL("delete from merch_install_details where merch_install_id=?", new Object[]{id});
			ApiClient.database.execSQL("delete from merch_installs where _id=?", new Object[]{id});
			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}
		return true;
	}

	// payments

	/**
	 * True when the user has cash invoices (due on their own date) of today still unpaid; their
	 * code, customer and balance are appended to msg when it is given.
	 */
	public static boolean hasUnpaidInvoices(Context context, StringBuilder msg) {
		UserSession session = UserSession.getInstance(context);
		boolean found = false;
		Cursor cursor = ApiClient.database.rawQuery("select code,customer_code,balance from balance_debit where user_code=? and type=0 and balance>0.005 and expire_date<=create_date and create_date>=?", new String[]{session.userCode, String.valueOf(ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date())))});
		while (cursor.moveToNext()) {
			found = true;
			if (msg == null)
				break;
			msg.append(cursor.getString(0)).append(" / ").append(context.getString(R.string.customer)).append(" ").append(cursor.getString(1)).append(": ").append(ApiClient.currencyFormat.format(cursor.getDouble(2))).append("\r\n");
		}
		cursor.close();
		return found;
	}
}
