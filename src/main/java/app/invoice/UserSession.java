/*
 * Holds the signed-in user's profile, server context, feature settings and the state of the
 * current route visit, shared through one static instance. getInstance creates that instance on
 * first use from the "Settings" preferences, reading the profile keys saveProfile writes and
 * restoring any visit saveVisit stored. The second constructor builds a session from a login
 * response instead. Both constructors may replace ApiClient.baseUrl and load office, catalog
 * filter and sales department from the users table. Callers change the visit fields directly and
 * then persist them with saveVisit or wipe them with clearVisit.
 */
package app.invoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.db.ApiClient;
import config.Preferences;

import com.velvonix.mobilesales2.LoginActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserSession {
    /**
     * Set lazily by getInstance; later calls return it unchanged.
     */
    public static UserSession instance;
    /**
     * Bit mask tested by hasFeature.
     */
    public final int contextFeatures;
    public final String contextName;
    public final String contextShortName;
    public final String contextType;
    public final String userCode;
    public final String userName;
    public final String branch;
    /**
     * Visit position; saveVisit stores it as a float, so reloaded values keep only float
     * precision.
     */
    public double latitude;
    public double longitude;
    public Preferences settings;
    public String officeCode;
    public final boolean insureHero;
    /**
     * hasRight looks in this lower-cased text for each right followed by a semicolon.
     */
    public String rights;
    public String roleCode;
    public String groupCode;
    public String routeCode;
    public String routeDetailCode;
    public String customerCode;
    public String customerAddressCode;
    public String routeCustomerAddressCode;
    public String visitInfo;
    public String visitNotes;
    public String catalogFilterCode;
    public String salesDepartmentCode;
    public int agendaId;
    public int week;
    public int day;
    public boolean sequenceBroken;
    public boolean hasSettingsFlag = true;
    /** Customer and address of the visit that ended last, so the route can return to it. */
    public String visitSequence;
    public String visitStatus;

    /**
     * Rebuilds a session from the profile keys that saveProfile writes; missing keys give empty
     * strings, 0 or false.
     */
    public UserSession(Context context, SharedPreferences prefs) {
        this.settings = null;
        this.userCode = prefs.getString("profile.code", "");
        this.userName = prefs.getString("profile.name", "");
        this.branch = prefs.getString("profile.branch", "");
        this.rights = prefs.getString("profile.rights", "");
        // Rights are lower-cased so hasRight can match without regard to case.
        if (!ApiClient.isEmpty(this.rights)) {
            this.rights = this.rights.toLowerCase(Locale.getDefault());
        }
        this.roleCode = prefs.getString("profile.role_code", "");
        this.groupCode = prefs.getString("profile.group_code", "");
        this.contextName = prefs.getString("profile.context_name", "");
        this.contextShortName = prefs.getString("profile.context_short_name", "");
        this.contextType = prefs.getString("profile.context_type", "");
        this.contextFeatures = prefs.getInt("profile.context_features", 0);
        this.insureHero = prefs.getBoolean("profile.insurehero", false);
        String baseUrl = prefs.getString("context.url", null);
        // A stored server address, when present, replaces the static ApiClient.baseUrl.
        if (!ApiClient.isEmpty(baseUrl)) {
            ApiClient.baseUrl = baseUrl;
        }
        // settings must be set before loadUserContext and before any uses* getter, since those
        // getters read it and it is null until here.
        this.settings = new Preferences(context);
        loadUserContext(context);
        // Visit state is restored only on this path, from the same preferences.
        restoreVisit(prefs);
    }

    /**
     * Builds a session from a login response. code, name, branch, rights and the three context
     * strings are required, and a missing one throws JSONException. role_code, group_code,
     * insurehero and context_features fall back to empty, false or 0. No visit is restored here.
     */
    public UserSession(LoginActivity context, JSONObject response) throws JSONException {
        this.settings = null;
        this.userCode = response.getString("code");
        this.userName = response.getString("name");
        this.branch = response.getString("branch");
        this.rights = response.getString("rights");
        this.roleCode = response.has("role_code") ? response.getString("role_code") : "";
        this.groupCode = response.has("group_code") ? response.getString("group_code") : "";
        this.insureHero = response.has("insurehero") && response.getBoolean("insurehero");
        if (!ApiClient.isEmpty(this.rights)) {
            this.rights = this.rights.toLowerCase(Locale.getDefault());
        }
        this.contextName = response.getString("context_name");
        this.contextShortName = response.getString("context_short_name");
        this.contextType = response.getString("context_type");
        this.contextFeatures = response.has("context_features") ? response.getInt("context_features") : 0;
        // The server address is read from the "Settings" preferences, the same store getInstance
        // uses.
        String baseUrl = context.getSharedPreferences("Settings", 0).getString("context.url", null);
        if (!ApiClient.isEmpty(baseUrl)) {
            ApiClient.baseUrl = baseUrl;
        }
        this.settings = new Preferences(context);
        loadUserContext(context);
    }

    /**
     * Returns a login request from remembered credentials, or null when remember-me is off or a
     * credential is missing. Email and password are stored as hex text of encrypted bytes and are
     * decoded and decrypted here.
     */
    public static JSONObject buildLoginRequest(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", 0);
        if (prefs.getBoolean("rememberMe", false)) {
            String encryptedEmail = prefs.getString("rememberMe.email", "");
            String encryptedPassword = prefs.getString("rememberMe.password", "");
            String contextShortName = prefs.getString("context.short_name", "");
            if (ApiClient.isEmpty(encryptedEmail) || ApiClient.isEmpty(encryptedEmail)) {
                return null;
            }
            JSONObject request = null;
            try {
                String email = new String(ApiClient.decryptData(ApiClient.hexToBytes(encryptedEmail)));
                String password = new String(ApiClient.decryptData(ApiClient.hexToBytes(encryptedPassword)));
                // Credentials that decrypt to empty text also give null.
                if (ApiClient.isEmpty(email) || ApiClient.isEmpty(password)) {
                    return null;
                }
                request = new JSONObject().put("action", "login").put("email", email).put("password", password).put("context", contextShortName);
                // The request also carries the app version code and name, the device id and a caps
                // flag.
                request.put("version", ApiClient.getVersionCode(context)).put("version_name", ApiClient.getVersionName(context)).put("device_id", ApiClient.getDeviceId(context)).put("caps", "1");
                return request;
            } catch (Exception e) {
                return request;
            }
        }
        return null;
    }

    /**
     * Creates the shared session on the first call from the "Settings" preferences; building it
     * also runs loadUserContext against the database.
     */
    public static UserSession getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new UserSession(context, context.getSharedPreferences("Settings", 0));
        return instance;
    }

    public final Preferences getSettings() {
        return this.settings;
    }

    /**
     * True only when every bit of flag is set: with features 6, flag 2 gives 6&2=2, true, while
     * flag 3 gives 2, false; flag 0 is always true.
     */
    public final boolean hasFeature(int flag) {
        return (this.contextFeatures & flag) == flag;
    }

    /**
     * Searches for the lower-cased right followed by a semicolon: with rights "sales;returns;",
     * hasRight("Sales") looks for "sales;" and finds it. When ApiClient.isEmpty accepts rights,
     * nothing is granted.
     */
    public final boolean hasRight(String right) {
        return ApiClient.isEmpty(this.rights) ? false : this.rights.indexOf(new StringBuilder(String.valueOf(right.toLowerCase(Locale.getDefault()))).append(";").toString()) != -1;
    }

    public final boolean isAlesContext() {
        return "ales".equals(this.contextType);
    }

    public final boolean isConfitecaContext() {
        // Two context type values both count as this context.
        return "confiteca".equals(this.contextType) || "confiteca12".equals(this.contextType);
    }

    /** Quantities are kept in the article's alternate unit (kg) as well. */
    public final boolean usesAltUnit() {
        return this.settings.getBoolean("app.alt_unit", false);
    }

    /** The alternate quantity of a line is folded into its main quantity. */
    public final boolean mergeAltQuantity() {
        return this.settings.getBoolean("app.merge_alt_quantity", false);
    }

    /** Only articles of weight type 2 are sold by weight, in fractions. */
    public final boolean usesWeightType() {
        return this.settings.getBoolean("app.weight_type", false);
    }

    /** Presentations convert through the unit transforms of data_extras1. */
    public final boolean usesUnitTransforms() {
        return this.settings.getBoolean("app.unit_transforms", false);
    }

    public final boolean usesCombinedDiscounts() {
        return this.settings.getBoolean("app.combined_discounts", false);
    }

    public final boolean usesPriceListDiscounts() {
        return this.settings.getBoolean("app.price_list_discounts", false);
    }

    /** Reports are laid out and printed on the device instead of being requested from the server. */
    public final boolean usesDirectPrinting() {
        return this.settings.getBoolean("app.direct_printing", false);
    }

    public final boolean usesRedIcons() {
        return this.settings.getBoolean("app.red_icons", false);
    }

    /** Transfers show the sales suggestions kept in data_extras1. */
    public final boolean usesTransferSuggestions() {
        return this.settings.getBoolean("app.transfer_suggestions", false);
    }

    /** Document codes carry a type prefix and the user prefix wrapped in underscores. */
    public final boolean usesAlternateSequenceFormat() {
        return this.settings.getBoolean("app.alternate_sequence_format", false);
    }

    /** Payments of a route day share one document number, made when the route starts. */
    public final boolean usesRoutePaymentDoc() {
        return this.settings.getBoolean("app.route_payment_doc", false);
    }

    public final boolean isLaItalianaContext() {
        return "laitaliana".equals(this.contextType);
    }

    public final boolean isTrackingDay(int dayOfWeek) {
        // The setting is a semicolon-terminated list of day numbers, by default 2 to 6. dayOfWeek
        // 4 looks for "4;" and finds it in the default list, while 7 does not.
        return this.settings.getString("tracking.days", "2;3;4;5;6;").indexOf(String.valueOf(dayOfWeek) + ";") != -1;
    }

    /**
     * Opens the database for this lookup and closes it again before returning. When no users row
     * matches userCode, officeCode and catalogFilterCode keep their previous values, which are
     * null for a new session.
     */
    public final void loadUserContext(Context context) {
        ApiClient.openDatabase(context);
        Cursor cursor = ApiClient.database.rawQuery("select office_code,catalog_filter_code,sales_department_code from users where code=?", new String[]{this.userCode});
        if (cursor.moveToNext()) {
            this.officeCode = cursor.getString(0);
            this.catalogFilterCode = cursor.getString(1);
            this.salesDepartmentCode = cursor.getString(2);
        }
        cursor.close();
        // Sales department becomes F1 when the row is missing or its value is empty.
        if (ApiClient.isEmpty(this.salesDepartmentCode)) {
            this.salesDepartmentCode = "F1";
        }
        ApiClient.closeDatabase();
    }

    /**
     * Resets the visit fields to empty and zero and removes the current_visit flag, so
     * restoreVisit finds no visit later on. The other saved visit keys stay in the preferences but
     * are not read without the flag. commit writes synchronously.
     */
    public final void clearVisit(Context context) {
        this.routeCode = "";
        this.routeDetailCode = "";
        this.customerCode = "";
        this.customerAddressCode = "";
        this.routeCustomerAddressCode = "";
        this.week = 0;
        this.day = 0;
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.sequenceBroken = false;
        this.agendaId = 0;
        context.getSharedPreferences("Settings", 0).edit().remove("current_visit").commit();
    }

    /**
     * Reads the visit fields only when current_visit is true; otherwise they keep their current
     * values.
     */
    public final void restoreVisit(SharedPreferences prefs) {
        if (prefs.getBoolean("current_visit", false)) {
            this.routeCode = prefs.getString("current_route_code", "");
            this.routeDetailCode = prefs.getString("current_route_detail_code", "");
            this.customerCode = prefs.getString("current_customer_code", "");
            this.customerAddressCode = prefs.getString("current_customer_address_code", "");
            // When this key is absent, the route address falls back to the customer address code
            // just read.
            this.routeCustomerAddressCode = prefs.getString("route_customer_address_code", this.customerAddressCode);
            this.week = prefs.getInt("current_week", 0);
            this.day = prefs.getInt("current_day", 0);
            // Coordinates were stored as floats and widen back to double here.
            this.latitude = prefs.getFloat("current_lat", 0.0f);
            this.longitude = prefs.getFloat("current_lon", 0.0f);
            this.agendaId = prefs.getInt("current_agenda_id", 0);
            this.sequenceBroken = prefs.getBoolean("is_sequence_break", false);
        }
    }

    /**
     * Writes the keys the preference constructor reads; nothing is stored until the caller commits
     * or applies the editor.
     */
    public final void saveProfile(SharedPreferences.Editor editor) {
        editor.putString("profile.code", this.userCode);
        editor.putString("profile.name", this.userName);
        editor.putString("profile.branch", this.branch);
        editor.putString("profile.rights", this.rights);
        editor.putString("profile.role_code", this.roleCode);
        editor.putString("profile.group_code", this.groupCode);
        editor.putString("profile.context_name", this.contextName);
        editor.putString("profile.context_short_name", this.contextShortName);
        editor.putString("profile.context_type", this.contextType);
        editor.putInt("profile.context_features", this.contextFeatures);
        editor.putBoolean("profile.insurehero", this.insureHero);
    }

    /**
     * Persists every visit field and sets current_visit, so restoreVisit picks the visit up when a
     * session is next built from preferences; commit blocks until the values are written.
     */
    public final void saveVisit(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings", 0).edit();
        editor.putBoolean("current_visit", true);
        editor.putString("current_route_code", this.routeCode);
        editor.putString("current_route_detail_code", this.routeDetailCode);
        editor.putString("current_customer_code", this.customerCode);
        editor.putString("current_customer_address_code", this.customerAddressCode);
        editor.putString("route_customer_address_code", this.routeCustomerAddressCode);
        editor.putInt("current_week", this.week);
        editor.putInt("current_day", this.day);
        editor.putFloat("current_lat", (float) this.latitude);
        editor.putFloat("current_lon", (float) this.longitude);
        editor.putBoolean("is_sequence_break", this.sequenceBroken);
        editor.putInt("current_agenda_id", this.agendaId);
        editor.commit();
    }
}
