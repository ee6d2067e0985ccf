// Stand-in for the app's server: one handler per action the app sends to POST /app-service, each working on the Store.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipInputStream;

class Actions {
	interface Action {
		Object run(StandInServer.Call c) throws Exception;
	}

	static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("describeCountries", "describe", "help", "login"));
	/** Keys of an uploaded row that are request parts, not columns. */
	static final Set<String> NOT_COLUMNS = new HashSet<>(Arrays.asList("_id", "action", "action_title", "details", "addresses", "route", "params",
			"sequence", "article_reasons", "detail_params", "detail_lists", "payments", "retentions", "records", "save_to_file"));

	/** Uploads of one record: a resent request (its reply was lost) gets the first reply again instead of a second copy. */
	static final Set<String> ONCE = new HashSet<>(Arrays.asList("putCustomer", "putInvoice", "putBalanceDebitInvoice", "putBalanceDebitPayment",
			"registerDeposit", "putFormResult", "putFormResultImage", "putMerchInstall", "putMerchInstallImage", "putMerchInventory",
			"putMerchInventoryMovement", "putResource", "putInvoiceTake", "insurehero.createIncident"));

	final StandInServer server;
	final Store store;
	final Map<String, Action> map = new HashMap<>();
	final Map<String, Object> done = new HashMap<>();

	Actions(StandInServer server) {
		this.server = server;
		this.store = server.store;
		map.put("describeCountries", this::describeCountries);
		map.put("describe", this::describe);
		map.put("help", this::help);
		map.put("login", this::login);
		map.put("changePassword", this::changePassword);
		map.put("logout", this::logout);
		map.put("setGcmRegistration", this::setGcmRegistration);
		map.put("getDateAndTime", this::getDateAndTime);
		map.put("validateDatabaseErasePassword", this::validateDatabaseErasePassword);
		map.put("sync", this::sync);
		map.put("syncData", this::syncData);
		map.put("updateReadMessages", this::updateReadMessages);
		map.put("putPostLocations", c -> putRecords(c, "post_locations", false));
		map.put("putHistory", c -> putRecords(c, "user_history", true));
		map.put("putBadSequences", c -> putRecords(c, "bad_sequences", false));
		map.put("putCustomer", this::putCustomer);
		map.put("putCustomerAddress", this::putCustomerAddress);
		map.put("updateCustomer", this::updateCustomer);
		map.put("updateCustomerLocations", this::updateCustomerLocations);
		map.put("reorderRoute", c -> setRouteSequence(c, "custom_sequence"));
		map.put("newRoute", c -> setRouteSequence(c, "new_sequence"));
		map.put("putInvoice", this::putInvoice);
		map.put("putBalanceDebitInvoice", this::putBalanceDebit);
		map.put("putBalanceDebitPayment", this::putBalanceDebit);
		map.put("registerDeposit", this::registerDeposit);
		map.put("updateWaybillStatuses", this::updateWaybillStatuses);
		map.put("putFormResult", this::putFormResult);
		map.put("putFormResultImage", c -> putImage(c, "form_result_images", "forms"));
		map.put("putMerchInstall", this::putMerchInstall);
		map.put("putMerchInstallImage", c -> putImage(c, "merch_install_images", "installs"));
		map.put("putMerchInstallReviews", c -> putRecords(c, "merch_install_reviews", true));
		map.put("putMerchInventory", this::putMerchInventory);
		map.put("putMerchInventoryMovement", this::putMerchInventoryMovement);
		map.put("putUserAgenda", c -> putRecords(c, "user_agenda", true));
		map.put("updateSequences", this::updateSequences);
		map.put("updateSriObjects", this::updateSriObjects);
		map.put("putResource", this::putResource);
		map.put("putDatafastPaymentResponse", this::putDatafastPaymentResponse);
		map.put("putInvoiceTake", this::putInvoiceTake);
		map.put("putLocations", this::putLocations);
		map.put("getInventory", this::getInventory);
		map.put("getInvoice", this::getInvoice);
		map.put("cancelInvoice", this::cancelInvoice);
		map.put("getDailyStatus", this::getDailyStatus);
		map.put("getFormResult", this::getFormResult);
		map.put("getNewCustomerData", this::getNewCustomerData);
		map.put("getTaxPayer", this::getTaxPayer);
		map.put("findCustomerToCreateAddress", this::findCustomerToCreateAddress);
		map.put("validatePhoneNumber", this::validatePhoneNumber);
		map.put("validatePaymentDuplicates", this::validatePaymentDuplicates);
		map.put("getRewardDocument", this::getRewardDocument);
		map.put("downloadDocument", this::downloadDocument);
		map.put("auditDatabase", this::auditDatabase);
		map.put("setPhoto", this::setPhoto);
		map.put("getSchemaConfig", this::getSchemaConfig);
		map.put("deuna.requestPayment", this::deunaRequestPayment);
		map.put("deuna.checkPaymentStatus", this::deunaCheckPaymentStatus);
		map.put("insurehero.getIncidentTypes", this::getIncidentTypes);
		map.put("insurehero.createIncident", this::createIncident);
		map.put("insurehero.uploadIncidentFile", this::uploadIncidentFile);
		map.put("getHistory", this::getHistory);
		map.put("getUserPath", this::getUserPath);
		map.put("getUsersLocations", this::getUsersLocations);
		map.put("closestCustomers", this::closestCustomers);
		map.put("stats", this::stats);
		map.put("specificFunctions", this::specificFunctions);
		map.put("putSupportTicket", this::putSupportTicket);
	}

	Object run(String action, StandInServer.Call c) throws Exception {
		Action a = action == null ? null : map.get(action);
		if (a == null) {
			System.err.println("Stand-in server: unknown action in " + c.req);
			return error("Unknown action: " + action);
		}
		if (!PUBLIC.contains(action) && (c.session == null || c.session.mustChange && !action.equals("changePassword")))
			return error("Session expired", 401);
		if (!ONCE.contains(action))
			return a.run(c);
		// The replay cache lives in the in-memory map done. Its key is the user code plus the
		// whole request without action_title, so a resend that differs in any other field runs
		// again as a new upload. Error replies are not cached, so a failed upload can be retried.
		JsonObject key = c.req.deepCopy();
		key.remove("action_title");
		String k = c.session.userCode + " " + key;
		Object reply = done.get(k);
		if (reply == null) {
			reply = a.run(c);
			if (reply instanceof JsonObject && !((JsonObject) reply).has("error"))
				done.put(k, reply);
		}
		return reply;
	}

	// ---- helpers

	static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}

	static JsonObject error(String message, int code) {
		JsonObject o = error(message);
		o.addProperty("error_code", code);
		return o;
	}

	static JsonObject info(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("info", message);
		return o;
	}

	static String s(JsonObject o, String k) {
		return Store.str(o, k);
	}

	static String s(JsonObject o, String k, String def) {
		String v = Store.str(o, k);
		return v == null ? def : v;
	}

	static int i(JsonObject o, String k) {
		try {
			return o != null && o.has(k) && !o.get(k).isJsonNull() ? (int) Math.round(Double.parseDouble(o.get(k).getAsString())) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double d(JsonObject o, String k) {
		try {
			return o != null && o.has(k) && !o.get(k).isJsonNull() ? Double.parseDouble(o.get(k).getAsString()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean b(JsonObject o, String k) {
		return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsString().matches("(?i)true|1");
	}

	static JsonArray arr(JsonObject o, String k) {
		return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
	}

	static List<JsonObject> objs(JsonArray a) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : a)
			if (e.isJsonObject())
				l.add(e.getAsJsonObject());
		return l;
	}

	static boolean empty(String v) {
		return v == null || v.isEmpty();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static JsonObject pair(String k1, Object v1, String k2, Object v2) {
		JsonObject o = new JsonObject();
		put(o, k1, v1);
		put(o, k2, v2);
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v == null)
			o.add(k, JsonNull.INSTANCE);
		else if (v instanceof JsonElement)
			o.add(k, (JsonElement) v);
		else if (v instanceof Number)
			o.addProperty(k, (Number) v);
		else if (v instanceof Boolean)
			o.addProperty(k, (Boolean) v);
		else
			o.addProperty(k, v.toString());
	}

	/** The id the device gave a row ("id", or "_id"). */
	static int localId(JsonObject row) {
		return row.has("id") ? i(row, "id") : i(row, "_id");
	}

	/** Stores an uploaded row under a new id, without the request's own parts. */
	JsonObject keep(String kind, JsonObject row, int id, StandInServer.Call c) {
		JsonObject r = new JsonObject();
		for (String k : row.keySet())
			// a row's own "action" column (user_history) stays; the request's action doesn't
			if (!NOT_COLUMNS.contains(k) || k.equals("action") && !row.get(k).equals(c.req.get("action")))
				r.add(k, row.get(k));
		if (id != 0)
			r.addProperty("id", id);
		if (!r.has("user_code") && c.session != null)
			r.addProperty("user_code", c.session.userCode);
		return store.insert(kind, r);
	}

	JsonObject context(String shortName) {
		for (JsonObject ctx : objs(store.seed.getAsJsonArray("contexts")))
			if (shortName != null && shortName.trim().equalsIgnoreCase(s(ctx, "short_name")))
				return ctx;
		return null;
	}

	/** The sign-in account of a user of a context, by e-mail or user code. */
	JsonObject staff(String context, String login) {
		for (JsonObject st : store.rows("staff"))
			if (login != null && context != null && context.equalsIgnoreCase(s(st, "context"))
					&& (login.trim().equalsIgnoreCase(s(st, "email")) || login.trim().equalsIgnoreCase(s(st, "code"))))
				return st;
		return null;
	}

	JsonObject staff(StandInServer.Call c) {
		return store.find("staff", "code", c.session.userCode);
	}

	JsonObject user(String code) {
		return store.find("users", "code", code);
	}

	/** Moves a sequence on to the value the device reports, never back. */
	void updateSequence(JsonObject seq) {
		if (seq == null || !seq.isJsonObject())
			return;
		JsonObject row = store.find("sequences", "code", s(seq, "code"), "object", s(seq, "object"));
		if (row == null)
			row = store.insert("sequences", pair("code", s(seq, "code"), "object", s(seq, "object")));
		if (i(seq, "value") > i(row, "value") || !row.has("value")) {
			row.addProperty("value", i(seq, "value"));
			if (seq.has("prefix"))
				row.add("prefix", seq.get("prefix"));
			if (seq.has("digits"))
				row.add("digits", seq.get("digits"));
			store.touch("sequences", row);
		}
	}

	/** Adds delta to the stock of an article in a storage. */
	void addStock(String storage, String article, double delta) {
		if (empty(storage) || empty(article) || delta == 0)
			return;
		JsonObject inv = store.find("inventory", "article_code", article, "storage_code", storage);
		if (inv == null) {
			inv = pair("article_code", article, "storage_code", storage);
			inv.addProperty("reserved", 0);
			inv.addProperty("stock", 0);
			store.rows("inventory").add(inv);
		}
		inv.addProperty("stock", Math.round((d(inv, "stock") + delta) * 1e6) / 1e6);
		store.touch("inventory", inv);
	}

	/** Stock effect of a document: invoices take from the origin storage, refunds put back, transfers move. */
	void applyStock(JsonObject inv, List<JsonObject> details, double sign) {
		int type = i(inv, "type");
		for (JsonObject det : details) {
			double q = d(det, "quantity") * (det.has("factor") && d(det, "factor") != 0 ? d(det, "factor") : 1) * sign;
			String art = s(det, "article_code");
			if (type == 1 || type == 12)
				addStock(s(inv, "org_storage_code"), art, -q);
			else if (type == 6)
				addStock(s(inv, "dest_storage_code") != null ? s(inv, "dest_storage_code") : s(inv, "org_storage_code"), art, q);
			else if (type == 3) {
				addStock(s(inv, "org_storage_code"), art, -q);
				addStock(s(inv, "dest_storage_code"), art, q);
			}
		}
	}

	/** Stores the detail rows of a document under new ids and answers their id mapping. */
	JsonArray keepDetails(String kind, JsonArray rows, String parentKey, int parentId, StandInServer.Call c, Map<Integer, Integer> mapping, List<JsonObject> kept) {
		JsonArray out = new JsonArray();
		for (JsonObject row : objs(rows)) {
			int id = store.nextId(kind);
			JsonObject r = keep(kind, row, id, c);
			if (parentKey != null)
				r.addProperty(parentKey, parentId);
			out.add(pair("id", id, "local_id", localId(row)));
			if (mapping != null)
				mapping.put(localId(row), id);
			if (kept != null)
				kept.add(r);
		}
		return out;
	}

	/** Copies of store rows as the app gets them (without "_v"). */
	static JsonArray copies(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows) {
			JsonObject c = r.deepCopy();
			c.remove("_v");
			a.add(c);
		}
		return a;
	}

	static JsonObject rowsOf(String table, List<JsonObject> rows) {
		JsonObject o = new JsonObject();
		o.add(table, copies(rows));
		return o;
	}

	// ---- entry, login and account

	Object describeCountries(StandInServer.Call c) {
		JsonObject o = new JsonObject();
		o.add("records", store.seed.getAsJsonArray("countries").deepCopy());
		return o;
	}

	Object describe(StandInServer.Call c) {
		String name = s(c.req, "name", ""), country = s(c.req, "country_code", "");
		JsonObject ctx = context(name);
		if (ctx == null || !country.isEmpty() && !country.equalsIgnoreCase(s(ctx, "country_code"))) {
			JsonObject e = error("No company \"" + name + "\" was found" + (country.isEmpty() ? "" : " in " + country));
			JsonArray list = new JsonArray();
			for (JsonObject x : objs(store.seed.getAsJsonArray("contexts")))
				if (country.isEmpty() || country.equalsIgnoreCase(s(x, "country_code")))
					list.add(pair("short_name", s(x, "short_name"), "name", s(x, "name")));
			if (list.size() > 0)
				e.add("contexts", list);
			return e;
		}
		if (c.req.has("device_id")) {
			JsonObject dev = pair("device_id", s(c.req, "device_id"), "context", s(ctx, "short_name"));
			dev.addProperty("device_name", s(c.req, "device_name", ""));
			dev.addProperty("email", s(c.req, "email", ""));
			dev.addProperty("date", now());
			store.insert("devices", dev);
		}
		JsonObject o = pair("short_name", s(ctx, "short_name"), "type", s(ctx, "type"));
		o.addProperty("title", s(ctx, "title"));
		o.addProperty("url", server.getBaseUrl());
		if (ctx.has("default_login") && ctx.has("default_password")) {
			o.add("default_login", ctx.get("default_login"));
			o.add("default_password", ctx.get("default_password"));
		}
		return o;
	}

	Object help(StandInServer.Call c) {
		String type = s(c.req, "help_type", ""), text = s(c.req, "context", "").trim(), device = s(c.req, "device_id", "");
		if (type.equals("access_by_whatsapp")) {
			JsonObject ctx = context(text);
			if (ctx == null)
				return error("Unknown company: " + text);
			return pair("phone", s(ctx, "support_phone"), "message", "Hello, I need help to sign in to " + s(ctx, "name") + " (device " + device + ").");
		}
		if (!type.equals("context_by_device"))
			return error("Unknown help type: " + type);
		Set<String> names = new HashSet<>();
		for (JsonObject dev : store.findAll("devices", "device_id", device))
			names.add(s(dev, "context").toLowerCase());
		JsonArray list = new JsonArray();
		for (JsonObject x : objs(store.seed.getAsJsonArray("contexts")))
			if (names.contains(s(x, "short_name").toLowerCase()) || !text.isEmpty()
					&& (s(x, "short_name").toLowerCase().contains(text.toLowerCase()) || s(x, "name").toLowerCase().contains(text.toLowerCase())))
				list.add(pair("short_name", s(x, "short_name"), "name", s(x, "name")));
		if (list.size() == 0)
			return info("No company was found for \"" + text + "\" or for this device. Ask your supervisor for the company name.");
		JsonObject o = new JsonObject();
		o.add("contexts", list);
		return o;
	}

	Object login(StandInServer.Call c) {
		JsonObject ctx = context(s(c.req, "context"));
		if (ctx == null)
			return error("Unknown company: " + s(c.req, "context"));
		JsonObject st = staff(s(ctx, "short_name"), s(c.req, "email"));
		if (b(c.req, "recover_password")) {
			if (st == null)
				return error("No user " + s(c.req, "email") + " in " + s(ctx, "name"));
			// This stub sends no message. A recovery request only adds a row to
			// password_recoveries, even though the reply tells the user that instructions were
			// sent.
			JsonObject r = pair("user_code", s(st, "code"), "email", s(st, "email"));
			r.addProperty("date", now());
			store.insert("password_recoveries", r);
			return info("The instructions to recover your password were sent to " + s(st, "email") + ".");
		}
		if (st == null || !s(st, "password", "").equals(s(c.req, "password")))
			return error("Wrong user or password");
		String code = s(st, "code"), device = s(c.req, "device_id", ""), act = s(c.req, "other_device_action", "");
		if (b(st, "must_change_password")) {
			c.session = server.newSession(code, device, true);
			c.setCookie = true;
			return error("Your password has expired. Choose a new one.", 4003);
		}
		List<StandInServer.Session> others = new ArrayList<>();
		for (StandInServer.Session s : server.sessions.values())
			if (s.userCode.equals(code))
				others.add(s);
		for (StandInServer.Session s : others) {
			if (s.deviceId.equals(device) || s.mustChange || act.equals("removeSession") || System.currentTimeMillis() - s.lastUsed > StandInServer.SESSION_IDLE_MS)
				server.sessions.remove(s.id);
			else
				return error("User " + code + " has a session open on another device.", 4001);
		}
		if (!empty(s(st, "day_open"))) {
			if (!act.equals("closeDay"))
				return error("The working day of " + s(st, "day_open") + " was not closed.", 4002);
			store.insert("day_closings", pair("user_code", code, "day", s(st, "day_open")));
			st.remove("day_open");
		}
		c.session = server.newSession(code, device, false);
		c.setCookie = true;
		JsonObject log = pair("user_code", code, "device_id", device);
		log.addProperty("version", s(c.req, "version", ""));
		log.addProperty("date", now());
		store.insert("login_log", log);
		JsonObject o = pair("code", code, "name", s(st, "name"));
		o.addProperty("branch", s(st, "branch", ""));
		o.addProperty("rights", rights(st));
		o.addProperty("role_code", s(st, "role_code", ""));
		o.addProperty("group_code", s(st, "group_code", ""));
		o.addProperty("insurehero", b(st, "insurehero"));
		o.addProperty("context_name", s(ctx, "name"));
		o.addProperty("context_short_name", s(ctx, "short_name"));
		o.addProperty("context_type", s(ctx, "type"));
		o.addProperty("context_features", i(ctx, "features"));
		return o;
	}

	static String rights(JsonObject st) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : arr(st, "rights"))
			sb.append(e.getAsString()).append(';');
		return sb.toString();
	}

	Object changePassword(StandInServer.Call c) {
		JsonObject st = staff(c);
		String old = s(c.req, "old_password", ""), nw = s(c.req, "new_password", "");
		if (st == null || !old.equals(s(st, "password")))
			return error("The current password is not correct");
		if (nw.length() < 4)
			return error("The new password needs at least 4 characters");
		if (!nw.equals(s(c.req, "retype_password")))
			return error("The new passwords do not match");
		if (nw.equals(old))
			return error("The new password must differ from the current one");
		st.addProperty("password", nw);
		st.remove("must_change_password");
		if (c.session.mustChange)
			server.sessions.remove(c.session.id);
		return info("Your password was changed.");
	}

	Object logout(StandInServer.Call c) {
		server.sessions.remove(c.session.id);
		store.insert("logouts", pair("user_code", c.session.userCode, "device_id", c.session.deviceId));
		return new JsonObject();
	}

	Object setGcmRegistration(StandInServer.Call c) {
		JsonObject row = store.find("push_tokens", "user_code", c.session.userCode, "device_id", c.session.deviceId);
		if (row == null)
			row = store.insert("push_tokens", pair("user_code", c.session.userCode, "device_id", c.session.deviceId));
		row.addProperty("token", s(c.req, "data", ""));
		return new JsonObject();
	}

	Object getDateAndTime(StandInServer.Call c) {
		// the company's own zone (seconds east of UTC) when its context names one, else the device's
		JsonObject ctx = context(s(staff(c), "context"));
		if (ctx != null && ctx.has("time_zone"))
			return pair("date", now(), "time_zone", i(ctx, "time_zone"));
		return pair("date", now(), "time_zone", c.req.has("time_zone") ? i(c.req, "time_zone") : TimeZone.getDefault().getRawOffset() / 1000);
	}

	Object validateDatabaseErasePassword(StandInServer.Call c) {
		JsonObject ctx = context(s(staff(c), "context"));
		if (ctx == null || !s(ctx, "support_password", "").equals(s(c.req, "password")))
			return error("Wrong password");
		store.insert("database_erasures", pair("user_code", c.session.userCode, "date", now()));
		return info("The local database will be erased.");
	}

	// ---- sync: versions, then the queued syncData requests

	Object sync(StandInServer.Call c) {
		JsonObject o = new JsonObject(), st = staff(c);
		o.addProperty("rights", rights(st));
		o.addProperty("group_code", s(st, "group_code", ""));
		o.addProperty("role_code", s(st, "role_code", ""));
		if (c.req.has("traffic_usage")) {
			JsonObject t = c.req.getAsJsonObject("traffic_usage").deepCopy();
			t.addProperty("user_code", c.session.userCode);
			store.insert("traffic_usage", t);
			JsonObject tu = new JsonObject();
			tu.addProperty("max_id", i(t, "max_id"));
			o.add("traffic_usage", tu);
		}
		Map<String, Integer> client = new HashMap<>();
		for (JsonObject v : objs(arr(c.req, "versions")))
			client.put(s(v, "name"), i(v, "u"));
		JsonArray todo = new JsonArray();
		for (String t : store.synced) {
			Integer u = client.get(t);
			int sv = store.version(t);
			boolean taxesDiffer = t.equals("articles_in_taxes") && c.req.has("control")
					&& i(c.req.getAsJsonObject("control"), "taxes") != store.rows(t).size();
			if (u == null || u != sv || taxesDiffer) {
				JsonObject e = pair("name", t, "since", u != null && u >= store.base && u < sv && !taxesDiffer ? u : 0);
				JsonObject v = new JsonObject();
				v.addProperty("name", t);
				e.add("versions", new JsonArray());
				e.getAsJsonArray("versions").add(v);
				todo.add(e);
			}
		}
		if (todo.size() == 0) {
			o.addProperty("changes", false);
			return o;
		}
		JsonArray requests = new JsonArray();
		for (int k = 0; k < todo.size(); k += 8) {
			JsonArray part = new JsonArray();
			for (int j = k; j < Math.min(k + 8, todo.size()); j++)
				part.add(todo.get(j));
			JsonObject r = new JsonObject();
			r.addProperty("action", "syncData");
			r.add("tables", part);
			requests.add(r);
		}
		o.addProperty("changes", true);
		o.add("requests", requests);
		return o;
	}

	/** Rows changed after "since" of each asked table; since 0 sends the whole table with _clear. */
	Object syncData(StandInServer.Call c) {
		JsonObject o = new JsonObject();
		for (JsonObject t : objs(arr(c.req, "tables"))) {
			String name = s(t, "name");
			if (!store.synced.contains(name))
				continue;
			int since = i(t, "since");
			JsonArray rows = new JsonArray();
			for (JsonObject r : store.rows(name)) {
				if (i(r, "_v") <= since)
					continue;
				if (name.equals("messages") && r.has("user_code") && !c.session.userCode.equals(s(r, "user_code")))
					continue;
				// A deposited payment is no longer the device's to deposit (the app's balance_debit columns carry no deposit_id).
				if (name.equals("balance_debit") && i(r, "deposit_id") != 0)
					continue;
				JsonObject copy = r.deepCopy();
				copy.remove("_v");
				rows.add(copy);
			}
			o.add(name, rows);
			if (since == 0)
				o.addProperty(name + "_clear", true);
			JsonArray v = new JsonArray();
			JsonObject ver = pair("name", name, "u", store.version(name));
			ver.addProperty("d", 0);
			v.add(ver);
			o.add(name + "_versions", v);
		}
		return o;
	}

	// ---- sync uploads

	Object updateReadMessages(StandInServer.Call c) {
		JsonArray ids = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			JsonObject m = store.find("messages", "external_id", s(r, "external_id"));
			if (m != null)
				m.addProperty("read_date", i(r, "read_date"));
			ids.add(i(r, "id"));
		}
		JsonObject o = new JsonObject();
		o.add("records", ids);
		return o;
	}

	/** Stores each of "records"; answers [{id, local_id}] with new ids, or the plain ids received. */
	Object putRecords(StandInServer.Call c, String kind, boolean renumber) {
		JsonArray out = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			int local = localId(r);
			if (!renumber) {
				keep(kind, r, 0, c);
				out.add(local);
				continue;
			}
			JsonObject old = local > 0 ? store.find(kind, "id", String.valueOf(local)) : null;
			if (old != null)
				store.rows(kind).remove(old);
			int id = local > 0 ? local : store.nextId(kind);
			keep(kind, r, id, c);
			out.add(pair("id", id, "local_id", local));
		}
		JsonObject o = new JsonObject();
		o.add("records", out);
		return o;
	}

	/** A new support ticket (ticket_id 0) or an answer to one: stored, the ticket's id in "info". */
	Object putSupportTicket(StandInServer.Call c) {
		if (s(c.req, "text").trim().isEmpty())
			return error("The ticket has no text");
		int ticket = i(c.req, "ticket_id");
		boolean opened = ticket == 0;
		if (opened)
			ticket = store.nextId("support_tickets");
		else if (store.find("support_tickets", "ticket_id", String.valueOf(ticket)) == null)
			return error("No support ticket " + ticket);
		JsonObject r = c.req.deepCopy();
		r.addProperty("ticket_id", ticket);
		keep("support_tickets", r, opened ? ticket : 0, c);
		JsonObject o = new JsonObject();
		o.addProperty("info", "Support ticket " + ticket + " saved");
		return o;
	}

	/** Route rows of a new customer or address get a new id and code. */
	JsonArray keepRoute(StandInServer.Call c, String customerCode) {
		JsonArray out = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "route"))) {
			int id = store.nextId("route_details");
			String code = "RD" + id;
			JsonObject kept = keep("route_details", r, id, c);
			kept.addProperty("code", code);
			kept.addProperty("customer_code", customerCode);
			kept.remove("user_code");
			out.add(pair("code", code, "local_code", s(r, "code")));
		}
		return out;
	}

	Object putCustomer(StandInServer.Call c) {
		int id = store.nextId("customers");
		String localCode = s(c.req, "code"), code = "C" + id;
		updateSequence(c.req.has("sequence") ? c.req.getAsJsonObject("sequence") : null);
		JsonObject cust = keep("customers", c.req, id, c);
		cust.addProperty("code", code);
		if (!cust.has("status"))
			cust.addProperty("status", 1);
		JsonArray addresses = new JsonArray();
		for (JsonObject a : objs(arr(c.req, "addresses"))) {
			JsonObject kept = keep("customer_addresses", a, 0, c);
			kept.remove("id");
			kept.remove("user_code");
			kept.addProperty("customer_code", code);
			addresses.add(pair("code", s(a, "code"), "local_code", s(a, "code")));
		}
		JsonArray route = keepRoute(c, code);
		for (JsonObject p : objs(arr(c.req, "params"))) {
			JsonObject kept = keep("params", p, store.nextId("params"), c);
			kept.addProperty("record_ref", id);
		}
		JsonObject o = pair("id", id, "code", code);
		o.addProperty("local_code", localCode);
		o.add("addresses", addresses);
		o.add("route", route);
		return o;
	}

	Object putCustomerAddress(StandInServer.Call c) {
		String code = s(c.req, "code"), customer = s(c.req, "customer_code");
		if (store.find("customers", "code", customer) == null)
			return error("Customer " + customer + " is not on the server");
		JsonObject old = store.find("customer_addresses", "code", code, "customer_code", customer);
		if (old != null)
			store.rows("customer_addresses").remove(old);
		JsonObject kept = keep("customer_addresses", c.req, 0, c);
		kept.remove("id");
		kept.remove("user_code");
		kept.addProperty("process_status", 1);
		JsonObject o = pair("code", code, "customer_code", customer);
		o.add("route", keepRoute(c, customer));
		return o;
	}

	Object updateCustomer(StandInServer.Call c) {
		JsonObject cust = store.find("customers", "code", s(c.req, "code"));
		if (cust == null)
			return error("Customer " + s(c.req, "code") + " is not on the server");
		for (String k : new String[]{"identity_type", "identity_", "name", "company_name", "commercial_name"})
			if (c.req.has(k))
				cust.add(k, c.req.get(k));
		store.touch("customers", cust);
		JsonObject o = new JsonObject();
		o.addProperty("code", s(cust, "code"));
		if (c.req.has("address") && c.req.get("address").isJsonObject()) {
			JsonObject a = c.req.getAsJsonObject("address");
			JsonObject addr = store.find("customer_addresses", "code", s(a, "code"), "customer_code", s(cust, "code"));
			if (addr != null) {
				for (String k : a.keySet())
					if (!k.equals("code"))
						addr.add(k, a.get(k));
				store.touch("customer_addresses", addr);
			}
			o.addProperty("address_code", s(a, "code"));
		}
		return o;
	}

	Object updateCustomerLocations(StandInServer.Call c) {
		JsonArray out = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			JsonObject addr = store.find("customer_addresses", "code", s(r, "code"), "customer_code", s(r, "customer_code"));
			if (addr != null) {
				for (String k : new String[]{"lat", "lon", "coord_type"})
					if (r.has(k))
						addr.add(k, r.get(k));
				addr.addProperty("location_status", 1);
				store.touch("customer_addresses", addr);
			}
			keep("customer_locations", r, 0, c);
			out.add(pair("code", s(r, "code"), "customer_code", s(r, "customer_code")));
		}
		JsonObject o = new JsonObject();
		o.add("records", out);
		return o;
	}

	Object setRouteSequence(StandInServer.Call c, String column) {
		JsonArray ids = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			JsonObject rd = store.find("route_details", "code", s(r, "code"));
			if (rd != null && r.has(column) && !r.get(column).isJsonNull()) {
				rd.addProperty("sequence", i(r, column));
				store.touch("route_details", rd);
			}
			ids.add(localId(r));
		}
		JsonObject o = new JsonObject();
		o.add("records", ids);
		return o;
	}

	static String prefix(int type) {
		switch (type) {
			case 1: return "FAC-";
			case 2: return "PED-";
			case 3: return "TRA-";
			case 6: return "DEV-";
			case 17: return "COT-";
			case 31: return "PDV-";
			default: return "DOC-";
		}
	}

	Object putInvoice(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("invoices");
		String code = s(c.req, "code");
		if (empty(code) || store.find("invoices", "code", code) != null)
			code = prefix(i(c.req, "type")) + id;
		updateSequence(c.req.has("sequence") ? c.req.getAsJsonObject("sequence") : null);
		JsonObject inv = keep("invoices", c.req, id, c);
		inv.addProperty("code", code);
		Map<Integer, Integer> detailIds = new HashMap<>();
		List<JsonObject> details = new ArrayList<>();
		JsonObject o = pair("id", id, "local_id", local);
		o.addProperty("code", code);
		o.addProperty("type", i(inv, "type"));
		o.add("details", keepDetails("invoice_details", arr(c.req, "details"), "invoice_id", id, c, detailIds, details));
		for (JsonObject det : details)
			det.remove("user_code");
		o.add("article_reasons", keepDetails("invoice_article_reasons", arr(c.req, "article_reasons"), "invoice_id", id, c, null, null));
		keepDetails("invoice_params", arr(c.req, "params"), "invoice_id", id, c, null, null);
		List<JsonObject> dps = new ArrayList<>();
		o.add("detail_params", keepDetails("invoice_detail_params", arr(c.req, "detail_params"), null, 0, c, null, dps));
		for (JsonObject dp : dps) {
			Integer nid = detailIds.get(i(dp, "invoice_detail_id"));
			if (nid != null)
				dp.addProperty("invoice_detail_id", nid);
			dp.remove("user_code");
		}
		applyStock(inv, details, 1);
		JsonArray bd = new JsonArray();
		for (JsonObject r : store.findAll("balance_debit", "code", code, "type", "0")) {
			JsonObject e = pair("quota", i(r, "quota"), "balance", d(r, "balance"));
			e.addProperty("amount", d(r, "amount"));
			bd.add(e);
		}
		if (bd.size() > 0)
			o.add("balance_debit", bd);
		return o;
	}

	Object putBalanceDebit(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("balance_debit");
		String code = s(c.req, "code");
		int quota = c.req.has("quota") ? i(c.req, "quota") : 1;
		if (empty(code) || store.find("balance_debit", "code", code, "quota", String.valueOf(quota)) != null)
			code = (i(c.req, "type") == 0 ? "CXC-" : "PAG-") + id;
		updateSequence(c.req.has("sequence") ? c.req.getAsJsonObject("sequence") : null);
		JsonObject row = keep("balance_debit", c.req, id, c);
		row.addProperty("code", code);
		JsonObject o = pair("id", id, "local_id", local);
		o.addProperty("code", code);
		List<JsonObject> payments = new ArrayList<>();
		o.add("payments", keepDetails("balance_debit_payments", arr(c.req, "payments"), "payment_id", id, c, null, payments));
		for (JsonObject p : payments) {
			p.addProperty("payment_code", code);
			JsonObject receivable = store.find("balance_debit", "id", s(p, "invoice_id"));
			if (receivable == null)
				receivable = store.find("balance_debit", "code", s(p, "invoice_code"), "type", "0");
			if (receivable != null) {
				receivable.addProperty("balance", Math.round((d(receivable, "balance") - d(p, "amount")) * 100) / 100.0);
				store.touch("balance_debit", receivable);
			}
		}
		o.add("retentions", keepDetails("balance_debit_retentions", arr(c.req, "retentions"), "payment_id", id, c, null, null));
		for (JsonObject p : objs(arr(c.req, "params"))) {
			JsonObject kept = keep("params", p, store.nextId("params"), c);
			kept.addProperty("table_name", "balance_debit");
			kept.addProperty("record_ref", id);
		}
		return o;
	}

	Object registerDeposit(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("balance_debit_deposits");
		keep("balance_debit_deposits", c.req, id, c);
		for (JsonObject p : objs(arr(c.req, "payments"))) {
			JsonObject pay = store.find("balance_debit", "id", String.valueOf(localId(p)));
			if (pay == null)
				pay = store.find("balance_debit", "code", s(p, "code"));
			if (pay != null) {
				pay.addProperty("deposit_id", id);
				store.touch("balance_debit", pay);
			}
		}
		return pair("id", id, "local_id", local);
	}

	Object updateWaybillStatuses(StandInServer.Call c) {
		JsonArray ids = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			JsonObject w = store.find("invoices_in_waybills", "id", String.valueOf(localId(r)));
			if (w != null) {
				for (String k : new String[]{"status", "comment", "lat", "lon"})
					if (r.has(k))
						w.add(k, r.get(k));
				store.touch("invoices_in_waybills", w);
			}
			ids.add(localId(r));
		}
		JsonObject o = new JsonObject();
		o.add("records", ids);
		return o;
	}

	Object putFormResult(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("form_results");
		String code = s(c.req, "code");
		if (empty(code) || store.find("form_results", "code", code) != null)
			code = "FR-" + id;
		updateSequence(c.req.has("sequence") ? c.req.getAsJsonObject("sequence") : null);
		keep("form_results", c.req, id, c).addProperty("code", code);
		JsonObject o = pair("id", id, "local_id", local);
		o.add("details", keepDetails("form_result_details", arr(c.req, "details"), "form_result_id", id, c, null, null));
		o.add("detail_lists", keepDetails("form_result_detail_lists", arr(c.req, "detail_lists"), "form_result_id", id, c, null, null));
		return o;
	}

	/** Keeps the files of a request under folder/name; answers the names kept. */
	List<String> keepFiles(StandInServer.Call c, String folder) {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, byte[]> f : c.files.entrySet()) {
			store.putFile(folder + "/" + f.getKey(), f.getValue());
			names.add(folder + "/" + f.getKey());
		}
		return names;
	}

	Object putImage(StandInServer.Call c, String kind, String folder) {
		if (c.files.isEmpty())
			return error("The image file did not arrive");
		int local = localId(c.req), id = store.nextId(kind);
		JsonObject row = keep(kind, c.req, id, c);
		row.addProperty("stored_file", keepFiles(c, folder).get(0));
		return pair("id", id, "local_id", local);
	}

	Object putMerchInstall(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("merch_installs");
		String code = s(c.req, "code");
		if (empty(code) || store.find("merch_installs", "code", code) != null)
			code = "MI-" + id;
		keep("merch_installs", c.req, id, c).addProperty("code", code);
		JsonObject o = pair("id", id, "local_id", local);
		List<JsonObject> kept = new ArrayList<>();
		o.add("details", keepDetails("merch_install_details", arr(c.req, "details"), "merch_install_id", id, c, null, kept));
		for (JsonObject k : kept)
			k.remove("user_code");
		return o;
	}

	Object putMerchInventory(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("merch_inventories");
		JsonObject inv = keep("merch_inventories", c.req, id, c);
		JsonObject o = pair("id", id, "local_id", local);
		Map<Integer, Integer> ids = new HashMap<>();
		List<JsonObject> details = new ArrayList<>();
		o.add("details", keepDetails("merch_inventory_details", arr(c.req, "details"), "merch_inventory_id", id, c, ids, details));
		for (JsonObject p : objs(arr(c.req, "detail_params"))) {
			JsonObject kept = keep("params", p, store.nextId("params"), c);
			Integer nid = ids.get(i(p, "record_ref"));
			if (nid != null)
				kept.addProperty("record_ref", nid);
		}
		String customer = s(inv, "customer_code");
		if (!empty(customer))
			for (JsonObject det : details) {
				JsonObject ci = store.find("customer_inventory", "article_code", s(det, "article_code"), "customer_code", customer,
						"customer_address_code", s(inv, "customer_address_code"));
				if (ci == null) {
					ci = pair("article_code", s(det, "article_code"), "customer_code", customer);
					ci.addProperty("customer_address_code", s(inv, "customer_address_code"));
					store.rows("customer_inventory").add(ci);
				}
				ci.addProperty("stock", d(det, "quantity"));
				store.touch("customer_inventory", ci);
			}
		return o;
	}

	Object putMerchInventoryMovement(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("merch_inventory_movements");
		JsonObject mv = keep("merch_inventory_movements", c.req, id, c);
		JsonObject o = pair("id", id, "local_id", local);
		List<JsonObject> details = new ArrayList<>();
		o.add("details", keepDetails("merch_inventory_movement_details", arr(c.req, "details"), "merch_inventory_movement_id", id, c, null, details));
		for (JsonObject det : details)
			addStock(s(mv, "org_storage_code"), s(det, "article_code"), -d(det, "quantity"));
		return o;
	}

	Object updateSequences(StandInServer.Call c) {
		JsonArray out = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			updateSequence(r);
			out.add(pair("code", s(r, "code"), "object", s(r, "object")));
		}
		JsonObject o = new JsonObject();
		o.add("records", out);
		return o;
	}

	/** Authorizes each invoice with the tax office stand-in: an sri row with a 49-digit access code. */
	Object updateSriObjects(StandInServer.Call c) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			JsonObject inv = store.find("invoices", "id", s(r, "id"));
			if (inv == null)
				continue;
			JsonObject sri = store.find("sri", "object_id", s(r, "id"), "type", s(r, "type"));
			if (sri == null) {
				sri = pair("id", store.nextId("sri"), "object_id", i(r, "id"));
				sri.addProperty("type", i(r, "type"));
				store.rows("sri").add(sri);
			}
			String date = new SimpleDateFormat("ddMMyyyy").format(new Date(1000L * i(inv, "create_date")));
			String digits = (s(inv, "code", "") + i(r, "id")).replaceAll("\\D", "");
			// The key's parts are appended in this order: the invoice's create date as ddMMyyyy,
			// "01" for every record whatever its type, the first context's ruc (or the default),
			// "1", and the digits of code plus id. Those digits are left-padded with zeros to 15,
			// or cut to their first 15. Then come the constant "12345678" and "1". With a 13-digit
			// ruc that is 48 characters, and the check digit added below makes 49.
			String key = date + "01" + s(store.seed.getAsJsonArray("contexts").get(0).getAsJsonObject(), "ruc", "0990000000001") + "1"
					+ String.format("%15s", digits).replace(' ', '0').substring(0, 15) + "12345678" + "1";
			// A ruc longer than 13 characters would push the key past 48. Cutting it here keeps
			// the result at 49 digits once the check digit is added.
			key = key.length() > 48 ? key.substring(0, 48) : key;
			// This is a mod-11 check digit. Weights 2 to 7 repeat from the rightmost digit
			// leftward, and check = 11 - sum % 11, where 11 becomes 0 and 10 becomes 1. For
			// example, a sum of 253 gives 253 % 11 = 0, so check = 11, which is written as 0.
			int sum = 0, w = 2;
			for (int k = key.length() - 1; k >= 0; k--, w = w == 7 ? 2 : w + 1)
				sum += (key.charAt(k) - '0') * w;
			int check = 11 - sum % 11;
			key += check == 11 ? 0 : check == 10 ? 1 : check;
			// This stub authorizes every invoice it finds at once, without calling any tax
			// service. It sets the date, status and environment directly. The same access code
			// fills both access_code and auth_code, and a repeated call rebuilds that code with a
			// fresh status and date.
			sri.addProperty("date", now());
			sri.addProperty("status", 3);
			sri.addProperty("environment", 1);
			sri.addProperty("object_code", s(inv, "code"));
			sri.addProperty("identity", s(store.find("customers", "code", s(inv, "customer_code")), "identity_", ""));
			sri.addProperty("sri_key_code", "K1");
			sri.addProperty("access_code", key);
			sri.addProperty("auth_code", key);
			sri.addProperty("auth_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			store.touch("sri", sri);
			rows.add(sri);
		}
		return rowsOf("sri", rows);
	}

	Object putResource(StandInServer.Call c) {
		if (c.files.isEmpty())
			return error("The file did not arrive");
		int local = localId(c.req), id = store.nextId("resources");
		keep("resources", c.req, id, c).addProperty("stored_file", keepFiles(c, "resources").get(0));
		return pair("id", id, "local_id", local);
	}

	Object putDatafastPaymentResponse(StandInServer.Call c) {
		int local = localId(c.req);
		keep("datafast_payment_responses", c.req, 0, c).addProperty("device_id", local);
		return pair("id", local, "local_id", local);
	}

	Object putInvoiceTake(StandInServer.Call c) {
		int local = localId(c.req), id = store.nextId("invoice_takes");
		JsonObject row = keep("invoice_takes", c.req, id, c);
		if (!empty(s(c.req, "file_name"))) {
			if (c.files.isEmpty())
				return error("The photo did not arrive");
			row.addProperty("stored_file", keepFiles(c, "takes").get(0));
		}
		// the app deletes its row by the "id" answered, so the device's own id comes back
		JsonObject o = pair("id", local, "local_id", local);
		o.addProperty("file_name", s(c.req, "file_name", ""));
		return o;
	}

	Object putLocations(StandInServer.Call c) {
		JsonArray ids = new JsonArray();
		for (JsonObject r : objs(arr(c.req, "records"))) {
			keep("locations", r, 0, c).addProperty("device_id", c.session.deviceId);
			ids.add(localId(r));
		}
		JsonObject o = new JsonObject();
		o.add("registered_locations", ids);
		return o;
	}

	// ---- online lookups and commands

	Object getInventory(StandInServer.Call c) {
		String storage = s(c.req, "storage_code");
		if (empty(storage))
			storage = s(user(c.session.userCode), "default_storage_code");
		JsonObject st = store.find("storages", "code", storage);
		JsonArray records = new JsonArray();
		List<String> missing = new ArrayList<>();
		for (JsonObject a : objs(arr(c.req, "articles"))) {
			JsonObject inv = store.find("inventory", "article_code", s(a, "code"), "storage_code", storage);
			double stock = d(inv, "stock"), reserved = d(inv, "reserved");
			boolean ok = d(a, "quantity") <= stock - reserved + 1e-9;
			JsonObject r = pair("article_code", s(a, "code"), "storage_code", storage);
			r.addProperty("storage_description", s(st, "description", storage));
			r.addProperty("stock", stock);
			r.addProperty("reserved", reserved);
			r.addProperty("valid", ok);
			records.add(r);
			if (!ok)
				missing.add(s(a, "code") + " (" + (stock - reserved) + " available)");
		}
		JsonObject o = new JsonObject();
		o.addProperty("valid", missing.isEmpty());
		if (!missing.isEmpty())
			o.addProperty("info", "Not enough stock in " + storage + " for: " + String.join(", ", missing));
		o.add("records", records);
		return o;
	}

	Object getInvoice(StandInServer.Call c) {
		JsonObject inv = store.find("invoices", "code", s(c.req, "code"));
		if (inv == null)
			return error("Document " + s(c.req, "code") + " was not found");
		JsonObject o = new JsonObject();
		for (String k : new String[]{"code", "comment", "org_storage_code", "dest_storage_code"})
			o.addProperty(k, s(inv, k, ""));
		for (String k : new String[]{"type", "create_date"})
			o.addProperty(k, i(inv, k));
		for (String k : new String[]{"discount_p", "discount2", "taxes", "other_charges", "subtotal_taxable", "subtotal_nontaxable", "subtotal2", "total"})
			o.addProperty(k, d(inv, k));
		if (inv.has("lat"))
			o.add("lat", inv.get("lat"));
		if (inv.has("lon"))
			o.add("lon", inv.get("lon"));
		JsonArray details = new JsonArray();
		for (JsonObject det : store.findAll("invoice_details", "invoice_id", s(inv, "id"))) {
			JsonObject r = pair("article_code", s(det, "article_code"), "article_description", s(store.find("articles", "code", s(det, "article_code")), "description", ""));
			r.addProperty("comment", s(det, "comment", ""));
			for (String k : new String[]{"quantity", "price", "discount_p", "discount2", "refund_p", "brut_weight"})
				r.addProperty(k, d(det, k));
			details.add(r);
		}
		o.add("details", details);
		JsonObject cust = store.find("customers", "code", s(inv, "customer_code"));
		JsonObject co = new JsonObject();
		for (String k : new String[]{"name", "company_name", "commercial_name"})
			co.addProperty(k, s(cust, k, s(inv, "customer_code", "")));
		o.add("customer", co);
		o.add("user", pair("name", s(user(s(inv, "user_code")), "name", s(inv, "user_code", "")), "code", s(inv, "user_code")));
		return o;
	}

	Object cancelInvoice(StandInServer.Call c) {
		JsonObject inv = store.find("invoices", "id", s(c.req, "id"));
		if (inv == null)
			return error("Document " + s(c.req, "id") + " was not found on the server");
		if (i(inv, "status") == 3)
			return error("Document " + s(inv, "code") + " is already cancelled");
		inv.addProperty("status", 3);
		store.touch("invoices", inv);
		applyStock(inv, store.findAll("invoice_details", "invoice_id", s(inv, "id")), -1);
		for (JsonObject r : store.findAll("balance_debit", "code", s(inv, "code"), "type", "0")) {
			r.addProperty("balance", 0);
			store.touch("balance_debit", r);
		}
		return pair("id", i(inv, "id"), "info", "Document " + s(inv, "code") + " was cancelled.");
	}

	Object getDailyStatus(StandInServer.Call c) {
		String route = s(c.req, "route_code");
		if (store.find("routes", "code", route) == null && !"CALC".equals(route) && !"ENTREGA".equals(route) && !"AGENDA".equals(route))
			return error("Route " + route + " is not on the server");
		JsonObject r = pair("route_code", route, "week", s(c.req, "week"));
		r.addProperty("day", s(c.req, "day"));
		r.addProperty("date", now());
		keep("daily_status", r, 0, c);
		return new JsonObject();
	}

	Object getFormResult(StandInServer.Call c) {
		JsonObject last = null;
		for (JsonObject fr : store.findAll("form_results", "form_list_code", s(c.req, "form_list_code"), "customer_code", s(c.req, "customer_code"),
				"customer_address_code", s(c.req, "customer_address_code")))
			if (last == null || i(fr, "id") > i(last, "id"))
				last = fr;
		JsonObject o = new JsonObject();
		if (last == null) {
			o.add("record", JsonNull.INSTANCE);
			return o;
		}
		JsonArray details = new JsonArray();
		for (JsonObject det : store.findAll("form_result_details", "form_result_id", s(last, "id"))) {
			JsonObject r = pair("form_code", s(det, "form_code"), "form_option_code", s(det, "form_option_code"));
			r.addProperty("value", s(det, "value", ""));
			details.add(r);
		}
		JsonObject rec = new JsonObject();
		rec.add("details", details);
		o.add("record", rec);
		return o;
	}

	Object getNewCustomerData(StandInServer.Call c) {
		String identity = s(c.req, "identity_", s(c.req, "identity"));
		JsonObject cust = empty(identity) ? null : store.find("customers", "identity_", identity);
		if (cust == null) {
			JsonObject o = info("No customer with identity " + identity + " exists yet. Create it?");
			o.addProperty("create", true);
			return o;
		}
		JsonObject o = info("The customer " + s(cust, "name") + " already exists.");
		o.addProperty("create", false);
		o.addProperty("name", s(cust, "name"));
		o.addProperty("code", s(cust, "code"));
		JsonObject sync = rowsOf("customers", Arrays.asList(cust));
		sync.add("customer_addresses", copies(store.findAll("customer_addresses", "customer_code", s(cust, "code"))));
		o.add("sync", sync);
		return o;
	}

	Object getTaxPayer(StandInServer.Call c) {
		String identity = s(c.req, "identity", s(c.req, "identity_"));
		JsonObject tp = store.find("tax_payers", "identity", identity);
		if (tp == null)
			return info("No tax payer with identity " + identity + " was found.");
		JsonObject o = tp.deepCopy();
		o.remove("_v");
		o.remove("identity");
		return o;
	}

	Object findCustomerToCreateAddress(StandInServer.Call c) {
		List<JsonObject> found = store.findAll("customers", "identity_", s(c.req, "identity"));
		JsonObject o = rowsOf("customers", found);
		List<JsonObject> addresses = new ArrayList<>();
		JsonArray records = new JsonArray();
		for (JsonObject cust : found) {
			int max = 0;
			for (JsonObject a : store.findAll("customer_addresses", "customer_code", s(cust, "code"))) {
				addresses.add(a);
				max = Math.max(max, s(a, "code").matches("\\d+") ? Integer.parseInt(s(a, "code")) : 0);
			}
			JsonObject r = pair("code", s(cust, "code"), "name", s(cust, "name"));
			r.addProperty("new_address_code", String.valueOf(max + 1));
			records.add(r);
		}
		o.add("customer_addresses", copies(addresses));
		o.add("records", records);
		if (found.isEmpty())
			o.addProperty("info", "No customer with identity " + s(c.req, "identity") + " was found.");
		return o;
	}

	Object validatePhoneNumber(StandInServer.Call c) {
		String phone = s(c.req, "phone", "").replaceAll("[^0-9+]", "");
		if (phone.replace("+", "").length() < 7)
			return error("The phone number " + s(c.req, "phone") + " is not valid");
		if (phone.startsWith("0"))
			phone = "+593" + phone.substring(1);
		else if (!phone.startsWith("+"))
			phone = "+" + phone;
		if (!c.req.has("validation")) {
			// This stub sends no SMS, although the reply says one was sent. The random four-digit
			// code is only stored in phone_validations. A later request carrying "validation" is
			// checked against the newest stored code for that normalized phone.
			JsonObject v = pair("phone", phone, "code", String.format("%04d", server.random.nextInt(10000)));
			v.addProperty("date", now());
			keep("phone_validations", v, 0, c);
			JsonObject o = info("A code was sent by SMS to " + phone + ".");
			o.addProperty("phone", phone);
			return o;
		}
		List<JsonObject> sent = store.findAll("phone_validations", "phone", phone);
		if (sent.isEmpty() || !s(sent.get(sent.size() - 1), "code").equals(s(c.req, "validation")))
			return error("The validation code is not correct");
		sent.get(sent.size() - 1).addProperty("validated", true);
		return info("The phone number " + phone + " was validated.");
	}

	Object validatePaymentDuplicates(StandInServer.Call c) {
		JsonObject dup = c.req.has("duplicate") && c.req.get("duplicate").isJsonObject() ? c.req.getAsJsonObject("duplicate") : new JsonObject();
		int type = i(c.req, "type");
		for (JsonObject p : store.rows("balance_debit")) {
			if (i(p, "type") != type && !(type == 3 && i(p, "type") == 103) || dup.size() == 0)
				continue;
			boolean same = true;
			for (String k : dup.keySet())
				same &= s(dup, k, "").equalsIgnoreCase(s(p, k, paramOf(p, k)));
			if (same) {
				return pair("result", false, "duplicate", "Already registered as " + s(p, "code") + " by " + s(p, "user_code") + ".");
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("result", true);
		return o;
	}

	String paramOf(JsonObject payment, String code) {
		JsonObject p = store.find("params", "table_name", "balance_debit", "record_ref", s(payment, "id"), "code", code);
		return s(p, "value", "");
	}

	Object getRewardDocument(StandInServer.Call c) {
		JsonObject doc = store.find("crm_reward_documents", "code", s(c.req, "code"));
		if (doc == null)
			return error("Reward document " + s(c.req, "code") + " does not exist");
		if (i(doc, "status") != 0)
			return error("Reward document " + s(c.req, "code") + " was already used");
		String promo = s(doc, "promo_code");
		doc.addProperty("status", 1);
		doc.addProperty("use_date", now());
		doc.addProperty("object_code", s(c.req, "customer_code"));
		store.touch("crm_reward_documents", doc);
		JsonObject o = pair("promo_code", promo, "code", s(doc, "code"));
		o.add("promos", copies(store.findAll("promos", "code", promo)));
		o.add("promo_conditions", copies(store.findAll("promo_conditions", "promo_code", promo)));
		o.add("promo_actions", copies(store.findAll("promo_actions", "promo_code", promo)));
		o.add("crm_reward_documents", copies(Arrays.asList(doc)));
		return o;
	}

	// ---- files and support

	/** The stored document a downloadDocument request names, by its type. */
	JsonObject document(int type, String code) {
		switch (type) {
			case 5: return store.find("customers", "code", code);
			case 11: return store.find("form_results", "code", code);
			case 39: return store.find("balance_debit", "code", code);
			default: return store.find("invoices", "code", code);
		}
	}

	Object downloadDocument(StandInServer.Call c) {
		int type = i(c.req, "type");
		String code = s(c.req, "code", "");
		JsonObject doc = document(type, code);
		if (doc == null)
			return error("Document " + code + " is not on the server yet. Sync first.");
		if (!c.req.has("report_code")) {
			JsonArray reports = new JsonArray();
			for (JsonObject r : objs(store.seed.getAsJsonArray("reports")))
				for (JsonElement t : arr(r, "types"))
					if (t.getAsInt() == type)
						reports.add(pair("code", s(r, "code"), "description", s(r, "description")));
			JsonObject o = new JsonObject();
			o.add("reports", reports);
			return o;
		}
		// Every report_code gives the same output in this stub. It is a text listing of the
		// document's plain fields, with tax*_ columns skipped, plus an article table for invoice
		// types. The chosen report code appears only in the second heading line.
		List<String> lines = new ArrayList<>();
		JsonObject ctx = store.seed.getAsJsonArray("contexts").get(0).getAsJsonObject();
		lines.add(s(ctx, "name") + "   RUC " + s(ctx, "ruc", ""));
		lines.add("Document " + code + " (type " + type + ", report " + s(c.req, "report_code") + ")");
		lines.add("");
		for (String k : doc.keySet())
			if (!k.startsWith("_") && !doc.get(k).isJsonNull() && !doc.get(k).isJsonArray() && !doc.get(k).isJsonObject() && !k.matches("tax\\d+_.*"))
				lines.add(k + ": " + doc.get(k).getAsString());
		if (type != 5 && type != 11 && type != 39) {
			lines.add("");
			lines.add(String.format("%-12s %-28s %8s %10s %10s", "Article", "Description", "Qty", "Price", "Total"));
			for (JsonObject det : store.findAll("invoice_details", "invoice_id", s(doc, "id")))
				lines.add(String.format("%-12s %-28.28s %8.2f %10.2f %10.2f", s(det, "article_code"),
						s(store.find("articles", "code", s(det, "article_code")), "description", ""), d(det, "quantity"), d(det, "price"), d(det, "total")));
		}
		return new StandInServer.Raw(pdf(lines), "application/pdf");
	}

	/** A plain PDF 1.4 with the lines in Courier, 60 lines a page. */
	static byte[] pdf(List<String> lines) {
		List<String> objects = new ArrayList<>();
		int pages = Math.max(1, (lines.size() + 59) / 60);
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++)
			kids.append(4 + 2 * p).append(" 0 R ");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder text = new StringBuilder("BT /F1 9 Tf 40 800 Td 12 TL\n");
			for (int k = p * 60; k < Math.min(lines.size(), p * 60 + 60); k++)
				text.append('(').append(lines.get(k).replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
			text.append("ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int k = 0; k < objects.size(); k++) {
			offsets.add(out.length());
			out.append(k + 1).append(" 0 obj\n").append(objects.get(k)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			out.append(String.format("%010d 00000 n \n", off));
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	Object auditDatabase(StandInServer.Call c) throws Exception {
		String sub = s(c.req, "sub_action", "");
		String name = "audit/" + c.session.userCode + ".db";
		if (sub.equals("check")) {
			JsonObject o = new JsonObject();
			boolean reviewed = store.find("audits", "user_code", c.session.userCode, "status", "reviewed") != null;
			o.addProperty("action", reviewed ? "download" : "upload");
			o.addProperty("info", reviewed ? "Support reviewed your database. Download the corrected copy? It replaces the data on this device."
					: "Send a copy of this device's database to support?");
			return o;
		}
		if (sub.equals("upload")) {
			if (c.files.isEmpty())
				return error("The database file did not arrive");
			byte[] data = c.files.values().iterator().next();
			if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
				try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
					if (zin.getNextEntry() != null)
						data = StandInServer.readAll(zin);
				}
			}
			store.putFile(name, data);
			JsonObject a = store.find("audits", "user_code", c.session.userCode);
			if (a == null)
				a = keep("audits", new JsonObject(), 0, c);
			// This stub marks the audit "reviewed" as soon as the file arrives. The next "check"
			// therefore offers a download, and that download returns the very bytes just stored
			// (the first zip entry's contents when the upload was a zip).
			a.addProperty("status", "reviewed");
			a.addProperty("date", now());
			a.addProperty("size", data.length);
			return info("Support received the database (" + data.length / 1024 + " KB).");
		}
		if (sub.equals("download")) {
			byte[] data = store.file(name);
			if (data == null)
				return error("No reviewed database is waiting for this user");
			JsonObject a = store.find("audits", "user_code", c.session.userCode);
			if (a != null)
				a.addProperty("status", "downloaded");
			if (b(c.req, "direct"))
				return new StandInServer.Raw(data, "application/octet-stream");
			JsonObject o = new JsonObject();
			o.addProperty("url", server.getBaseUrl() + "/files/" + name);
			return o;
		}
		return error("Unknown sub_action: " + sub);
	}

	Object setPhoto(StandInServer.Call c) {
		if (c.files.isEmpty())
			return error("The photo did not arrive");
		store.putFile("users/" + c.session.userCode + ".jpg", c.files.values().iterator().next());
		return info("Your photo was updated.");
	}

	Object getSchemaConfig(StandInServer.Call c) {
		JsonObject schemas = store.seed.getAsJsonObject("schemas");
		String schema = s(c.req, "schema", "");
		if (!schemas.has(schema))
			return error("No payment schema " + schema + " is configured");
		return schemas.getAsJsonObject(schema).deepCopy();
	}

	// ---- Deuna QR payments (the customer "pays" by opening the deeplink: GET /deuna/pay/<id>)

	Object deunaRequestPayment(StandInServer.Call c) throws Exception {
		double amount;
		try {
			amount = Double.parseDouble(s(c.req, "amount", "").replaceAll("[^0-9.,-]", "").replace(",", "."));
		} catch (NumberFormatException e) {
			return error("The amount " + s(c.req, "amount") + " is not valid");
		}
		if (amount <= 0)
			return error("The amount must be positive");
		String id = UUID.randomUUID().toString();
		JsonObject t = pair("transaction_id", id, "amount", amount);
		t.addProperty("status", "pending");
		t.add("details", arr(c.req, "details"));
		t.addProperty("date", now());
		keep("deuna_transactions", t, 0, c);
		// The "qr" image is not a decodable QR code. Its three corner squares are drawn as rings,
		// and every other module is a bit of the SHA-256 digest of the transaction id. A scanner
		// reads nothing from it. In this stub, a transaction is paid only by opening the deeplink,
		// which reaches deunaPay.
		JsonObject o = pair("transaction_id", id, "qr", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(id)));
		o.addProperty("deeplink", server.getBaseUrl() + "/deuna/pay/" + id);
		o.addProperty("amount", amount);
		o.addProperty("comment", "Scan the code or open the link to pay " + String.format("%.2f", amount));
		return o;
	}

	/** A PNG of the transaction id's bits as black and white modules (pure Java, no image library). */
	static byte[] qrPng(String text) throws Exception {
		int n = 25, scale = 6, size = n * scale;
		byte[] bits = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				int mx = x / scale, my = y / scale, bit = (my * n + mx) % (bits.length * 8);
				boolean corner = (mx < 7 && my < 7) || (mx >= n - 7 && my < 7) || (mx < 7 && my >= n - 7);
				boolean black = corner ? (Math.max(Math.abs(mx % (n - 7) - 3), Math.abs(my % (n - 7) - 3)) != 2) : ((bits[bit / 8] >> (bit % 8)) & 1) == 1;
				raw.write(black ? 0 : 255);
			}
		}
		java.util.zip.Deflater def = new java.util.zip.Deflater();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream dos = new java.util.zip.DeflaterOutputStream(z, def)) {
			dos.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
		chunk(png, "IHDR", ihdr.array());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** The customer's side: paying a pending transaction. */
	String deunaPay(String id) {
		JsonObject t = store.find("deuna_transactions", "transaction_id", id);
		if (t == null)
			return "<html><body><h1>Unknown payment</h1></body></html>";
		if (!"paid".equals(s(t, "status"))) {
			// The payer details are fixed in this stub: every payment gets the same name,
			// identity, branch and pos. The reference comes from the id's hash code. The number is
			// 100000 plus the row's position in deuna_transactions, so the first transaction
			// stored gets 100000. Paying again leaves the earlier values as they were.
			t.addProperty("status", "paid");
			t.addProperty("transaction_reference", "REF" + Math.abs(id.hashCode()));
			t.addProperty("number", String.valueOf(100000 + store.rows("deuna_transactions").indexOf(t)));
			t.addProperty("branch_id", "1");
			t.addProperty("pos_id", "1");
			t.addProperty("name", "Demo Payer");
			t.addProperty("identity", "0912345678");
			t.addProperty("paid_date", now());
		}
		return "<html><body><h1>Paid " + String.format("%.2f", d(t, "amount")) + "</h1><p>Reference " + s(t, "transaction_reference") + "</p></body></html>";
	}

	Object deunaCheckPaymentStatus(StandInServer.Call c) {
		JsonObject t = store.find("deuna_transactions", "transaction_id", s(c.req, "transaction_id"));
		if (t == null)
			return error("Unknown transaction " + s(c.req, "transaction_id"));
		if (!"paid".equals(s(t, "status")))
			return info("The payment is still pending.");
		JsonObject o = new JsonObject();
		for (String k : new String[]{"transaction_id", "transaction_reference", "number", "branch_id", "pos_id", "name", "identity"})
			o.addProperty(k, s(t, k));
		return o;
	}

	// ---- InsureHero incidents

	Object getIncidentTypes(StandInServer.Call c) {
		JsonObject o = new JsonObject();
		o.add("records", store.seed.getAsJsonArray("incident_types").deepCopy());
		return o;
	}

	Object createIncident(StandInServer.Call c) {
		if (store.seed.getAsJsonArray("incident_types").size() > 0 && objs(store.seed.getAsJsonArray("incident_types")).stream()
				.noneMatch(t -> i(t, "id") == i(c.req, "incident_type_id")))
			return error("Unknown incident type " + s(c.req, "incident_type_id"));
		int id = store.nextId("incidents");
		// "details" is the incident's description here, not a document's lines
		keep("incidents", c.req, id, c).add("details", c.req.get("details"));
		return pair("id", id, "info", "Incident " + id + " was reported. Sending the attachments.");
	}

	Object uploadIncidentFile(StandInServer.Call c) {
		if (store.find("incidents", "id", s(c.req, "incident_id")) == null)
			return error("Unknown incident " + s(c.req, "incident_id"));
		if (c.files.isEmpty())
			return error("The file did not arrive");
		for (String f : keepFiles(c, "incidents/" + s(c.req, "incident_id")))
			keep("incident_files", pair("incident_id", i(c.req, "incident_id"), "file", f), 0, c);
		return info("File received.");
	}

	// ---- supervisor screens

	Object getHistory(StandInServer.Call c) {
		long day = i(c.req, "date");
		String userCode = s(c.req, "user_code", c.session.userCode), filter = s(c.req, "filter", "summary");
		JsonArray records = new JsonArray();
		for (JsonObject inv : store.findAll("invoices", "user_code", userCode)) {
			String kind = i(inv, "type") == 1 ? "invoice" : i(inv, "type") == 2 ? "order" : i(inv, "type") == 3 ? "transfer" : i(inv, "type") == 6 ? "refund" : "other";
			addHistory(records, inv, kind, d(inv, "total"), day, filter);
		}
		for (JsonObject p : store.findAll("balance_debit", "user_code", userCode))
			if (i(p, "type") != 0)
				addHistory(records, p, "payment", d(p, "amount"), day, filter);
		if (filter.equals("all") || filter.equals("other"))
			for (JsonObject h : store.findAll("user_history", "user_code", userCode)) {
				int before = records.size();
				addHistory(records, h, s(h, "action", "other"), d(h, "amount"), day, "all");
				if (records.size() > before)
					records.get(before).getAsJsonObject().addProperty("action", "other");
			}
		JsonObject o = new JsonObject();
		o.add("records", records);
		return o;
	}

	void addHistory(JsonArray out, JsonObject row, String kind, double amount, long day, String filter) {
		long date = i(row, row.has("create_date") ? "create_date" : "date");
		if (date < day || date >= day + 86400 || !(filter.equals("summary") || filter.equals("all") || filter.equals(kind)))
			return;
		JsonObject r = pair("action", kind, "code", s(row, "code"));
		for (String k : new String[]{"route_code", "customer_code", "comment"})
			if (row.has(k))
				r.add(k, row.get(k));
		for (String k : new String[]{"lat", "lon", "week", "day"})
			if (row.has(k))
				r.add(k, row.get(k));
		r.addProperty("amount", amount);
		r.addProperty("date", date);
		out.add(r);
	}

	Object getUserPath(StandInServer.Call c) {
		long day = i(c.req, "date");
		JsonArray records = new JsonArray();
		for (JsonObject l : store.findAll("locations", "user_code", s(c.req, "user_code")))
			if (i(l, "date") >= day && i(l, "date") < day + 86400) {
				JsonObject r = pair("lat", d(l, "lat"), "lon", d(l, "lon"));
				r.addProperty("start_date", i(l, "date"));
				r.addProperty("end_date", i(l, "date"));
				records.add(r);
			}
		JsonObject o = new JsonObject();
		o.add("records", records);
		return o;
	}

	Object getUsersLocations(StandInServer.Call c) {
		Map<String, JsonObject> last = new HashMap<>();
		for (JsonObject l : store.rows("locations"))
			if (!last.containsKey(s(l, "user_code")) || i(l, "date") >= i(last.get(s(l, "user_code")), "date"))
				last.put(s(l, "user_code"), l);
		JsonArray records = new JsonArray();
		for (JsonObject u : store.rows("users")) {
			JsonObject l = last.get(s(u, "code"));
			if (l == null)
				continue;
			JsonObject r = pair("code", s(u, "code"), "name", s(u, "name"));
			r.addProperty("location_lat", d(l, "lat"));
			r.addProperty("location_lon", d(l, "lon"));
			r.addProperty("location_date", i(l, "date"));
			records.add(r);
		}
		JsonObject o = new JsonObject();
		o.add("records", records);
		return o;
	}

	Object closestCustomers(StandInServer.Call c) {
		double lat = d(c.req, "lat"), lon = d(c.req, "lon");
		int limit = c.req.has("limit") ? i(c.req, "limit") : 5;
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject a : store.rows("customer_addresses"))
			if (a.has("lat") && a.has("lon")) {
				double dy = (d(a, "lat") - lat) * 111320, dx = (d(a, "lon") - lon) * 111320 * Math.cos(Math.toRadians(lat));
				JsonObject r = pair("customer_code", s(a, "customer_code"), "customer_address_code", s(a, "code"));
				r.addProperty("name", s(store.find("customers", "code", s(a, "customer_code")), "name", ""));
				r.addProperty("distance", Math.round(Math.sqrt(dx * dx + dy * dy)));
				list.add(r);
			}
		list.sort((x, y) -> Double.compare(d(x, "distance"), d(y, "distance")));
		JsonArray records = new JsonArray();
		for (JsonObject r : list.subList(0, Math.min(limit, list.size())))
			records.add(r);
		JsonObject o = new JsonObject();
		o.add("records", records);
		return o;
	}

	/** Sales of the user by article, category, family or brand between two dates. */
	Object stats(StandInServer.Call c) {
		String dim = s(c.req, "dimension", "article");
		long from = c.req.has("startDate") ? i(c.req, "startDate") : 0, to = c.req.has("endDate") ? i(c.req, "endDate") : Long.MAX_VALUE;
		Map<String, double[]> sums = new java.util.TreeMap<>();
		for (JsonObject inv : store.findAll("invoices", "user_code", c.session.userCode)) {
			if (i(inv, "create_date") < from || i(inv, "create_date") > to || i(inv, "status") == 3 || i(inv, "type") != (c.req.has("tpy") ? i(c.req, "tpy") : 1))
				continue;
			for (JsonObject det : store.findAll("invoice_details", "invoice_id", s(inv, "id"))) {
				JsonObject art = store.find("articles", "code", s(det, "article_code"));
				String key = dim.equals("article") ? s(det, "article_code") : s(art, dim + "_code", "-");
				double[] v = sums.computeIfAbsent(key, k -> new double[2]);
				v[0] += d(det, "quantity");
				v[1] += d(det, "total");
			}
		}
		JsonArray records = new JsonArray();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			JsonObject r = pair("code", e.getKey(), "quantity", e.getValue()[0]);
			r.addProperty("amount", Math.round(e.getValue()[1] * 100) / 100.0);
			records.add(r);
		}
		JsonObject o = new JsonObject();
		o.add("records", records);
		return o;
	}

	Object specificFunctions(StandInServer.Call c) {
		JsonObject u = user(c.session.userCode);
		long day = Store.dateValue("$today");
		int docs = 0;
		double total = 0;
		for (JsonObject inv : store.findAll("invoices", "user_code", c.session.userCode))
			if (i(inv, "create_date") >= day && i(inv, "status") != 3) {
				docs++;
				total += d(inv, "total");
			}
		// This stub answers every user with one fixed page. It counts today's documents, cancelled
		// ones left out, and sums their totals. No function that the user or the request names
		// changes the page.
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h2>" + s(u, "name", c.session.userCode) + "</h2>"
				+ "<p>Documents received today: " + docs + "</p><p>Total: " + String.format("%.2f", total) + "</p></body></html>";
		return new StandInServer.Raw(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
