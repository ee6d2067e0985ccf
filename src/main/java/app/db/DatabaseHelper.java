/*
 * Defines the app's local SQLite schema and a set of static helpers for reading and writing it.
 * The constructor fixes schema version 137. onCreate builds every table at that version and stores
 * the same number under DATABASE_VERSION in the cache table. onUpgrade either migrates step by
 * step from versions 129–136 or drops every table and calls onCreate. The static helpers that
 * touch the database use ApiClient.database, except clearAllTables, which works on the
 * SQLiteDatabase it is given; most run one query, read only the first row, close the cursor and
 * return a default object or zero when nothing matches. Records created on the device carry
 * negative _id values: minTempId hands these out, and warnUnconfirmed and hasPendingRecords search
 * for them per user.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;

import app.invoice.IntPair;
import app.invoice.UserSession;
import app.invoice.OptionItem;
import app.invoice.GeoPoint2;
import app.invoice.Tally;
import app.invoice.IdItem;

import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances only open, create and upgrade the database file. None of the static members below read
 * instance state, so they can be called without holding a helper.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	public static final int NONE = 0;

	public DatabaseHelper(Context context) {
		// Opens mobilvendor.db with the default cursor factory at version 137. The same number is
		// written into cache by onCreate and clearAllTables and is the only migration target in
		// onUpgrade, so changing the schema version means changing all four places together.
		super(context, "mobilvendor.db", null, 137);
	}

	/**
	 * Writes one params row per map entry, each linked to balance_debit record recordRef. An empty map
	 * writes nothing. The map key becomes params.code, but the item's code goes into params.value
	 * and its label into params.type.
	 */
	public static void insertParams(int recordRef, HashMap<String, OptionItem> map) {
		// Rows are inserted in HashMap iteration order, so their _id values follow no particular
		// key order.
		for (Map.Entry<String, OptionItem> entry : map.entrySet()) {
			String code = entry.getKey();
			String value = entry.getValue().code;
			String type = entry.getValue().label;
			ContentValues values = new ContentValues();
			// Every row gets the fixed table_name balance_debit and the caller's record id, and
			// that pair is what ties these params rows back to their record.
			values.put("table_name", "balance_debit");
			values.put("record_ref", recordRef);
			values.put("code", ApiClient.truncate(15, code));
			values.put("value", ApiClient.truncate(100, value));
			values.put("type", type);
			// params.code and params.value are declared not null, so insertOrThrow throws if
			// either ends up null. Nothing in this method opens a transaction, so rows inserted
			// for earlier entries stay in place when a later one fails.
			ApiClient.database.insertOrThrow("params", null, values);
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase sdb) {
		// SQLiteOpenHelper calls this when the file has no schema yet, and onUpgrade calls it
		// after dropping every table. The helper runs it inside its own transaction, so a failing
		// statement leaves no half-built schema. Any table added here must also be created in
		// onUpgrade for databases that migrate instead of being rebuilt.
		sdb.execSQL("create table counters (counter_id integer, user_code text, value integer, primary key (counter_id, user_code))");
		sdb.execSQL("create table versions (_id integer primary key, name text not null unique, u integer, d integer)");
		// Maps a request string to its stored response. It also holds the DATABASE_VERSION row
		// seeded at the end of onCreate and rewritten by clearAllTables.
		sdb.execSQL("create table cache (request text not null primary key, response text)");
		sdb.execSQL("create table messages (_id integer primary key, external_id integer, sender_code text, sender_name text, message text, date integer, read_date integer, user_code text, sync integer not null default 0, ticket_id integer, ticket_closed integer)");
		sdb.execSQL("create table geo_areas (_id integer primary key, code text not null unique, parent_code text, description text, type text, status integer)");
		sdb.execSQL("create table activities (code text, origin text, description text, primary key (code, origin))");
		sdb.execSQL("create table concepts (code text, origin text, concept text, description text, primary key (code, origin, concept))");
		sdb.execSQL("create table sequences (code text, object text, prefix text, suffix text, printer text, type integer, digits integer, value integer, max_value integer default 0, register_bad_sequence integer default 0, touched integer default 0, primary key (code, object))");
		sdb.execSQL("create table bad_sequences (_id integer primary key, sequence_code text, object text, value text, date integer, user_code text)");
		sdb.execSQL("create table offices (_id integer primary key, code text not null unique, name text, company_name text, commercial_name text, ruc text, email text, phone text, address text, currency_code text, print_top text, print_credit_bottom text, print_bottom text, auth text, extra_data text)");
		sdb.execSQL("create table sales_departments (code text not null primary key, description text)");
		sdb.execSQL("create table user_groups (code text not null primary key, description text)");
		sdb.execSQL("create table users (_id integer primary key, code text not null unique, email text, name text, phone text, branch text, office_code text, supervisor_code text, default_price_list_code text, default_storage_code text, default_route_code text, catalog_filter_code text, tax_replacement_code text, sequence_code text, sequence_prefix text, device_mark text, device_model text, device_number text, sales_department_code text not null default 'F1', payment_term_code text, area_code text)");
		sdb.execSQL("create table comments (_id integer primary key, code text not null unique, list_code text, description text, type integer)");
		sdb.execSQL("create table currencies (_id integer primary key, code text not null unique, description text, sign text, is_default integer not null default 0)");
		sdb.execSQL("create table exchange_rates (from_currency_code text not null, to_currency_code text not null, value double not null, update_date integer not null, primary key(from_currency_code, to_currency_code))");
		sdb.execSQL("create table banks (_id integer primary key, code text not null unique, description text, status integer, type integer not null default 0, has_account integer not null default 0)");
		sdb.execSQL("create table categories (_id integer primary key, code text not null unique, description text, default_refund_p double)");
		sdb.execSQL("create table subcategories (_id integer primary key, code text not null unique, description text, category_code text)");
		sdb.execSQL("create table families (_id integer primary key, code text not null unique, description text, default_refund_p double)");
		sdb.execSQL("create table brands (_id integer primary key, code text not null unique, description text, default_refund_p double)");
		sdb.execSQL("create table inv_types (_id integer primary key, code text not null unique, description text, data text)");
		sdb.execSQL("create table flavors (_id integer primary key, code text not null unique, description text)");
		sdb.execSQL("create table category_relations (_id integer primary key, code text not null unique, category_code varchar, family_code varchar, brand_code varchar, inv_type_code varchar)");
		sdb.execSQL("create table basket_types (_id integer primary key, description text, color integer, style_ integer, type integer, weight integer, obligated integer not null default 0)");
		sdb.execSQL("create table customer_groups (_id integer primary key, code text not null unique, description text, color integer, status integer, priority integer)");
		sdb.execSQL("create table business_types (_id integer primary key, code text not null unique, description text, color integer, status integer)");
		sdb.execSQL("create table subchannels (_id integer primary key, code text not null unique, description text, business_type_code text, status integer)");
		sdb.execSQL("create table clusters (_id integer primary key, code text not null unique, description text)");
		sdb.execSQL("create table payment_methods (_id integer primary key, code text not null unique, description text, method text, method_id integer, days integer, has_quotas integer, max_discount_p double, status integer)");
		sdb.execSQL("create table payment_method_quotas (_id integer primary key, payment_method_code text not null, quota integer not null, value integer not null, unit text not null)");
		sdb.execSQL("create table payment_methods_2 (_id integer primary key, code text not null unique, description text, status integer)");
		sdb.execSQL("create table taxes (_id integer primary key, code text not null unique, description text, official_code text, official_percent_code text, value double, is_percentage integer default 1, index_ integer default 0, sequence integer not null default 0, apply text not null default 'TOT')");
		sdb.execSQL("create table tax_replacements (_id integer primary key, code text not null unique, description text, tax_code text not null, new_tax_code text not null, tax_code_2 text, new_tax_code_2 text, status integer not null default 0)");
		sdb.execSQL("create table retentions (_id integer primary key, code text not null unique, description text, official_code text, official_percent_code text, tax_code text, tax_codes text, base text, value double, status integer)");
		sdb.execSQL("create table price_lists (_id integer primary key, code text not null unique, description text, purchases integer default 0, status integer)");
		sdb.execSQL("create table articles (_id integer primary key, code text not null unique, barcode text, description text, alias text, html text, comment text, parent_code text, category_code text, subcategory_code text, brand_code text, family_code text, inv_type_code text, flavor_code text, unit_code text, pres_code text, customer_filter_codes text, layout_code text, default_supplier_code text, default_image text, pack double, box double, net_weight double, brut_weight double, lot_type integer, combo_type integer, lot_max_quantity double, weight_type integer, weight_type_quantity integer, priority integer, type integer, status integer, alt_unit_code text, alt_unit_factor double, basket_type integer not null default 0, basket_type_weight integer not null default 0, basket_weight integer not null default 0, basket_sale_probability integer not null default 0, cost double, min_profit_p double)");
		sdb.execSQL("create table article_images (_id integer primary key, article_code text, file_name text)");
		// The primary key includes unit_code and valid_from, so one article can have several
		// prices in the same list, separated by unit and start date. The defaults ('' unit,
		// 2000-01-01 to 2099-12-31) let rows that omit those values still form a complete key.
		sdb.execSQL("create table article_prices (article_code text not null, unit_code text not null default '', price_list_code text not null, valid_from text not null default '2000-01-01', valid_to text not null default '2099-12-31', value double, max_discount_p double, value_low_limit_p double, value_high_limit_p double, type integer, primary key (article_code, unit_code, price_list_code, valid_from))");
		sdb.execSQL("create table article_units (article_code text not null, unit_code text not null, barcode text, net_weight double, brut_weight double, volume double, factor double, type integer, sale integer, primary key (article_code, unit_code))");
		sdb.execSQL("create table articles_in_taxes (article_code text not null, tax_code text not null, factor double not null default 1, primary key (article_code, tax_code))");
		sdb.execSQL("create table articles_in_business_types (article_code text, business_type_code text, quantity double, amount double, type integer, primary key (article_code, business_type_code))");
		// customer_address_code defaults to '' because it is part of the primary key. Rows not
		// tied to an address therefore share one key per article, customer and type instead of
		// holding NULL in a key column.
		sdb.execSQL("create table articles_in_customers (article_code text not null, customer_code text not null, customer_address_code text not null default '', quantity_date integer, quantity double, sales double, amount double, type integer, weight integer, sale_probability integer, comment text, primary key (article_code, customer_code, customer_address_code, type))");
		sdb.execSQL("create table articles_in_combos (combo_code text not null, article_code text, unit_code text, quantity double, discount_p double, line integer, weight double, primary key (combo_code, line))");
		sdb.execSQL("create table articles_in_basket_types (type integer not null, article_code text not null, quantity double, weight integer, primary key (type, article_code))");
		sdb.execSQL("create table catalogs (_id integer primary key, code text not null unique, description text, html text, filter_code text, price_list_code text, layout_code text, welcome_layout_code text, user_code text, priority integer)");
		sdb.execSQL("create table layouts (_id integer primary key, code text not null unique, description text, html text, background text)");
		sdb.execSQL("create table articles_in_catalogs (article_code text, catalog_code text, primary key (article_code, catalog_code))");
		sdb.execSQL("create table storages (_id integer primary key, code text not null unique, description text, type integer, user_code text)");
		sdb.execSQL("create table inventory (article_code text, storage_code text, stock double, reserved double, stock_alt double not null default 0, reserved_alt double not null default 0, primary key (article_code, storage_code))");
		sdb.execSQL("create table inventory_lots (lot text not null, article_code text not null, storage_code text not null, quantity double not null, quantity_alt double not null default 0, quantity_reserved double not null default 0, expire_date text, date integer not null, sale integer not null default 1, primary key (lot, article_code, storage_code))");
		sdb.execSQL("create table customers (_id integer primary key, code text not null unique, identity_ text, special_contributor text, name text, company_name text, commercial_name text, contact text, identity_type text, currency_code text, price_list_code text, price_list_code_2 text, business_type_code text, subchannel_code text,payment_method_code text, payment_method_code_2 text, office_code text, customer_group_code text, fixed_discount_policy_code text, goal_per_sale double, discount_p double, retention_p double,has_credit integer, has_accounting integer, user_code text, tax_replacement_code text, status integer, form_result_id integer, update_date integer default 0, comment text, cluster_code text, tax_regime_code text, customer_type_code text)");
		sdb.execSQL("create table customer_addresses (code text not null, customer_code text not null, office_code text, barcode text, description text, contact text, street1 text, street2 text, reference text, block text, zipcode text, phone text, fax text, email text, data text, lat double, lon double, lat_index integer not null default 0, lon_index integer not null default 0, location_status integer, coord_type integer,geo_area_code text, update_date integer, update_date2 integer, distance double, process_status integer not null default 1, primary key (code, customer_code))");
		// Speeds up lookups that filter customer addresses on the integer lat_index and lon_index
		// pair rather than on the raw lat/lon doubles.
		sdb.execSQL("create index customer_addresses_lat_lon on customer_addresses(lat_index, lon_index)");
		sdb.execSQL("create table customer_contacts (_id integer primary key, customer_code text, customer_address_code text, name text, job_title text, profession text, email text, landline text, cellphone text, birth_date text)");
		sdb.execSQL("create table customer_policies (code text not null, sales_department_code text not null default 'F1', payment_method_code text, max_expired_days integer, expired_days integer, max_credit_sales integer, credit_sales integer, max_postdated_checks integer, postdated_checks integer, postdated_checks_amount double, max_protested_checks integer, protested_checks integer, max_payment_violations integer, payment_violations integer, credit_limit double, max_expired_invoices integer,min_sale double, max_sale double, avg_sale double, concepts integer, objects integer, status text, primary key (code, sales_department_code))");
		sdb.execSQL("create table customers_exclude_taxes (customer_code text not null, tax_code text not null, primary key (customer_code, tax_code))");
		sdb.execSQL("create table customers_in_retentions (customer_code text not null, retention_code text not null, status integer, primary key (customer_code, retention_code))");
		sdb.execSQL("create table customer_discount_policies (code text not null primary key, description text, gr0_code text, gr1_code text, gr2_code text, gr0_status integer, gr1_status integer, gr2_status integer, combine_with_promo_discount integer, combine_with_combo_discount integer, status integer)");
		sdb.execSQL("create table customer_discount_groups (code text not null primary key, description text, order_ text, quantity integer)");
		sdb.execSQL("create table customer_discounts (code text not null primary key, discount_group_code text, office_code text, price_list_code text, payment_method_code text, customer_code text, customer_group_code text, business_type_code text, subchannel_code text, article_code text, family_code text, brand_code text, category_code text, subcategory_code text, inv_type_code text, user_code text, code2 text, user_group_code text, quantity_from double, quantity_to double, value double, type integer, status integer)");
		sdb.execSQL("create table routes (_id integer primary key, code text unique, description text, type integer, status integer, user_code text)");
		sdb.execSQL("create table route_details (_id integer primary key, code text unique, route_code text, customer_code text, customer_address_code text, week integer, day integer, status integer, sequence integer, custom_sequence integer, new_sequence integer, data text)");
		sdb.execSQL("create table route_area_points (_id integer primary key, route_code text, week integer, day integer, lat double, lon double)");
		// unique(code, quota) on conflict replace means inserting a row whose code and quota match
		// an existing one deletes the old row, including its _id, and keeps the new one. With
		// quota defaulting to 1, a plain insert of an existing code replaces the earlier record.
		sdb.execSQL("create table balance_debit (_id integer primary key, code text not null, quota integer not null default 1, doc text, type integer, create_date integer, expire_date integer, subtotal double, subtotal_taxable double, subtotal_nontaxable double, taxes double, amount double, balance double, original_amount double default 0.0, exchange_rate double, exchange_currency_code text, sales_department_code text not null default 'F1', currency_code text, customer_code text, customer_address_code text, user_code text, bank_code text,  comment text, number text, account text, vu_year integer, vu_month integer, print_times integer, deposit_id integer not null default 0, order_code text, balance_before double, unique(code, quota) on conflict replace)");
		sdb.execSQL("create table balance_debit_payments (_id integer primary key, payment_id integer, payment_code text, invoice_id integer, invoice_code text, user_code text, retention_code text, amount double)");
		sdb.execSQL("create table balance_debit_retentions (_id integer primary key, payment_id integer, payment_code text, invoice_id integer, invoice_code text, retention_code text, base double, amount double)");
		sdb.execSQL("create table balance_debit_payment_concepts (_id integer primary key, description text, parent_type integer, enabled integer, enabled_for_app integer, priority integer, data text)");
		// confirm_date defaults to 1, and warnUnconfirmed and hasPendingRecords treat only 0 as
		// unconfirmed, so an invoice inserted without a confirm_date counts as confirmed. The tax0
		// to tax19 column triples give twenty fixed tax slots, mirrored one-for-one in
		// invoice_details.
		sdb.execSQL("create table invoices (_id integer primary key, type integer, status integer, concept_code text, concept_origin text, concept integer, code text, comment text, customer_code text, customer_address_code text, dest_storage_code text, org_storage_code text, payment_method_code text, payment_method_code_2 text, price_list_code, user_code text, order_user_code text, sales_department_code text not null default 'F1', sale_channel_code text not null default 'APP', inv_type_code text, lat double, lon double, create_date integer, confirm_date integer default 1, edit_later integer default 0, sequence_incremented int default 0, promo_date integer, print_date integer default 1, dispatch_date integer, subtotal double, subtotal_taxable double, subtotal_nontaxable double, taxes double, discount_p double, discount double, discount_promo double, other_charges double, total double, sequence_code text, tax_replacement_code text,register_bad_sequence integer default 0, printer_name text, account_status integer not null default 0, is_catalog_sale integer, parent_id integer, account_receivable_parent_id integer, sri_status integer default 0, quantity double, quantity_alt double, kg double not null default 0, discount_policy_code text, subtotal2 double, discount2 double,  tax0_apply integer, tax0_base double, tax0_value double,  tax1_apply integer, tax1_base double, tax1_value double,  tax2_apply integer, tax2_base double, tax2_value double,  tax3_apply integer, tax3_base double, tax3_value double,  tax4_apply integer, tax4_base double, tax4_value double,  tax5_apply integer, tax5_base double, tax5_value double,  tax6_apply integer, tax6_base double, tax6_value double,  tax7_apply integer, tax7_base double, tax7_value double,  tax8_apply integer, tax8_base double, tax8_value double,  tax9_apply integer, tax9_base double, tax9_value double,  tax10_apply integer, tax10_base double, tax10_value double,  tax11_apply integer, tax11_base double, tax11_value double,  tax12_apply integer, tax12_base double, tax12_value double,  tax13_apply integer, tax13_base double, tax13_value double,  tax14_apply integer, tax14_base double, tax14_value double,  tax15_apply integer, tax15_base double, tax15_value double,  tax16_apply integer, tax16_base double, tax16_value double,  tax17_apply integer, tax17_base double, tax17_value double,  tax18_apply integer, tax18_base double, tax18_value double,  tax19_apply integer, tax19_base double, tax19_value double )");
		sdb.execSQL("create table invoice_details (_id integer primary key, article_code text, unit_code text, quantity double, quantity_alt double, quantity_reserved double, factor double not null default 1, discount_p double, discount double, price double, subtotal double, taxes double, total double, price_org double, discount_p_org double, total_org double, comment text, promo_code text, promo_action_code text, from_promo_code text, from_promo_condition_code text, promo_ids text, refund_p double, lot text, expire_date text, combo_id integer, exchange integer, gift integer, features integer, inventory integer, invoice_id integer, subtotal2 double, discount2 double, kg double not null default 0, net_weight double not null default 0, brut_weight double not null default 0, volume double not null default 0, tax0_apply integer, tax0_base double, tax0_value double,  tax1_apply integer, tax1_base double, tax1_value double,  tax2_apply integer, tax2_base double, tax2_value double,  tax3_apply integer, tax3_base double, tax3_value double,  tax4_apply integer, tax4_base double, tax4_value double,  tax5_apply integer, tax5_base double, tax5_value double,  tax6_apply integer, tax6_base double, tax6_value double,  tax7_apply integer, tax7_base double, tax7_value double,  tax8_apply integer, tax8_base double, tax8_value double,  tax9_apply integer, tax9_base double, tax9_value double,  tax10_apply integer, tax10_base double, tax10_value double,  tax11_apply integer, tax11_base double, tax11_value double,  tax12_apply integer, tax12_base double, tax12_value double,  tax13_apply integer, tax13_base double, tax13_value double,  tax14_apply integer, tax14_base double, tax14_value double,  tax15_apply integer, tax15_base double, tax15_value double,  tax16_apply integer, tax16_base double, tax16_value double,  tax17_apply integer, tax17_base double, tax17_value double,  tax18_apply integer, tax18_base double, tax18_value double,  tax19_apply integer, tax19_base double, tax19_value double,  discount0_p double, discount1_p double, discount2_p double, discount3_p double,  org_storage_code text, dest_storage_code text, reason text)");
		sdb.execSQL("create table invoice_params (_id integer primary key, invoice_id integer, code text, value text)");
		sdb.execSQL("create table invoice_detail_params (_id integer primary key, invoice_detail_id integer, code text, value text, processed integer not null default 0)");
		sdb.execSQL("create table invoice_article_reasons (_id integer primary key, invoice_id integer, article_code text, comment_code text)");
		sdb.execSQL("create table waybills (_id integer primary key, code text not null unique, comment text, dispatch_date integer, status integer, user_code text not null, route_code text)");
		sdb.execSQL("create table invoices_in_waybills (_id integer primary key, invoice_id integer, waybill_id integer, customer_code text, user_code text not null, status integer, comment text, lat double, lon double, dispatch_date integer, update_date integer, form_result_id integer)");
		sdb.execSQL("create table forms (code text not null primary key, description text, column_ text, validation text, type integer, points integer, min_value double, max_value double, reference_model text, filter_code text, sub0_code text, sub1_code text, sub2_code text, sub3_code text, sub4_code text, sub5_code text, sub6_code text, sub7_code text)");
		sdb.execSQL("create table form_categories (_id integer primary key, code text not null unique, description text, weight integer)");
		sdb.execSQL("create table form_options (code text not null, form_code text not null, description text, points double, weight integer, primary key (code, form_code))");
		sdb.execSQL("create table form_lists (code text not null primary key, description text, comment text, filter_code text, user_filter_code text, comment_form_list_code text, type integer, status integer, icon integer, selected_options_control integer)");
		sdb.execSQL("create table forms_in_form_lists (form_code text not null, form_list_code text not null, form_category_code text, description text, required integer, images_importance integer, start_date integer, end_date integer, min_points integer, max_points integer, customer_filter_code text, weight integer, comment text, primary key (form_code, form_list_code))");
		sdb.execSQL("create table form_results (_id integer primary key, code text not null unique, form_list_code text, type integer, create_date integer, store_date integer, confirm_date integer, lat double, lon double, customer_code text, customer_address_code text, user_code string, points integer, parent_id integer, order_ integer)");
		sdb.execSQL("create table form_result_details (_id integer primary key, form_result_id integer, form_code text, form_option_code text, value text, checked integer, visible integer default 1, validated integer default 1)");
		sdb.execSQL("create table form_result_detail_lists (_id integer primary key, form_result_id integer, form_result_detail_id integer, sub0_code text, sub1_code text, sub2_code text, sub3_code text, sub4_code text, sub5_code text, sub6_code text, sub7_code text, sub0_value text, sub1_value text, sub2_value text, sub3_value text, sub4_value text, sub5_value text, sub6_value text, sub7_value text, formatted_value text)");
		sdb.execSQL("create table form_result_images (_id integer primary key, form_result_id integer, form_code text, file_name text)");
		sdb.execSQL("create table form_list_conditions (_id integer primary key, form_list_code text, parent_form_code text, parent_form_option_code text, visible_form_code text)");
		sdb.execSQL("create table merch_requests (code text not null primary key, description text, filter_code text, user_filter_code text, instructions text, start_date integer, end_date integer, material_images_importance integer, images_importance integer, status integer)");
		sdb.execSQL("create table merch_request_details (merch_request_code text, article_code text, instructions text, quantity double, primary key (merch_request_code, article_code))");
		sdb.execSQL("create table merch_installs (_id integer primary key, code text not null unique, create_date integer, confirm_date integer not null default 1, lat double, lon double, comment text, review text, merch_request_code text, customer_code text, customer_address_code text, storage_code text, user_code text, order_ integer)");
		sdb.execSQL("create table merch_install_details (_id integer primary key, merch_install_id integer, article_code text, instructions text, quantity double)");
		sdb.execSQL("create table merch_install_images (_id integer primary key, file_name text, merch_install_id integer, merch_install_detail_id integer)");
		sdb.execSQL("create table merch_install_reviews (_id integer primary key, create_date integer, merch_install_id integer, merch_install_detail_id integer, status integer, review text, user_code text)");
		sdb.execSQL("create table merch_inventory_types (_id integer primary key, description text, article_types text, article_filter_code text, movement text, show text, fill_each integer, presentation integer, status integer)");
		sdb.execSQL("create table merch_inventories (_id integer primary key, code text, create_date integer, confirm_date integer, lat double, lon double, comment text, customer_code text, customer_address_code text, storage_code text, user_code text, type integer not null default 1, order_ integer)");
		sdb.execSQL("create table merch_inventory_details (_id integer primary key, article_code text, quantity double, comment text, merch_inventory_id integer)");
		sdb.execSQL("create table merch_obligated_actions (code text not null primary key, description text, user_filter_code text, customer_filter_code text, start_date integer, end_date integer, actions text, status integer)");
		sdb.execSQL("create table merch_inventory_movements (_id integer primary key, code text, create_date integer, confirm_date integer, lat double, lon double, comment text, customer_code text, customer_address_code text, to_customer_code text, org_storage_code text, price_list_code text, user_code text, type integer, form_result_id integer)");
		sdb.execSQL("create table merch_inventory_movement_details (_id integer primary key, merch_inventory_movement_id integer, article_code text, quantity double, price double, comment text)");
		sdb.execSQL("create table customer_inventory (article_code text, customer_code text, customer_address_code text, comment text, stock double, cost double, amount double, primary key (article_code, customer_code, customer_address_code))");
		sdb.execSQL("create table customer_inventory_lots (lot text, article_code text, customer_code text, customer_address_code text, quantity double, quantity_alt double, expire_date text, date integer, primary key (lot, article_code, customer_code, customer_address_code))");
		sdb.execSQL("create table promos (_id integer primary key, code text not null unique, description text, start_date integer, end_date integer, min_sale double, max_sale double, payment_method integer, type integer, document_type text, priority integer, quantity_type integer, cyclical integer, actions_apply integer, status integer, customers text, business_types text, current_invoice_valid integer not null default 0)");
		sdb.execSQL("create table promo_conditions (code text not null, promo_code text not null, unit_code text, condition integer, object text, list text, quantity_condition integer, quantity1 double, quantity2 double, amount_condition integer, amount1 double, amount2 double, primary key (code, promo_code))");
		sdb.execSQL("create table promo_actions (code text not null, promo_code text not null, unit_code text, action integer, categories text, brands text, families text, inv_types text, articles text, discount_type integer, discount double, gift double, gift_base double, gift_from double, inventory double, inventory_used double, inventory_amount double, inventory_amount_used double, inventory_per_customer double, inventory_amount_per_customer double, price_filter integer, price_value double, primary key (code, promo_code))");
		sdb.execSQL("create table promo_actions_in_customers (promo_code text not null, promo_action_code text not null, customer_code text not null, quantity double, amount double, last_date integer, primary key (promo_code, promo_action_code, customer_code))");
		sdb.execSQL("create table promo_conditions_in_customers (promo_code text not null, promo_condition_code text not null, customer_code text not null, quantity double, amount double, primary key (promo_code, promo_condition_code, customer_code))");
		sdb.execSQL("create table filters (_id integer primary key, code text not null unique, description text, type integer, status integer)");
		sdb.execSQL("create table filter_conditions (code text not null, filter_code text not null, condition integer, object text, list text, primary key (code, filter_code))");
		sdb.execSQL("create table post_locations (_id integer primary key, table_ text, record_id integer, lat float, lon float, user_code text)");
		sdb.execSQL("create table locations (_id integer primary key, date integer, lat float, lon float, alt float, acc float, speed float, bearing float, provider character(1), user_code text)");
		sdb.execSQL("create table route_detail_visits (_id integer primary key, date integer, user_code text, customer_code text, customer_address_code text, week integer, day integer, comment_code text, comment text, invoices double, invoices_quantity double, invoices_quantity_alt double, invoices_kg double not null default 0, payments double, deliveries double)");
		sdb.execSQL("create table user_history (_id integer primary key, date integer, user_code text, route_code text, customer_code text, customer_address_code text, week integer, day integer, action text, code text, comment_code text, comment text, amount double, lat double, lon double, is_sequence_break integer, data text)");
		sdb.execSQL("create table user_agenda (_id integer primary key, start_date integer, end_date integer, title text, description text, user_code text, customer_code text, customer_address_code text, data text, lat double, lon double, type integer, status integer, changed integer not null default 0, form_result_id integer)");
		sdb.execSQL("create table configs (code text not null primary key, description text, status integer)");
		sdb.execSQL("create table config_values (code text not null, config_code text not null, section text, description text, v_s text, v_i integer, v_d double, primary key (code, config_code))");
		sdb.execSQL("create table config (code text not null, value_s text, value_d double, value_i integer, primary key (code))");
		sdb.execSQL("create table traffic_usage (_id integer primary key, bytes_in integer, bytes_out integer)");
		sdb.execSQL("create table units (code text not null primary key, description text, is_float integer)");
		sdb.execSQL("create table unit_transforms (article_code text not null, from_unit_code text not null, to_unit_code text not null, value double, primary key (article_code, from_unit_code, to_unit_code))");
		sdb.execSQL("create table role_permissions (_id integer primary key, code text not null unique, available integer not null default 0, value text)");
		sdb.execSQL("create table images (_id integer primary key, record_code text, type text, file_name text, priority integer)");
		sdb.execSQL("create table vehicles (code text not null primary key, plate_number text, description text, max_volume double, max_weight double, storage_code text, status integer)");
		sdb.execSQL("create table data_extras1 (_id integer primary key, user_code text not null, type integer not null default 0, p1 text, p2 text, p3 text, p4 text, p5 text, f1 double, f2 double, f3 double, f4 double, f5 double, i1 integer, i2 integer, i3 integer, i4 integer, i5 integer, txt1 text, txt2 text)");
		// Written by insertParams. The table_name and record_ref pair points at the owning record,
		// and sync starts at 0 for every new row.
		sdb.execSQL("create table params (_id integer primary key, table_name text not null, record_ref integer not null, code text not null, value text not null, type text, sync integer not null default 0)");
		sdb.execSQL("create table sri (_id integer primary key, date integer, type integer, object_id integer, status integer, environment integer, object_code text, identity text, sri_key_code text, access_code text, auth_code text, auth_date text, unique(object_id, type))");
		sdb.execSQL("create table lua_scripts (code text not null primary key, description text, type text, data text)");
		sdb.execSQL("create table sync_files (_id integer primary key, file_name text not null, type text not null, record_id integer not null default 0, skip integer not null default 0)");
		sdb.execSQL("create table ales_estimates2 (user_code text not null, commerce_code text not null, commerce_description text, category_code text not null, category_description text, class_code text not null, class_description text, brand_code text not null, brand_description text, year integer not null, month integer not null, boxes double, kg double, amount double, est_boxes double, est_kg double, est_amount double, primary key (user_code, commerce_code, category_code, class_code, brand_code, year, month))");
		sdb.execSQL("create table ales_sales (_id integer primary key, user_code text not null, date text, customer_code text, order_code text, article_code text, line integer, ordered_boxes double, ordered_kg double, dispatched_boxes double, dispatched_kg double, price double)");
		sdb.execSQL("create table ales_promos (code text primary key, user_code text not null, quantity double, duration integer)");
		sdb.execSQL("create table ales_promo_history (code text not null, customer_code text not null, user_code text not null, article_code text not null, quantity double, last integer, primary key (code, customer_code))");
		sdb.execSQL("create table ales_promo_ranges (code text not null primary key, description text, mode text, status integer)");
		sdb.execSQL("create table ales_promo_range_details (code text not null, range_code text not null, article_code text, start_date integer, end_date integer, box double, range_from double, range_to double, discount_p double, status integer, primary key (code, range_code))");
		sdb.execSQL("create table invoice_take_actions (_id integer primary key, customer_code text not null, customer_address_code text not null, barcode text not null, file_name text not null, user_code text not null)");
		// Seeds the version marker inside the data. clearAllTables writes the same row back after
		// emptying every table, including cache.
		sdb.execSQL("insert into cache (request, response) values(?, ?)", new String[]{"DATABASE_VERSION", String.valueOf(137)});
		sdb.execSQL("create table accounts (code text not null primary key, description text, type integer, status integer)");
		sdb.execSQL("create table balance_debit_deposits (_id integer primary key, user_code text, account_code text, number text, amount double)");
		sdb.execSQL("create table balance_debit_deposit_details (payment_id integer, deposit_id integer, primary key (payment_id, deposit_id))");
		sdb.execSQL("create table areas (code text primary key, description text, parent_code text, type integer, min_lat double, max_lat double, min_lon double, max_lon double)");
		sdb.execSQL("create table area_points (_id integer primary key, area_code text, index_ integer, lat double, lon double)");
		sdb.execSQL("create table temporary_lots (_id integer primary key, quantity double)");
		sdb.execSQL("create table crm_reward_documents (_id integer primary key, code text unique, create_date integer, use_date integer, crm_reward_campaign_code text, object_code text, promo_code text, points double, type integer, status integer)");
		sdb.execSQL("create table combo_inventory (code text primary key, inventory double, inventory_used double, inventory_per_customer double, expire_date string)");
		sdb.execSQL("create table combo_inventory_per_customer (code text not null, customer_code text not null, inventory double, inventory_used double, primary key (code, customer_code))");
		sdb.execSQL("create table passwords (code text primary key, description text, password_md5 text)");
		sdb.execSQL("create table sri_keys (code text primary key, description text, environment integer)");
		sdb.execSQL("create table addons (_id integer primary key, title text, type text, model text, class text)");
		sdb.execSQL("create table addon_fields (_id integer primary key, addon_id integer, name text, title text, type text, data text, min integer, max integer, weight integer, hidden integer)");
		sdb.execSQL("create table tax_regimes (code text primary key, description text)");
		sdb.execSQL("create table customer_types (code text primary key, description text)");
		sdb.execSQL("create table customer_types_in_tax_regimes (customer_type_code text not null, tax_regime_code text not null, primary key (customer_type_code, tax_regime_code))");
	}

	/**
	 * Appends " or (field like ? and field like ? ...)" to sb, with one clause for each non-empty
	 * space-separated word of c, and adds one "%word%" argument per clause. For example, field
	 * name with c "red  box" splits into "red", "" and "box"; the empty token is skipped, so sb
	 * gets " or (name like ? and name like ?)" and args gets "%red%" and "%box%". Because the text
	 * starts with " or ", sb must already end in a complete condition. field is inserted verbatim,
	 * so it must be a column expression; a % or _ inside a word keeps its LIKE wildcard meaning.
	 */
	public static void appendLikeConditions(StringBuilder sb, String field, String c, ArrayList<String> args) {
		// Splitting on a single space yields empty tokens wherever spaces repeat, so each token is
		// trimmed and skipped when ApiClient.isEmpty rejects it.
		String[] tokens = c.split(" ");
		int wordCount = 0;
		for (String token : tokens) {
			String word = token.trim();
			if (!ApiClient.isEmpty(word)) {
				// The opening " or (" is written only when the first usable word is found, so
				// input with no words leaves sb untouched and the closing parenthesis below is
				// never written unmatched.
				if (wordCount == 0) {
					sb.append(" or ");
					sb.append("(");
				}
				if (wordCount > 0)
					sb.append(" and ");
				sb.append(field);
				sb.append(" like ?");
				++wordCount;
				args.add("%" + word + "%");
			}
		}
		if (wordCount > 0)
			sb.append(")");
	}

	/**
	 * Looks for one device-created record (negative _id) of the session user in table t that is
	 * still unconfirmed (confirm_date 0). It returns true when there is none. Otherwise it shows a
	 * toast or an error dialog naming that record and returns false. t is concatenated into the
	 * SQL and must have code, customer_code, user_code, confirm_date and _id columns; for
	 * invoices, i narrows the search to records with no customer.
	 */
	public static boolean warnUnconfirmed(Context context, boolean toast, String t, boolean i) {
		String place = null;
		String recordKind = null;
		UserSession session = UserSession.getInstance(context);
		// Only the invoices query selects the type column, which is later used to name the
		// document kind. The other tables fall back to a fixed label.
		String question = ("invoices".equals(t) ? "select code,customer_code,type" : "select code,customer_code") + " from " + t + " where user_code=? and confirm_date=0 and _id<0";
		if ("invoices".equals(t) && i)
			question = question + " and customer_code is null";
		// Only the first matching row is read, so when several unconfirmed records exist the
		// message names just one of them.
		Cursor cursor = ApiClient.database.rawQuery(question, new String[]{ session.userCode });
		if (cursor.moveToNext()) {
			place = cursor.getString(0) + " / " + context.getString(R.string.customer) + " " + cursor.getString(1);
			int type = 0;
			// For tables other than invoices the cursor has no type column, getColumnIndex gives
			// -1, and type stays 0.
			if (cursor.getColumnIndex("type") != -1)
				type = cursor.getInt(cursor.getColumnIndex("type"));
			// merch_inventories, merch_installs and form_results get fixed labels. Every other
			// table, which here means invoices, is named by SoundPlayer.getDocumentTypeName from
			// the record's type.
			recordKind = "merch_inventories".equals(t) ? context.getString(R.string.inventory) : ("merch_installs".equals(t) ? context.getString(R.string.install) : ("form_results".equals(t) ? context.getString(R.string.form) : SoundPlayer.getDocumentTypeName(context, type)));
		}
		cursor.close();
		// place is set only when a row was found, so null means no unconfirmed record and the
		// caller may go on.
		if (place == null)
			return true;
		// Both branches show the same formatted text: the record kind first, then "code / customer
		// customer_code".
		if (toast)
			Toast.makeText(context, String.format(context.getString(R.string.unconfirmed_record_exists_fmt), recordKind, place), Toast.LENGTH_LONG).show();
		else
			ApiClient.buildErrorDialog(context, android.R.drawable.ic_dialog_alert, String.format(context.getString(R.string.unconfirmed_record_exists_fmt), recordKind, place)).show();
		return false;
	}

	/**
	 * Returns the addon fields declared for model t, ordered by weight and then _id, as
	 * OptionItems built from each field's name and title, with tag holding the SQL column type
	 * "int", "double" or "text". Fields with an empty type or title are left out.
	 */
	public static ArrayList<OptionItem> loadAddonFields(String t) {
		ArrayList<OptionItem> array = new ArrayList<OptionItem>();
		String fieldsQuery = "select a.* from addon_fields a inner join addons b on b._id=a.addon_id where b.type in (?,?) and b.model=? order by a.weight,a._id";
		// If an addon of type "substitute" is registered for t, its class value becomes the model
		// whose fields are loaded; otherwise the fields of t itself are used. Only the first such
		// row counts.
		String model = queryString("select class from addons where model=? and type=?", new String[]{t, "substitute"});
		if (model == null)
			model = t;
		// Both addon types "fields" and "model" contribute fields to the resolved model.
		Cursor cursor = ApiClient.database.rawQuery(fieldsQuery, new String[]{"fields", "model", model});
		while (cursor.moveToNext()) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String fieldType = cursor.getString(cursor.getColumnIndex("type"));
			if (ApiClient.isEmpty(fieldType) || ApiClient.isEmpty(title))
				continue;
			// Maps the declared field type to a column type. For example, "int" gives int,
			// "double" and "float" both give double, and anything else, such as "date", gives
			// text.
			String type = "text";
			if ("int".equals(fieldType))
				type = "int";
			else if ("double".equals(fieldType) || "float".equals(fieldType))
				type = "double";
			OptionItem item = new OptionItem(name, title);
			item.tag = type;
			array.add(item);
		}
		cursor.close();
		return array;
	}

	/**
	 * Checks invoices, form_results, merch_installs and merch_inventories in that order and stops
	 * at the first table that has an unconfirmed record, so at most one message is shown per call.
	 * Passing false for i means invoices are checked whether or not they have a customer.
	 */
	public static boolean warnAllUnconfirmed(Context context, boolean toast) {
		if (!warnUnconfirmed(context, toast, "invoices", false))
			return false;
		if (!warnUnconfirmed(context, toast, "form_results", false))
			return false;
		if (!warnUnconfirmed(context, toast, "merch_installs", false))
			return false;
		if (!warnUnconfirmed(context, toast, "merch_inventories", false))
			return false;
		return true;
	}

	/**
	 * Adds one column to table t for each addon field of model, using the field's code as the
	 * column name and its tag as the column type. Table and column names are double-quoted in the
	 * SQL.
	 */
	public static void addAddonColumns(String model, String t) {
		ArrayList<OptionItem> array = loadAddonFields(model);
		for (OptionItem item : array) {
			try {
				// Any failure is swallowed, for example the error SQLite raises when the column
				// already exists, so calling this again on a table that already has the columns
				// adds nothing and does not throw.
				ApiClient.database.execSQL("alter table \"" + t + "\" add column \"" + item.code + "\" " + item.tag);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Empties every table listed in sqlite_master without dropping any of them, then rewrites the
	 * DATABASE_VERSION row that was deleted along with the rest of cache.
	 */
	public static void clearAllTables(SQLiteDatabase db) {
		ArrayList<String> sql = new ArrayList<String>();
		// The delete statements are all read into a list and the cursor is closed before any of
		// them runs, so no table is changed while the cursor over sqlite_master is still open.
		Cursor cursor = db.rawQuery("select 'delete from ' || name || ';' from sqlite_master where type = 'table'", null);
		while (cursor.moveToNext())
			sql.add(cursor.getString(0));
		cursor.close();
		// All deletes and the reinsert run in one transaction. If any statement throws,
		// endTransaction runs without setTransactionSuccessful and every table keeps its rows.
		db.beginTransaction();
		try {
			for (String statement : sql)
				db.execSQL(statement);
			db.execSQL("insert into cache (request, response) values(?, ?)", new String[]{"DATABASE_VERSION", String.valueOf(137)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Migrates in place only from versions 129 through 136 to 137. Any other pair of versions
	 * rebuilds the schema from scratch, which discards every stored row, including unsynced local
	 * records.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {
		// For example, oldVersion 128 or any newVersion other than 137 takes the rebuild branch,
		// while oldVersion 133 with newVersion 137 falls through to the step list below.
		if (!(oldVersion == 136 && newVersion == 137) && !(oldVersion == 135 && newVersion == 137) && !(oldVersion == 134 && newVersion == 137) && !(oldVersion == 133 && newVersion == 137) && !(oldVersion == 132 && newVersion == 137) && !(oldVersion == 131 && newVersion == 137) && !(oldVersion == 130 && newVersion == 137) && !(oldVersion == 129 && newVersion == 137)) {
			ArrayList<String> sql = new ArrayList<String>();
			// Drop statements are collected first and the cursor is closed before they run, so
			// sqlite_master is not changed while it is still being read.
			Cursor cursor = sdb.rawQuery("select 'drop table ' || name || ';' from sqlite_master where type = 'table'", null);
			while (cursor.moveToNext())
				sql.add(cursor.getString(0));
			cursor.close();
			for (String statement : sql)
				sdb.execSQL(statement);
			// onCreate rebuilds every table and writes the DATABASE_VERSION row again, which the
			// drops removed along with cache.
			onCreate(sdb);
			return;
		}
		// Older versions run every later migration step as well
		if (oldVersion <= 129)
			sdb.execSQL("create table invoice_article_reasons (_id integer primary key, invoice_id integer, article_code text, comment_code text)");
		if (oldVersion <= 130)
			sdb.execSQL("alter table inventory_lots add column sale integer not null default 1");
		if (oldVersion <= 131)
			sdb.execSQL("create table customers_in_retentions (customer_code text not null, retention_code text not null, status integer, primary key (customer_code, retention_code))");
		// Created without parent_type on purpose, because the step for 133 adds that column next.
		// Starting from 132 therefore runs both steps and ends with the same columns that onCreate
		// defines.
		if (oldVersion <= 132)
			sdb.execSQL("create table balance_debit_payment_concepts (_id integer primary key, description text, enabled integer, enabled_for_app integer, priority integer, data text)");
		if (oldVersion <= 133)
			sdb.execSQL("alter table balance_debit_payment_concepts add column parent_type integer");
		if (oldVersion <= 134)
			sdb.execSQL("alter table invoices add column account_status integer not null default 0");
		if (oldVersion <= 135)
			sdb.execSQL("alter table invoices add column sale_channel_code text not null default 'APP'");
		// These last two statements run on every migration path, whatever oldVersion is.
		sdb.execSQL("create table articles_in_basket_types (type integer not null, article_code text not null, quantity double, weight integer, primary key (type, article_code))");
		// Empties the versions table after each migration. The rebuild branch reaches the same
		// state, since onCreate creates the table empty.
		sdb.execSQL("delete from versions");
	}

	/**
	 * Runs q with arguments h and appends one JSON object per result row to r, so rows already in
	 * r are kept. The cursor is closed here.
	 */
	public static void queryToJsonArray(JSONArray r, String q, String[] h) throws JSONException {
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		cursorToJsonArray(r, cursor);
		cursor.close();
	}

	/**
	 * Copies every column of the cursor's current row into out, keyed by column name and typed by
	 * the column's SQLite storage class. The annotation only silences lint's API-level check for
	 * the calls made here. When two columns share a name, the later one overwrites the earlier
	 * value.
	 */
	@SuppressLint("NewApi")
	public static void putCursorRow(JSONObject out, Cursor cursor) throws JSONException {
		for (int x = 0; x < cursor.getColumnCount(); ++x) {
			int type = cursor.getType(x);
			String name = cursor.getColumnName(x);
			// Integers are stored as long, so values beyond the int range keep their full width.
			if (type == Cursor.FIELD_TYPE_INTEGER) {
				out.put(name, cursor.getLong(x));
				// An _id column is also exposed as "id", so JSON consumers get the same number
				// under both keys.
				if ("_id".equals(name))
					out.put("id", cursor.getLong(x));
			} else if (type == Cursor.FIELD_TYPE_FLOAT)
				out.put(name, cursor.getDouble(x));
			else {
				// Text, NULL and any other storage class go through getString. For a NULL column
				// org.json's put with a null value removes the key, so NULL columns end up absent
				// from the object rather than present as null.
				out.put(name, cursor.getString(x));
				// A table_ column is also exposed as "table", so the object carries the value
				// under both names.
				if ("table_".equals(name))
					out.put("table", cursor.getString(x));
			}
		}
	}

	/**
	 * Copies only the first result row into r. With no rows, r is left exactly as it was.
	 */
	public static void queryToJsonObject(JSONObject r, String q, String[] h) throws JSONException {
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		if (cursor.moveToNext())
			putCursorRow(r, cursor);
		cursor.close();
	}

	/**
	 * Appends a JSON object for each remaining row, starting from the cursor's current position,
	 * and returns whether at least one row was added. The cursor is not closed here; the caller
	 * owns it.
	 */
	public static boolean cursorToJsonArray(JSONArray out, Cursor cursor) throws JSONException {
		boolean found = false;
		while (cursor.moveToNext()) {
			JSONObject row = new JSONObject();
			putCursorRow(row, cursor);
			out.put(row);
			found = true;
		}
		return found;
	}

	/**
	 * Reads the first row's columns 0 and 1 as the item's code and label. The optional "value" and
	 * "tag" columns are read by name only when the query selects them. With no rows the item keeps
	 * its empty code and label.
	 */
	public static OptionItem queryNamedValue(String q, String[] h) {
		OptionItem item = new OptionItem("", "");
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		// The column positions are looked up before moving to the row; -1 means the column is
		// absent and the matching field is left unset.
		int valueIndex = cursor.getColumnIndex("value");
		int tagIndex = cursor.getColumnIndex("tag");
		if (cursor.moveToNext()) {
			item.code = cursor.getString(0);
			item.label = cursor.getString(1);
			if (valueIndex != -1)
				item.value = cursor.getDouble(valueIndex);
			if (tagIndex != -1)
				item.tag = cursor.getString(tagIndex);
		}
		cursor.close();
		return item;
	}

	/**
	 * Returns column 0 of the first row, or 0 when there are no rows, so a missing row and a
	 * stored 0 look the same to the caller.
	 */
	public static double queryDouble(String q, String[] h) {
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		double value = cursor.moveToNext() ? cursor.getDouble(0) : 0;
		cursor.close();
		return value;
	}

	/**
	 * Reads columns 0 and 1 of the first row as latitude and longitude. With no rows the point
	 * stays at 0, 0.
	 */
	public static GeoPoint2 queryDoublePair(String q, String[] h) {
		GeoPoint2 item = new GeoPoint2(0, 0);
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		if (cursor.moveToNext()) {
			item.latitude = cursor.getDouble(0);
			item.longitude = cursor.getDouble(1);
		}
		cursor.close();
		return item;
	}

	/**
	 * Reads column 0 of the first row as a double total and column 1 as an int count, a shape that
	 * fits queries selecting something like sum(x), count(*). With no rows both stay at their
	 * initial values.
	 */
	public static Tally queryDoubleIntPair(String q, String[] h) {
		Tally item = new Tally();
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		if (cursor.moveToNext()) {
			item.total = cursor.getDouble(0);
			item.count = cursor.getInt(1);
		}
		cursor.close();
		return item;
	}

	/**
	 * Reads column 0 of the first row as an int id and column 1 as a label. With no rows the item
	 * stays at id 0 and an empty label.
	 */
	public static IdItem queryIntStringPair(String q, String[] h) {
		IdItem item = new IdItem(0, "");
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		if (cursor.moveToNext()) {
			item.id = cursor.getInt(0);
			item.label = cursor.getString(1);
		}
		cursor.close();
		return item;
	}

	/**
	 * Returns column 0 of the first row as an int, or 0 when there are no rows. hasPendingRecords
	 * relies on that 0 to mean nothing was found.
	 */
	public static int queryInt(String q, String[] h) {
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		int value = cursor.moveToNext() ? cursor.getInt(0) : 0;
		cursor.close();
		return value;
	}

	/**
	 * Reads columns 0 and 1 of the first row as two ints. With no rows the pair stays 0, 0.
	 */
	public static IntPair queryIntPair(String q, String[] h) {
		IntPair pair = new IntPair(0, 0);
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		if (cursor.moveToNext()) {
			pair.first = cursor.getInt(0);
			pair.second = cursor.getInt(1);
		}
		cursor.close();
		return pair;
	}

	/**
	 * Gives the next free negative _id for table t: one below the lowest negative _id already
	 * present, but never above -100.
	 */
	public static int minTempId(String t) {
		// For example, if the lowest negative _id is -250, the result is -251. If it is -5, the
		// result is -6, which the cap moves down to -100. Successive inserts therefore count
		// downward from -100 or lower, away from the positive ids.
		return Math.min(queryInt("select min(_id) from " + t + " where _id<0", null) - 1, -100);
	}

	/**
	 * Returns column 0 of the first row, or null when there are no rows. A stored NULL also comes
	 * back as null, so the two cases cannot be told apart.
	 */
	public static String queryString(String q, String[] h) {
		String value = null;
		Cursor cursor = ApiClient.database.rawQuery(q, h);
		if (cursor.moveToNext())
			value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/**
	 * Sets column f of the row in table t with the given _id. String, Integer and Double values
	 * are stored with their own type; any other value, such as a Long, Float, Boolean or null,
	 * writes SQL NULL to the column.
	 */
	public static void updateField(String t, String f, Object value, int id) {
		ContentValues values = new ContentValues();
		String stringValue = null;
		if (value instanceof String) {
			stringValue = (String) value;
			values.put(f, stringValue);
		} else if (value instanceof Integer)
			values.put(f, (Integer) value);
		else if (value instanceof Double)
			values.put(f, (Double) value);
		else
			values.put(f, stringValue);
		// Only the row whose _id matches is changed. When no row has that _id, nothing is written
		// and no error is raised.
		ApiClient.database.update(t, values, "_id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * For each object, overwrites stock and reserved of the existing inventory row for its
	 * article_code and storage_code. Objects with no matching row change nothing, since no row is
	 * inserted.
	 */
	public static void updateInventory(JSONArray r) throws JSONException {
		for (int x = 0; x < r.length(); ++x) {
			JSONObject object = r.getJSONObject(x);
			// A missing key makes getDouble or getString throw a JSONException partway through.
			// Objects handled before it stay updated, because nothing here opens a transaction.
			ApiClient.database.execSQL("update inventory set stock=?,reserved=? where article_code=? and storage_code=?", new Object[]{object.getDouble("stock"), object.getDouble("reserved"), object.getString("article_code"), object.getString("storage_code")});
		}
	}

	/**
	 * Returns true when userCode still has records to send in any of the listed tables, or only in
	 * table when one is given. A table name outside the list matches nothing, so the result is
	 * then false.
	 */
	public static boolean hasPendingRecords(String userCode, String table) {
		String[] tables = new String[]{"invoices", "balance_debit", "customers", "invoices_in_waybills", "form_results", "merch_installs", "merch_install_reviews", "merch_inventories", "user_history", "balance_debit_deposits"};
		for (int x = 0; x < tables.length; ++x) {
			String tableName = tables[x];
			// A non-null table limits the scan to that single entry of the list.
			if (table != null && !table.equals(tableName))
				continue;
			// Waybill entries count as pending when both status and update_date are non-zero,
			// whatever their _id. NULL is treated as 0 in both columns.
			if ("invoices_in_waybills".equals(tableName)) {
				if (queryInt("select _id from invoices_in_waybills where user_code=? and coalesce(status,0)!=0 and coalesce(update_date,0)!=0 limit 1", new String[]{userCode}) != 0)
					return true;
			} else {
				String confirmedFilter = "";
				// These four tables also have a confirm_date column, and only confirmed local
				// records (confirm_date not 0) count as pending. Drafts still at 0 are left to
				// warnUnconfirmed.
				if ("invoices".equals(tableName) || "form_results".equals(tableName) || "merch_installs".equals(tableName) || "merch_inventories".equals(tableName))
					confirmedFilter = " and confirm_date!=0";
				// queryInt returns the _id of a matching local row, which is negative, or 0 when
				// there is none. For example, a confirmed invoice with _id -101 gives -101, which
				// is below 0, so the method returns true.
				if (queryInt("select _id from " + tableName + " where user_code=? and _id<0 " + confirmedFilter + " limit 1", new String[]{userCode}) < 0)
					return true;
			}
		}
		// Reached only when no checked table had a pending row.
		return false;
	}
}
