/*
 * Uploads records created or changed on the device to the server one step at a time, can then
 * download server data and missing images, and finally returns a result to the caller. onCreate
 * fills steps with SyncStep objects chosen by the user's rights. runNextStep asks each step in
 * turn for a pending id, sends the request that step builds, applies the response through the same
 * step and then calls itself again. Records made offline carry negative ids, and each response
 * replaces them with server ids and relinks the child tables. syncVersions queues server requests
 * in pendingRecords, and databaseSync works through them one at a time against the TableDef list.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.ImageLoader;
import app.db.UiUtils;
import app.handlers.FileDownloadTask;
import app.invoice.IdItem;
import app.invoice.DocumentSequence;
import app.invoice.SyncApplier;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance runs one sync pass. All steps share this activity's fields and ApiClient.database.
 * Only one request is in flight at a time, because the next step is looked up only from the
 * previous response's callback.
 */
public class SyncActivity extends DatabaseLockActivity {
    /**
     * Assigned in onCreate before runNextStep starts. Most step queries filter on its userCode,
     * and syncVersions writes rights, group and role back into it.
     */
    public UserSession currentUser;
    /**
     * Ordered list of steps that runNextStep walks, built in onCreate from the user's rights. At
     * runtime only the invoices tax-error branch extends it. A step can appear twice; on its
     * second turn it is skipped if it finds no pending row.
     */
    public ArrayList steps = new ArrayList();
    /**
     * The step whose request is in flight. The response callback calls applyResponse on it, so it
     * must not change between sending a request and receiving the answer.
     */
    public SyncStep currentStep = null;
    /**
     * Index into steps. runNextStep advances it only when a step's findNextId returns 0, so after
     * each response the same step is asked again until it has drained every pending row.
     * syncVersions is the exception and advances it itself.
     */
    public int stepIndex = 0;
    /**
     * True from sending a request until its callback runs. onBackPressed ignores the back key
     * meanwhile, so the screen cannot close with a response still unapplied.
     */
    public boolean running = false;
    /**
     * Set by finishSync when server info messages keep the screen open. onBackPressed then still
     * hands RESULT_OK to the caller.
     */
    public boolean dataChanged;
    /**
     * Guards sriStatus so it sends at most one request per activity instance. buildRequest sets
     * it, and findNextId returns 0 once it is set.
     */
    public boolean sriSent;
    public ProgressBar progressBar;
    /**
     * FIFO of server-issued request objects. syncVersions and the invoices tax-error branch add to
     * it, databaseSync polls one entry per request, and it runs its post-processing once the queue
     * is empty.
     */
    public final LinkedList pendingRecords = new LinkedList();
    /**
     * URLs of images that are not yet in the ImageLoader cache. queueImageDownloads fills it and
     * uploadNextImage takes them off one by one.
     */
    public final LinkedList pendingImages = new LinkedList();
    /**
     * Last request sent. After a failure the error branch reads its action and tables, and the
     * support button attaches it as text. onDestroy clears it.
     */
    public JSONObject currentRequest = null;
    /**
     * TableDef list shared with databaseSync. It starts empty and defineTables fills it on first
     * use, so it stays empty during a pass that never needs table definitions.
     */
    public final ArrayList tables = new ArrayList();
    public ProgressBar waitProgressBar;
    public TextView syncView;
    public TextView errorView;
    public TextView errorDescView;
    public TextView networkErrorDescView;
    /**
     * notifyBtn, supportBtn and databaseAuditBtn start hidden and only the server-error branch of
     * runNextStep shows them.
     */
    public Button notifyBtn;
    public Button supportBtn;
    public Button databaseAuditBtn;
    /**
     * Single-record action taken from the intent. The invoice, form and inv steps compare it with
     * their own kind. It is passed back unchanged in the result.
     */
    public String singleAction = "";
    /**
     * Record id taken from the intent, 0 for a full sync. When the matching invoice, form result
     * or inventory is uploaded, its step replaces the negative local id with the server id, so the
     * result names the record by its new id.
     */
    public int singleRecordId = 0;
    public LinearLayout messagesLayout;
    /**
     * Counts the info messages added to messagesLayout. A nonzero count makes finishSync leave the
     * screen open instead of finishing.
     */
    public int infoMessageCount = 0;
    /**
     * Uploads the read dates of messages in batches. findNextId only proves that one read but
     * unsynced message exists. buildRequest ignores the id and takes up to ten rows by ascending
     * _id. The response flags those rows sync=1, so the next round picks the following batch.
     */
    public final SyncStep readMessages = new SyncStep() {
        @Override
        public int findNextId() {
            // runNextStep reads 0 as nothing pending, so a row id comes back only while a read
            // message with sync=0 exists for this user.
            return DatabaseHelper.queryInt("select _id from messages where user_code=? and read_date is not null and sync=0 limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            Cursor c = ApiClient.database.rawQuery("select _id,external_id,read_date from messages where user_code=? and read_date is not null and sync=0 order by _id asc limit 10", new String[]{currentUser.userCode});
            while (c.moveToNext()) {
                JSONObject rec = new JSONObject();
                rec.put("id", c.getInt(c.getColumnIndex("_id")));
                rec.put("external_id", c.getInt(c.getColumnIndex("external_id")));
                rec.put("read_date", c.getInt(c.getColumnIndex("read_date")));
                records.put(rec);
            }
            c.close();
            // action_title is the text syncView shows while the request runs; the error and
            // support code fall back to action when it is absent.
            return new JSONObject().put("action", "updateReadMessages").put("records", records).put("action_title", getString(R.string.sending_messages_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            // The response lists the accepted local _ids as plain integers. Only those rows are
            // marked, so any row the server leaves out stays sync=0 and goes again in the next
            // batch.
            JSONArray records = resp.getJSONArray("records");
            // One transaction per response: a failure partway through ends without
            // setTransactionSuccessful, so no row of the batch is marked.
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < records.length(); i++) {
                    ApiClient.database.execSQL("update messages set sync=1 where _id=?", new Object[]{records.getInt(i)});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends the user's queued location rows in batches of 25 and deletes each row the server
     * acknowledges. The table_ column is sent under the key table.
     */
    public final SyncStep postLocations = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from post_locations where user_code=? limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            Cursor c = ApiClient.database.rawQuery("select * from post_locations where user_code=? limit 25", new String[]{currentUser.userCode});
            while (c.moveToNext()) {
                JSONObject rec = new JSONObject();
                rec.put("id", c.getInt(c.getColumnIndex("_id")));
                rec.put("table", c.getString(c.getColumnIndex("table_")));
                rec.put("record_id", c.getInt(c.getColumnIndex("record_id")));
                rec.put("lat", c.getDouble(c.getColumnIndex("lat")));
                rec.put("lon", c.getDouble(c.getColumnIndex("lon")));
                records.put(rec);
            }
            c.close();
            return new JSONObject().put("action", "putPostLocations").put("records", records).put("action_title", getString(R.string.sending_history_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < records.length(); i++) {
                    // Rows are deleted rather than flagged, so findNextId stops finding them once
                    // every batch has been acknowledged.
                    ApiClient.database.execSQL("delete from post_locations where _id=?", new Object[]{records.getInt(i)});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Uploads user history rows that still have negative local ids, up to 25 per request, ids
     * nearest zero first, and renumbers each row to the id the server returns.
     */
    public final SyncStep userHistory = new SyncStep() {
        @Override
        public int findNextId() {
            // A negative _id marks a history row that has not been uploaded yet. Renumbering to a
            // positive id takes the row out of this filter.
            return DatabaseHelper.queryInt("select _id from user_history where user_code=? and _id<0 limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            DatabaseHelper.queryToJsonArray(records, "select * from user_history where _id<0 and user_code=? order by _id desc limit 25", new String[]{currentUser.userCode});
            return new JSONObject().put("action", "putHistory").put("records", records).put("action_title", getString(R.string.sending_history_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                int[] oldIds = new int[records.length()];
                int[] newIds = new int[records.length()];
                // Each record maps local_id to id; for example, local -3 with server id 512 turns
                // row -3 into 512. Both arrays are filled at the same index, so the broadcast
                // receiver can pair old and new ids by position.
                for (int i = 0; i < records.length(); i++) {
                    JSONObject rec = records.getJSONObject(i);
                    newIds[i] = rec.getInt("id");
                    oldIds[i] = rec.getInt("local_id");
                    ApiClient.database.execSQL("update user_history set _id=? where _id=?", new Object[]{rec.getInt("id"), rec.getInt("local_id")});
                }
                // Tells the BACKGROUND_LOCATION receiver which user_history ids changed, so any id
                // it still holds can follow. The broadcast is sent before the transaction is
                // marked successful.
                Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
                intent.putExtra("action", "updateMulti");
                intent.putExtra("table", "user_history");
                intent.putExtra("old_ids", oldIds);
                intent.putExtra("new_ids", newIds);
                sendBroadcast(intent);
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Uploads one customer created offline per request, together with its addresses, route
     * details, document sequence and params. The response gives the customer a positive id and the
     * server's code, and that code replaces the local one in every referencing table.
     */
    public final SyncStep newCustomers = new SyncStep() {
        @Override
        public int findNextId() {
            // Among negative ids the one nearest zero comes first: with -1, -2 and -5 pending, -1
            // is sent.
            return DatabaseHelper.queryInt("select _id from customers where user_code=? and _id<0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject customer = new JSONObject();
            JSONArray addresses;
            // If the row is gone, the object holds only action, and getString for the name column
            // below throws JSONException, which runNextStep shows as an error.
            Cursor cursor = ApiClient.database.rawQuery("select * from customers where _id=?", new String[]{String.valueOf(id)});
            if (cursor.moveToNext()) {
                // The local code is read before putCursorRow copies the row, because the child
                // queries below select by customer_code.
                String code = cursor.getString(cursor.getColumnIndex("code"));
                DatabaseHelper.putCursorRow(customer, cursor);
                addresses = new JSONArray();
                Cursor addressCursor = ApiClient.database.rawQuery("select * from customer_addresses where customer_code=?", new String[]{code});
                DatabaseHelper.cursorToJsonArray(addresses, addressCursor);
                addressCursor.close();
                customer.put("addresses", addresses);
                // The variable is reused for the route array; the first array is already stored
                // under addresses.
                addresses = new JSONArray();
                Cursor routeCursor = ApiClient.database.rawQuery("select * from route_details where customer_code=?", new String[]{code});
                DatabaseHelper.cursorToJsonArray(addresses, routeCursor);
                routeCursor.close();
                customer.put("route", addresses);
                // Joins through users.sequence_code to find this user's sequence for the object
                // name that DocumentSequence.defaultObjectName gives for 5, and sends its code,
                // object, prefix and current value.
                Cursor sequenceCursor = ApiClient.database.rawQuery("select a.code,a.object,a.prefix,a.value from sequences a inner join users b on b.sequence_code=a.code and b.code=? where a.object=? limit 1", new String[]{UserSession.getInstance(SyncActivity.this).userCode, DocumentSequence.defaultObjectName(SyncActivity.this, 5)});
                if (sequenceCursor.moveToNext()) {
                    JSONObject sequence = new JSONObject();
                    sequence.put("code", sequenceCursor.getString(0)).put("object", sequenceCursor.getString(1));
                    sequence.put("prefix", sequenceCursor.getString(2)).put("value", sequenceCursor.getInt(3));
                    customer.put("sequence", sequence);
                }
                sequenceCursor.close();
                JSONArray paramsArray = new JSONArray();
                // The customer's params are keyed by table_name customers, with the local id as
                // record_ref.
                Cursor paramsCursor = ApiClient.database.rawQuery("select * from params where table_name=? and record_ref=?", new String[]{"customers", String.valueOf(id)});
                DatabaseHelper.cursorToJsonArray(paramsArray, paramsCursor);
                paramsCursor.close();
                customer.put("params", paramsArray);
            }
            cursor.close();
            // The title shows the customer under the column chosen by
            // settings.getCustomerNameColumn. That key must exist in the object, otherwise
            // getString throws JSONException.
            customer.put("action", "putCustomer").put("action_title", String.format(getString(R.string.sending_document_fmt), new Object[]{getString(R.string.customer) + " " + customer.getString(UserSession.getInstance(SyncActivity.this).settings.getCustomerNameColumn())}));
            return customer;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.beginTransaction();
            try {
                if (resp.has("id")) {
                    // When the response carries an id, params rows of customers whose record_ref
                    // equals that id are deleted.
                    ApiClient.database.execSQL("delete from params where table_name=? and record_ref=?", new String[]{"customers", resp.getString("id")});
                }
                // The new local id is one above the highest positive customer id, not the server's
                // id: with a maximum of 340, the customer becomes 341.
                int newId = DatabaseHelper.queryInt("select max(_id) from customers where _id>0", null) + 1;
                String localCode = resp.getString("local_code");
                String newCode = resp.getString("code");
                // Matched by the local code rather than by _id. The response must carry both
                // local_code and code, otherwise getString throws and the transaction rolls back.
                ApiClient.database.execSQL("update customers set _id=?,code=? where code=?", new Object[]{newId, newCode, localCode});
                // Rewrites customer_code in the nine tables that reference customers, so invoices,
                // forms and other records that later steps send already carry the server code.
                for (String table : new String[]{"customer_addresses", "route_details", "route_detail_visits", "user_history", "invoices", "merch_installs", "merch_inventories", "form_results", "balance_debit"}) {
                    ApiClient.database.execSQL("update " + table + " set customer_code=? where customer_code=?", new String[]{newCode, localCode});
                }
                // Address codes are replaced only when both code and local_code are present, and
                // only under newCode, so the rewrite above must come first. Invoices, route
                // details and history follow the same code pair.
                if (resp.has("addresses")) {
                    JSONArray addresses = resp.getJSONArray("addresses");
                    for (int i = 0; i < addresses.length(); i++) {
                        JSONObject address = addresses.getJSONObject(i);
                        if (address.has("code") && address.has("local_code")) {
                            ApiClient.database.execSQL("update customer_addresses set code=? where code=? and customer_code=?", new String[]{address.getString("code"), address.getString("local_code"), newCode});
                            ApiClient.database.execSQL("update invoices set customer_address_code=? where customer_address_code=? and customer_code=?", new String[]{address.getString("code"), address.getString("local_code"), newCode});
                            ApiClient.database.execSQL("update route_details set customer_address_code=? where customer_address_code=? and customer_code=?", new String[]{address.getString("code"), address.getString("local_code"), newCode});
                            ApiClient.database.execSQL("update user_history set customer_address_code=? where customer_address_code=? and customer_code=?", new String[]{address.getString("code"), address.getString("local_code"), newCode});
                        }
                    }
                }
                // Route renumbering is best effort: a missing route key or a failing statement
                // ends the loop, and the exception is swallowed so the customer changes above
                // still commit. Ids count up from the current maximum: with a maximum of 87 and
                // two entries, they become 88 and 89.
                try {
                    JSONArray route = resp.getJSONArray("route");
                    int routeDetailId = DatabaseHelper.queryInt("select max(_id) from route_details", null);
                    for (int i = 0; i < route.length(); i++) {
                        JSONObject detail = route.getJSONObject(i);
                        SQLiteDatabase db = ApiClient.database;
                        routeDetailId++;
                        db.execSQL("update route_details set _id=?,code=? where code=?", new String[]{String.valueOf(routeDetailId), detail.getString("code"), detail.getString("local_code")});
                    }
                } catch (Exception ignored) {
                }
                // Lowers by one the counter that SoundPlayer.updateCounter keeps under 5 for this
                // user, inside the same transaction.
                SoundPlayer.updateCounter(5, -1, SyncActivity.this.currentUser.userCode, false);
                // When the code changed and the session's active customer was the local one, the
                // session moves to the new code and is saved, so an open visit keeps pointing at
                // the same customer.
                if (!newCode.equals(localCode)) {
                    UserSession userSession = UserSession.getInstance(SyncActivity.this);
                    if (userSession != null) {
                        if (localCode.equals(userSession.customerCode)) {
                            userSession.customerCode = newCode;
                            userSession.saveVisit(SyncActivity.this);
                        }
                    }
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Uploads customer addresses with process_status 0, one per request. An address is identified
     * by code and customer_code, not by an id, so findNextId keeps that pair in sequence and
     * returns 1 as a placeholder id.
     */
    public final SyncStep newCustomerAddresses = new SyncStep() {
        // Set by findNextId and read by buildRequest: code holds the address code and label holds
        // the customer code. buildRequest therefore relies on findNextId having run just before
        // it.
        public OptionItem sequence;

        @Override
        public int findNextId() {
            this.sequence = DatabaseHelper.queryNamedValue("select code,customer_code from customer_addresses where process_status=0 order by code,customer_code", null);
            // An empty code means no pending address, which maps to 0 and ends the step.
            return !ApiClient.isEmpty(this.sequence.code) ? 1 : 0;
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject address = new JSONObject();
            DatabaseHelper.queryToJsonObject(address, "select * from customer_addresses where code=? and customer_code=?", new String[]{this.sequence.code, this.sequence.label});
            JSONArray route = new JSONArray();
            // Only route details of this address that still carry negative ids are attached.
            Cursor cursor = ApiClient.database.rawQuery("select * from route_details where customer_address_code=? and customer_code=? and _id<0", new String[]{this.sequence.code, this.sequence.label});
            DatabaseHelper.cursorToJsonArray(route, cursor);
            cursor.close();
            address.put("route", route);
            address.put("action", "putCustomerAddress").put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.address) + " " + this.sequence.code + "/" + this.sequence.label}));
            return address;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.beginTransaction();
            try {
                // process_status 1 takes the address out of findNextId's filter. The address keeps
                // its code; only its route details are renumbered.
                ApiClient.database.execSQL("update customer_addresses set process_status=1 where code=? and customer_code=?", new String[]{resp.getString("code"), resp.getString("customer_code")});
                JSONArray route = resp.getJSONArray("route");
                // Route detail ids continue from the current maximum, one per returned entry, as
                // in newCustomers.
                int newId = DatabaseHelper.queryInt("select max(_id) from route_details", null);
                for (int i = 0; i < route.length(); i++) {
                    JSONObject detail = route.getJSONObject(i);
                    SQLiteDatabase db = ApiClient.database;
                    newId++;
                    db.execSQL("update route_details set _id=?,code=? where code=?", new String[]{String.valueOf(newId), detail.getString("code"), detail.getString("local_code")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends customers whose update_date is nonzero, one per request, together with the address
     * whose update_date2 carries the same stamp, and clears both stamps on success.
     */
    public final SyncStep updatedCustomers = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from customers where user_code=? and coalesce(update_date,0)!=0 limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject customer = new JSONObject();
            Cursor c = ApiClient.database.rawQuery("select * from customers where _id=?", new String[]{String.valueOf(id)});
            if (c.moveToNext()) {
                String customerCode = c.getString(c.getColumnIndex("code"));
                customer.put("id", c.getInt(c.getColumnIndex("_id")));
                // Java evaluates the nested helper calls innermost first, so
                // CommonHelpers.putAndGetString is called with the keys code, identity_type,
                // identity_, name and company_name in that order, and the outermost result is
                // stored as commercial_name.
                customer.put("commercial_name", CommonHelpers.putAndGetString(customer, "company_name", CommonHelpers.putAndGetString(customer, "name", CommonHelpers.putAndGetString(customer, "identity_", CommonHelpers.putAndGetString(customer, "identity_type", CommonHelpers.putAndGetString(customer, "code", customerCode, c, "identity_type"), c, "identity_"), c, "name"), c, "company_name"), c, "commercial_name"));
                int updateDate = c.getInt(c.getColumnIndex("update_date"));
                // Only an address stamped with the customer's update_date goes along. limit 1
                // makes the loop run at most once, so the address key holds a single object.
                Cursor addrCursor = ApiClient.database.rawQuery("select * from customer_addresses where customer_code=? and update_date2=? limit 1", new String[]{customerCode, String.valueOf(updateDate)});
                while (addrCursor.moveToNext()) {
                    JSONObject address = new JSONObject();
                    address.put("code", addrCursor.getString(addrCursor.getColumnIndex("code")));
                    // The helper is called with the keys street1, street2, block, reference, phone
                    // and fax in that order, and the outermost result is stored as email.
                    address.put("email", CommonHelpers.putAndGetString(address, "fax", CommonHelpers.putAndGetString(address, "phone", CommonHelpers.putAndGetString(address, "reference", CommonHelpers.putAndGetString(address, "block", CommonHelpers.putAndGetString(address, "street2", CommonHelpers.putAndGetString(address, "street1", addrCursor.getString(addrCursor.getColumnIndex("street1")), addrCursor, "street2"), addrCursor, "block"), addrCursor, "reference"), addrCursor, "phone"), addrCursor, "fax"), addrCursor, "email"));
                    customer.put("address", address);
                }
                addrCursor.close();
            }
            c.close();
            customer.put("action", "updateCustomer").put("action_title", String.format(SyncActivity.this.getString(R.string.updating_fmt), new Object[]{SyncActivity.this.getString(R.string.customer) + " " + customer.getString(UserSession.getInstance(SyncActivity.this).settings.getCustomerNameColumn())}));
            return customer;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.beginTransaction();
            try {
                // An update_date of 0 takes the customer out of findNextId's coalesce filter.
                ApiClient.database.execSQL("update customers set update_date=? where code=?", new Object[]{0, resp.getString("code")});
                // The address stamp is cleared only when the response names the address.
                if (resp.has("address_code")) {
                    ApiClient.database.execSQL("update customer_addresses set update_date2=0 where code=? and customer_code=?", new Object[]{resp.getString("address_code"), resp.getString("code")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends changed coordinates of the user's customer addresses in batches of ten and clears
     * update_date on each acknowledged address.
     */
    public final SyncStep customerLocations = new SyncStep() {
        @Override
        public int findNextId() {
            // isEmpty gives 1 when no row is pending, and 1 ^ 1 = 0. A found code gives 1 ^ 0 = 1,
            // a placeholder id, because buildRequest selects its own batch.
            return 1 ^ (ApiClient.isEmpty(DatabaseHelper.queryString("select a.code from customer_addresses a inner join customers b on b.code=a.customer_code where b.user_code=? and coalesce(a.update_date,0)!=0 limit 1", new String[]{currentUser.userCode})) ? 1 : 0);
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            Cursor cursor = ApiClient.database.rawQuery("select a.code,a.customer_code,a.lat,a.lon,a.coord_type,a.update_date from customer_addresses a inner join customers b on b.code=a.customer_code where b.user_code=? and coalesce(a.update_date,0)!=0 limit 10", new String[]{currentUser.userCode});
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                record.put("code", cursor.getString(cursor.getColumnIndex("code")));
                record.put("customer_code", cursor.getString(cursor.getColumnIndex("customer_code")));
                record.put("lat", cursor.getDouble(cursor.getColumnIndex("lat")));
                record.put("lon", cursor.getDouble(cursor.getColumnIndex("lon")));
                record.put("coord_type", cursor.getInt(cursor.getColumnIndex("coord_type")));
                record.put("update_date", cursor.getInt(cursor.getColumnIndex("update_date")));
                records.put(record);
            }
            cursor.close();
            return new JSONObject().put("action", "updateCustomerLocations").put("records", records).put("action_title", SyncActivity.this.getString(R.string.updating_customer_locations_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject rec = records.getJSONObject(i);
                    // A null update_date reads as 0 through coalesce, so the address leaves the
                    // filter.
                    ApiClient.database.execSQL("update customer_addresses set update_date=null where code=? and customer_code=?", new Object[]{rec.getString("code"), rec.getString("customer_code")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends custom visit orders for one route day at a time. The id found only selects the route,
     * week and day; every active detail of that day with a custom_sequence goes in one request.
     */
    public final SyncStep reorderRoute = new SyncStep() {
        @Override
        public int findNextId() {
            // There is no limit here: the value returned only has to be nonzero and point at one
            // qualifying detail.
            return DatabaseHelper.queryInt("select a._id from route_details a inner join routes b on b.code=a.route_code where b.user_code=? and a.custom_sequence is not null", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            String routeCode = null;
            int week = 0;
            int day = 0;
            Cursor cursor = ApiClient.database.rawQuery("select route_code,week,day from route_details where _id=" + id, null);
            if (cursor.moveToNext()) {
                routeCode = cursor.getString(0);
                week = cursor.getInt(1);
                day = cursor.getInt(2);
            }
            cursor.close();
            // A null request makes runNextStep stop looking at later steps and finish the pass as
            // if all steps were done.
            if (routeCode == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("route_code", routeCode).put("week", week).put("day", day);
            JSONArray records = new JSONArray();
            // Only status 1 details are sent, and only the ids the server returns are cleared
            // below.
            DatabaseHelper.queryToJsonArray(records, "select * from route_details where route_code=? and week=? and day=? and status=1 and custom_sequence is not null", new String[]{routeCode, String.valueOf(week), String.valueOf(day)});
            json.put("action", "reorderRoute").put("records", records).put("action_title", SyncActivity.this.getString(R.string.syncing_ell));
            return json;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray array = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < array.length(); i++) {
                    // Clearing custom_sequence removes the detail from findNextId's filter.
                    ApiClient.database.execSQL("update route_details set custom_sequence=null where _id=" + array.getInt(i));
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Same shape as reorderRoute, for details marked with new_sequence. A null from buildRequest
     * likewise ends the whole pass.
     */
    public final SyncStep newRoute = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select a._id from route_details a inner join routes b on b.code=a.route_code where b.user_code=? and a.new_sequence is not null", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            String routeCode = null;
            int week = 0;
            int day = 0;
            Cursor cursor = ApiClient.database.rawQuery("select route_code,week,day from route_details where _id=" + id, null);
            if (cursor.moveToNext()) {
                routeCode = cursor.getString(0);
                week = cursor.getInt(1);
                day = cursor.getInt(2);
            }
            cursor.close();
            if (routeCode == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("route_code", routeCode).put("week", week).put("day", day);
            JSONArray records = new JSONArray();
            DatabaseHelper.queryToJsonArray(records, "select * from route_details where route_code=? and week=? and day=? and status=1 and new_sequence is not null", new String[]{routeCode, String.valueOf(week), String.valueOf(day)});
            json.put("action", "newRoute").put("records", records).put("action_title", SyncActivity.this.getString(R.string.syncing_ell));
            return json;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray array = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < array.length(); i++) {
                    ApiClient.database.execSQL("update route_details set new_sequence=null where _id=" + array.getInt(i));
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends up to ten bad-sequence rows of the user per request and deletes the rows the server
     * acknowledges.
     */
    public final SyncStep badSequences = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from bad_sequences where user_code=? limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            Cursor c = ApiClient.database.rawQuery("select * from bad_sequences where user_code=? order by _id limit 10", new String[]{currentUser.userCode});
            while (c.moveToNext()) {
                JSONObject rec = new JSONObject();
                rec.put("id", c.getInt(c.getColumnIndex("_id")));
                // The helper is called with the keys sequence_code and object in that order, and
                // the outermost result is stored as value.
                rec.put("value", CommonHelpers.putAndGetString(rec, "object", CommonHelpers.putAndGetString(rec, "sequence_code", c.getString(c.getColumnIndex("sequence_code")), c, "object"), c, "value"));
                rec.put("date", c.getInt(c.getColumnIndex("date")));
                records.put(rec);
            }
            c.close();
            return new JSONObject().put("action", "putBadSequences").put("records", records).put("action_title", SyncActivity.this.getString(R.string.sending_data_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray array = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < array.length(); i++) {
                    ApiClient.database.execSQL("delete from bad_sequences where _id=?", new Object[]{array.getInt(i)});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Uploads one confirmed invoice with a negative id per request, with its details, article
     * reasons, params, detail params and sequence. The response then moves every related row to
     * the server ids.
     */
    public final SyncStep invoices = new SyncStep() {
        @Override
        public int findNextId() {
            // Drafts marked edit_later are excluded, and an invoice with register_bad_sequence set
            // waits until it has a print_date. As in the other steps, -1 is sent before -4.
            return DatabaseHelper.queryInt("select _id from invoices where user_code=? and _id<0 and confirm_date!=0 and edit_later=0 and (register_bad_sequence=0 or coalesce(print_date, 0)!=0) order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject invoice = new JSONObject().put("action", "putInvoice");
            Cursor cursor = ApiClient.database.query("invoices", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext()) {
                String sequenceCode = cursor.getString(cursor.getColumnIndex("sequence_code"));
                DatabaseHelper.putCursorRow(invoice, cursor);
                // A MANUAL sequence has no counter row to report, so no sequence object is sent
                // for it.
                if (!"MANUAL".equals(sequenceCode)) {
                    Cursor sequenceCursor = ApiClient.database.rawQuery("select a.code,a.object,a.prefix,a.value from sequences a inner join users b on b.sequence_code=a.code and b.code=? where a.object=? limit 1", new String[]{UserSession.getInstance(SyncActivity.this).userCode, sequenceCode});
                    if (sequenceCursor.moveToNext()) {
                        JSONObject sequence = new JSONObject();
                        sequence.put("code", sequenceCursor.getString(0)).put("object", sequenceCursor.getString(1));
                        sequence.put("prefix", sequenceCursor.getString(2)).put("value", sequenceCursor.getInt(3));
                        invoice.put("sequence", sequence);
                    }
                    sequenceCursor.close();
                }
            }
            cursor.close();
            JSONArray detailsArray = new JSONArray();
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from invoice_details where invoice_id=? order by _id desc", new String[]{String.valueOf(id)});
            invoice.put("details", detailsArray);
            detailsArray = new JSONArray();
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from invoice_article_reasons where invoice_id=? order by _id desc", new String[]{String.valueOf(id)});
            invoice.put("article_reasons", detailsArray);
            detailsArray = new JSONArray();
            // id is an int, so the text joined into this SQL is a plain number.
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from invoice_params where invoice_id=" + id, null);
            invoice.put("params", detailsArray);
            detailsArray = new JSONArray();
            // Detail params are found through this invoice's details, ordered newest first by
            // detail and then by param.
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from invoice_detail_params where invoice_detail_id in (select _id from invoice_details where invoice_id=" + id + ") order by invoice_detail_id desc,_id desc", null);
            invoice.put("detail_params", detailsArray);
            // getInt throws JSONException when the invoice row was missing, which runNextStep
            // shows on the error screen.
            int invoiceType = invoice.getInt("type");
            invoice.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SoundPlayer.getDocumentTypeName(SyncActivity.this, invoiceType) + " " + invoice.getString("code")}));
            return invoice;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records;
            int i;
            JSONObject detail;
            ApiClient.database.beginTransaction();
            int newId;
            try {
                ContentValues updates = new ContentValues();
                // ContentValues lets code and total be written only when the response carries
                // them; _id is always replaced.
                newId = resp.getInt("id");
                updates.put("_id", newId);
                if (resp.has("code")) {
                    updates.put("code", resp.getString("code"));
                }
                // A response carrying back_order_id keeps the local total even if it also sends
                // one.
                if (resp.has("total") && !resp.has("back_order_id")) {
                    updates.put("total", resp.getDouble("total"));
                }
                ApiClient.database.update("invoices", updates, "_id=?", new String[]{String.valueOf(resp.getInt("local_id"))});
                records = resp.getJSONArray("details");
                // Each detail and the params pointing at it move from the detail's local id to its
                // server id in the same pass, so the params still match by the old id when their
                // update runs.
                for (i = 0; i < records.length(); i++) {
                    detail = records.getJSONObject(i);
                    ApiClient.database.execSQL("update invoice_details set _id=?,invoice_id=? where _id=?", new Object[]{detail.getInt("id"), resp.getInt("id"), detail.getInt("local_id")});
                    ApiClient.database.execSQL("update invoice_detail_params set invoice_detail_id=? where invoice_detail_id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                }
                if (resp.has("article_reasons")) {
                    records = resp.getJSONArray("article_reasons");
                    for (i = 0; i < records.length(); i++) {
                        detail = records.getJSONObject(i);
                        // A failing row is skipped, so the rest of the invoice still commits.
                        try {
                            ApiClient.database.execSQL("update invoice_article_reasons set _id=?,invoice_id=? where _id=?", new Object[]{detail.getInt("id"), resp.getInt("id"), detail.getInt("local_id")});
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (resp.has("detail_params")) {
                    records = resp.getJSONArray("detail_params");
                    for (i = 0; i < records.length(); i++) {
                        detail = records.getJSONObject(i);
                        try {
                            ApiClient.database.execSQL("update invoice_detail_params set _id=? where _id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Invoice params, and child invoices that named the local id as parent_id, now
                // follow the server id.
                ApiClient.database.execSQL("update invoice_params set invoice_id=? where invoice_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                ApiClient.database.execSQL("update invoices set parent_id=? where parent_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                // For each quota the server reports, the receivable with the invoice code and
                // quota gets the new amount and a balance equal to that amount minus the payments
                // recorded against it, rounded with the ROUNDING.SALE.HEADER.TOTAL setting: an
                // amount of 100.0 with 30.25 paid leaves 69.75.
                if (resp.has("balance_debit")) {
                    records = resp.getJSONArray("balance_debit");
                    int roundingScale = UserSession.getInstance(SyncActivity.this).settings.getInt(2, "ROUNDING.SALE.HEADER.TOTAL");
                    for (i = 0; i < records.length(); i++) {
                        detail = records.getJSONObject(i);
                        Cursor cursor = ApiClient.database.rawQuery("select _id,amount,balance from balance_debit where code=? and quota=?", new String[]{resp.getString("code"), detail.getString("quota")});
                        int receivableId;
                        if (cursor.moveToNext()) {
                            receivableId = cursor.getInt(0);
                            cursor.getDouble(1);
                            cursor.getDouble(1);
                        } else {
                            receivableId = 0;
                        }
                        cursor.close();
                        // With no matching receivable, receivableId stays 0 and the quota is
                        // skipped.
                        if (receivableId != 0) {
                            double paid = DatabaseHelper.queryDouble("select sum(amount) from balance_debit_payments where invoice_id=?", new String[]{String.valueOf(receivableId)});
                            ApiClient.database.execSQL("update balance_debit set amount=?,balance=? where _id=?", new Object[]{detail.getDouble("amount"), ApiClient.roundScale(roundingScale, detail.getDouble("amount") - paid), String.valueOf(receivableId)});
                        }
                    }
                }
                // For type 1 documents, the sri rows move to the server id too.
                if (resp.has("type") && resp.getInt("type") == 1) {
                    ApiClient.database.execSQL("update sri set object_id=? where object_id=? and type=1", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
            // Broadcast only after the transaction has ended, with newId read from the response.
            Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
            intent.putExtra("action", "updateSingle");
            intent.putExtra("table", "invoices");
            intent.putExtra("old_id", resp.getInt("local_id"));
            intent.putExtra("new_id", newId);
            sendBroadcast(intent);
            // If this is the record the caller asked about, the result reports its server id.
            if ("invoice".equals(SyncActivity.this.singleAction) && SyncActivity.this.singleRecordId == resp.getInt("local_id")) {
                SyncActivity.this.singleRecordId = resp.getInt("id");
            }
            // The server reports tax inconsistencies: queue a database resync for them
            if (resp.has("error_in_taxes") && !resp.isNull("error_in_taxes") && SyncActivity.this.steps.indexOf(SyncActivity.this.syncVersions) == -1) {
                // Reached only when syncVersions is not in steps, as in a single-record pass. The
                // tables are defined, databaseSync is appended and the server's requests are
                // queued, so databaseSync runs after the remaining steps.
                SyncActivity.defineTables(SyncActivity.this.tables);
                SyncActivity.this.steps.add(SyncActivity.this.databaseSync);
                records = resp.getJSONArray("error_in_taxes");
                i = 0;
                while (i < records.length()) {
                    SyncActivity.this.pendingRecords.add(records.getJSONObject(i));
                    i++;
                }
            }
        }
    };
    /**
     * Uploads one receivable or payment with a negative id per request. Type 0 goes as a
     * receivable. Any other type carries its payment lines, retentions for type 3, params and the
     * sequence for the object name that DocumentSequence.defaultObjectName gives for 4.
     */
    public final SyncStep balanceDebits = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from balance_debit where user_code=? and _id<0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            String action_title;
            JSONObject payment = new JSONObject();
            Cursor cursor = ApiClient.database.query("balance_debit", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext()) {
                DatabaseHelper.putCursorRow(payment, cursor);
            }
            cursor.close();
            // getInt throws JSONException when the row was missing, which ends the pass on the
            // error screen.
            int paymentType = payment.getInt("type");
            if (paymentType != 0) {
                JSONArray detailsArray = new JSONArray();
                // Only payment lines not yet uploaded, those with negative ids, are attached.
                DatabaseHelper.queryToJsonArray(detailsArray, "select * from balance_debit_payments where payment_id=? and _id<0", new String[]{String.valueOf(id)});
                payment.put("payments", detailsArray);
                if (paymentType == 3) {
                    detailsArray = new JSONArray();
                    DatabaseHelper.queryToJsonArray(detailsArray, "select * from balance_debit_retentions where payment_id=? and _id<0", new String[]{String.valueOf(id)});
                    payment.put("retentions", detailsArray);
                }
                // Params are optional: if reading them fails, the key is left out and the request
                // still goes.
                try {
                    detailsArray = new JSONArray();
                    DatabaseHelper.queryToJsonArray(detailsArray, "select code,value from params where table_name=? and record_ref=?", new String[]{"balance_debit", String.valueOf(id)});
                    payment.put("params", detailsArray);
                } catch (Exception ignored) {
                }
                // The sequence row is copied whole with putCursorRow, while the invoices step
                // picks four columns by position.
                Cursor sequenceCursor = ApiClient.database.rawQuery("select a.code,a.object,a.prefix,a.value from sequences a inner join users b on b.sequence_code=a.code and b.code=? where a.object=? limit 1", new String[]{UserSession.getInstance(SyncActivity.this).userCode, DocumentSequence.defaultObjectName(SyncActivity.this, 4)});
                if (sequenceCursor.moveToNext()) {
                    JSONObject sequence = new JSONObject();
                    DatabaseHelper.putCursorRow(sequence, sequenceCursor);
                    payment.put("sequence", sequence);
                }
                sequenceCursor.close();
            }
            if (payment.getInt("type") == 0) {
                payment.put("action", "putBalanceDebitInvoice");
                action_title = String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.account_receivable) + " " + payment.getString("code")});
            } else {
                payment.put("action", "putBalanceDebitPayment");
                action_title = String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.payment) + " " + payment.getString("doc")});
            }
            payment.put("action_title", action_title);
            return payment;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            int i;
            ApiClient.database.beginTransaction();
            try {
                // A delete key means the server discards the record, so it is removed locally
                // together with every payment and retention line that names it as invoice or
                // payment.
                if (resp.has("delete")) {
                    ApiClient.database.execSQL("delete from balance_debit where _id=?", new Object[]{resp.getInt("local_id")});
                    ApiClient.database.execSQL("delete from balance_debit_payments where invoice_id=? or payment_id=?", new Object[]{resp.getInt("local_id"), resp.getInt("local_id")});
                    ApiClient.database.execSQL("delete from balance_debit_retentions where invoice_id=? or payment_id=?", new Object[]{resp.getInt("local_id"), resp.getInt("local_id")});
                } else {
                    // Otherwise the record takes the server id and code, and each table that holds
                    // the local id as payment_id or invoice_id follows. Both columns are rewritten
                    // because balance_debit rows serve as receivables and as payments.
                    ApiClient.database.execSQL("update balance_debit set _id=?,code=? where _id=?", new Object[]{resp.getInt("id"), resp.getString("code"), resp.getInt("local_id")});
                    ApiClient.database.execSQL("update params set record_ref=? where record_ref=? and table_name=?", new Object[]{resp.getInt("id"), resp.getInt("local_id"), "balance_debit"});
                    ApiClient.database.execSQL("update balance_debit_deposit_details set payment_id=? where payment_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                    ApiClient.database.execSQL("update balance_debit_payments set payment_id=? where payment_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                    ApiClient.database.execSQL("update balance_debit_payments set invoice_id=? where invoice_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                    ApiClient.database.execSQL("update balance_debit_retentions set payment_id=? where payment_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                    ApiClient.database.execSQL("update balance_debit_retentions set invoice_id=? where invoice_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                }
                // Payment lines are renumbered, and the parent's server id and code are copied
                // into each.
                if (resp.has("payments")) {
                    JSONArray detailsArray = resp.getJSONArray("payments");
                    for (i = 0; i < detailsArray.length(); i++) {
                        JSONObject detail = detailsArray.getJSONObject(i);
                        ApiClient.database.execSQL("update balance_debit_payments set _id=?,payment_id=?,payment_code=? where _id=?", new Object[]{detail.getInt("id"), resp.getInt("id"), resp.getString("code"), detail.getInt("local_id")});
                    }
                }
                if (resp.has("retentions")) {
                    JSONArray detailsArray = resp.getJSONArray("retentions");
                    for (i = 0; i < detailsArray.length(); i++) {
                        JSONObject detail = detailsArray.getJSONObject(i);
                        ApiClient.database.execSQL("update balance_debit_retentions set _id=?,payment_id=?,payment_code=? where _id=?", new Object[]{detail.getInt("id"), resp.getInt("id"), resp.getString("code"), detail.getInt("local_id")});
                    }
                }
                // Server-sent field values. Each field name must match a real balance_debit
                // column, as checked by balanceDebitColumn, before it is placed into the SQL text;
                // names that match no column are skipped.
                if (resp.has("fields")) {
                    JSONArray fields = resp.getJSONArray("fields");
                    for (i = 0; i < fields.length(); i++) {
                        JSONObject fieldUpdate = fields.getJSONObject(i);
                        String column = balanceDebitColumn(fieldUpdate.getString("field"));
                        if (column == null) {
                            continue;
                        }
                        ApiClient.database.execSQL("update balance_debit set " + column + "=? where _id=?", new Object[]{fieldUpdate.getString("value"), resp.getInt("id")});
                    }
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends one deposit with a negative id, together with the records it covers, then moves the
     * deposit, its details and the linked balance_debit rows to the server id.
     */
    public final SyncStep deposits = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from balance_debit_deposits where user_code=? and _id<0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject deposit = new JSONObject().put("action", "registerDeposit");
            DatabaseHelper.queryToJsonObject(deposit, "select * from balance_debit_deposits where _id=?", new String[]{String.valueOf(id)});
            JSONArray detailsArray = new JSONArray();
            // Each covered record goes as its balance_debit _id and code, found through the
            // deposit detail rows.
            DatabaseHelper.queryToJsonArray(detailsArray, "select b._id,b.code from balance_debit_deposit_details a inner join balance_debit b on b._id=a.payment_id where a.deposit_id=?", new String[]{String.valueOf(id)});
            deposit.put("payments", detailsArray);
            deposit.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.deposit) + " " + deposit.getString("number")}));
            return deposit;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            int localDepositId = resp.getInt("local_id");
            int newDepositId = resp.getInt("id");
            // Deposit rows, their details and the balance_debit rows that point at the deposit all
            // switch from local_id to id.
            ApiClient.database.execSQL("update balance_debit_deposits set _id=? where _id=?", new Object[]{newDepositId, localDepositId});
            ApiClient.database.execSQL("update balance_debit_deposit_details set deposit_id=? where deposit_id=?", new Object[]{newDepositId, localDepositId});
            ApiClient.database.execSQL("update balance_debit set deposit_id=? where deposit_id=?", new Object[]{newDepositId, localDepositId});
        }
    };
    /**
     * Sends up to ten changed waybill invoice statuses per request and clears update_date for each
     * acknowledged row.
     */
    public final SyncStep waybillStatuses = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from invoices_in_waybills where coalesce(update_date ,0)!=0 and user_code=? limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            DatabaseHelper.queryToJsonArray(records, "select * from invoices_in_waybills where coalesce(update_date, 0)!=0 and user_code=? limit 10", new String[]{currentUser.userCode});
            return new JSONObject().put("action", "updateWaybillStatuses").put("records", records).put("action_title", SyncActivity.this.getString(R.string.sending_waybill_statuses_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < records.length(); i++) {
                    ApiClient.database.execSQL("update invoices_in_waybills set update_date=null where _id=?", new Object[]{records.getInt(i)});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Uploads one confirmed form result with a negative id per request, with its visible checked
     * answers, list entries and sequence. The response then moves the form and everything that
     * references it to the server id.
     */
    public final SyncStep formResults = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from form_results where user_code=? and _id<0 and confirm_date!=0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject form = new JSONObject().put("action", "putFormResult");
            DatabaseHelper.queryToJsonObject(form, "select * from form_results where _id=?", new String[]{String.valueOf(id)});
            // The sequence object name comes from DocumentSequence.defaultObjectName for 11.
            String sequenceCode = DocumentSequence.defaultObjectName(SyncActivity.this, 11);
            Cursor cursor = ApiClient.database.rawQuery("select a.code,a.object,a.prefix,a.value from sequences a inner join users b on b.sequence_code=a.code and b.code=? where a.object=? limit 1", new String[]{UserSession.getInstance(SyncActivity.this).userCode, sequenceCode});
            if (cursor.moveToNext()) {
                JSONObject sequence = new JSONObject();
                DatabaseHelper.putCursorRow(sequence, cursor);
                form.put("sequence", sequence);
            }
            cursor.close();
            JSONArray detailsArray = new JSONArray();
            // Only answers that are both checked and visible are sent. Unsent answers keep
            // negative ids and are deleted after the response.
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from form_result_details where form_result_id=? and checked=1 and visible=1 order by _id desc", new String[]{String.valueOf(id)});
            form.put("details", detailsArray);
            detailsArray = new JSONArray();
            // List entries of this form go only when their detail is visible.
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from form_result_detail_lists where form_result_id=? and form_result_detail_id in (select _id from form_result_details where visible=1) order by _id desc", new String[]{String.valueOf(id)});
            form.put("detail_lists", detailsArray);
            form.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.form) + " " + form.getString("code")}));
            return form;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            // Done before the database work, so the result names the server id even if the
            // transaction below fails.
            if ("form".equals(SyncActivity.this.singleAction) && SyncActivity.this.singleRecordId == resp.getInt("local_id")) {
                SyncActivity.this.singleRecordId = resp.getInt("id");
            }
            // Argument pair reused by every relinking statement below, server id first.
            Object[] ids = new Object[]{Integer.valueOf(resp.getInt("id")), Integer.valueOf(resp.getInt("local_id"))};
            // Looks up the server id locally; 0 means no row holds it yet.
            int existingId = DatabaseHelper.queryInt("select _id from form_results where _id=?", new String[]{resp.getString("id")});
            ApiClient.database.beginTransaction();
            try {
                // If the server id already exists locally, the local copy is dropped instead of renumbered
                if (existingId == 0) {
                    ApiClient.database.execSQL("update form_results set _id=? where _id=?", ids);
                } else {
                    ApiClient.database.execSQL("delete from form_results where _id=?", new String[]{resp.getString("local_id")});
                }
                // Children are relinked in both cases, so when the local copy was dropped they
                // attach to the row that already holds the server id.
                ApiClient.database.execSQL("update form_results set parent_id=? where parent_id=?", ids);
                ApiClient.database.execSQL("update form_result_details set form_result_id=? where form_result_id=?", ids);
                ApiClient.database.execSQL("update form_result_detail_lists set form_result_id=? where form_result_id=?", ids);
                ApiClient.database.execSQL("update form_result_images set form_result_id=? where form_result_id=?", ids);
                ApiClient.database.execSQL("update merch_inventory_movements set form_result_id=? where form_result_id=?", ids);
                ApiClient.database.execSQL("update user_agenda set form_result_id=? where form_result_id=?", ids);
                ApiClient.database.execSQL("update invoices_in_waybills set form_result_id=? where form_result_id=?", ids);
                JSONArray details = resp.getJSONArray("details");
                // Each detail and the list entries that point at it move to the server detail id.
                for (int j = 0; j < details.length(); j++) {
                    JSONObject detail = details.getJSONObject(j);
                    Object[] detailIds = {detail.getInt("id"), detail.getInt("local_id")};
                    ApiClient.database.execSQL("update form_result_details set _id=? where _id=?", detailIds);
                    ApiClient.database.execSQL("update form_result_detail_lists set form_result_detail_id=? where form_result_detail_id=?", detailIds);
                }
                if (resp.has("detail_lists")) {
                    JSONArray lists = resp.getJSONArray("detail_lists");
                    for (int j = 0; j < lists.length(); j++) {
                        JSONObject list = lists.getJSONObject(j);
                        Object[] listIds = {list.getInt("id"), list.getInt("local_id")};
                        ApiClient.database.execSQL("update form_result_detail_lists set _id=? where _id=?", listIds);
                    }
                }
                // After renumbering, any detail or list entry of this form that is still negative
                // was not acknowledged and is removed: with details -1, -2 and -3 and only -1 and
                // -2 returned, -3 is deleted.
                ApiClient.database.execSQL("delete from form_result_detail_lists where form_result_id=? and _id<0", new Object[]{resp.getInt("id")});
                ApiClient.database.execSQL("delete from form_result_details where form_result_id=? and _id<0", new Object[]{resp.getInt("id")});
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }

            // Broadcast after the transaction, as the invoice and merch steps do.
            Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
            intent.putExtra("action", "updateSingle");
            intent.putExtra("table", "form_results");
            intent.putExtra("old_id", resp.getInt("local_id"));
            intent.putExtra("new_id", resp.getInt("id"));
            sendBroadcast(intent);
        }
    };
    /**
     * Uploads one image file per request for forms that are already on the server, and renumbers
     * the image row to the server id.
     */
    public final SyncStep formResultImages = new SyncStep() {
        @Override
        public int findNextId() {
            // Image rows whose file is gone are deleted so they are not retried forever
            while (true) {
                // Joining form_results with b._id>0 holds images back until their form has been
                // uploaded and renumbered, which is why this step follows formResults.
                IdItem img = DatabaseHelper.queryIntStringPair("select a._id,a.file_name from form_result_images a inner join form_results b on b._id=a.form_result_id where b.user_code=? and a._id<0 and b._id>0 order by a._id desc limit 1", new String[]{currentUser.userCode});
                if (img.id == 0) {
                    return 0;
                }
                // Each pass either returns or deletes one row, so the loop ends when no such row
                // is left.
                if (new File(img.label).exists()) {
                    return img.id;
                }
                ApiClient.database.execSQL("delete from form_result_images where _id=" + img.id);
            }
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject image = new JSONObject().put("action", "putFormResultImage");
            DatabaseHelper.queryToJsonObject(image, "select * from form_result_images where _id=?", new String[]{String.valueOf(id)});
            // The file path goes into ApiClient.uploadFiles before the request is returned for
            // sending.
            ApiClient.uploadFiles = new String[]{image.getString("file_name")};
            image.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.image) + " (" + ApiClient.fileSizeKb(image.getString("file_name")) + ")"}));
            return image;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.execSQL("update form_result_images set _id=? where _id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
        }
    };
    /**
     * Uploads one confirmed merch install with a negative id per request, with its details, and
     * moves the install, its details, images and reviews to the server ids.
     */
    public final SyncStep merchInstalls = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from merch_installs where _id<0 and user_code=? and confirm_date!=0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject install = new JSONObject().put("action", "putMerchInstall");
            Cursor cursor = ApiClient.database.rawQuery("select * from merch_installs where _id=?", new String[]{String.valueOf(id)});
            if (cursor.moveToNext()) {
                install.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                // The helper is called with the keys code, comment, merch_request_code,
                // customer_code and customer_address_code in that order, and the outermost result
                // is stored as storage_code.
                install.put("storage_code", CommonHelpers.putAndGetString(install, "customer_address_code", CommonHelpers.putAndGetString(install, "customer_code", CommonHelpers.putAndGetString(install, "merch_request_code", CommonHelpers.putAndGetString(install, "comment", CommonHelpers.putAndGetString(install, "code", cursor.getString(cursor.getColumnIndex("code")), cursor, "comment"), cursor, "merch_request_code"), cursor, "customer_code"), cursor, "customer_address_code"), cursor, "storage_code"));
                install.put("lat", cursor.getDouble(cursor.getColumnIndex("lat")));
                install.put("lon", cursor.getDouble(cursor.getColumnIndex("lon")));
                install.put("create_date", cursor.getInt(cursor.getColumnIndex("create_date")));
                install.put("confirm_date", cursor.getInt(cursor.getColumnIndex("confirm_date")));
            }
            cursor.close();
            JSONArray detailsArray = new JSONArray();
            cursor = ApiClient.database.rawQuery("select * from merch_install_details where merch_install_id=?", new String[]{String.valueOf(id)});
            while (cursor.moveToNext()) {
                JSONObject detail = new JSONObject();
                detail.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                detail.put("article_code", cursor.getString(cursor.getColumnIndex("article_code")));
                detail.put("quantity", cursor.getDouble(cursor.getColumnIndex("quantity")));
                detailsArray.put(detail);
            }
            cursor.close();
            install.put("details", detailsArray);
            install.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.install) + " " + install.getString("code")}));
            return install;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.beginTransaction();
            try {
                // Images and reviews are relinked to the install first and then per detail, so
                // both of their foreign keys end on server ids.
                ApiClient.database.execSQL("update merch_installs set _id=? where _id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                ApiClient.database.execSQL("update merch_install_details set merch_install_id=? where merch_install_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                ApiClient.database.execSQL("update merch_install_images set merch_install_id=? where merch_install_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                ApiClient.database.execSQL("update merch_install_reviews set merch_install_id=? where merch_install_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                JSONArray detailsArray = resp.getJSONArray("details");
                for (int i = 0; i < detailsArray.length(); i++) {
                    JSONObject detail = detailsArray.getJSONObject(i);
                    ApiClient.database.execSQL("update merch_install_details set _id=? where _id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                    ApiClient.database.execSQL("update merch_install_images set merch_install_detail_id=? where merch_install_detail_id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                    ApiClient.database.execSQL("update merch_install_reviews set merch_install_detail_id=? where merch_install_detail_id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
            Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
            intent.putExtra("action", "updateSingle");
            intent.putExtra("table", "merch_installs");
            intent.putExtra("old_id", resp.getInt("local_id"));
            intent.putExtra("new_id", resp.getInt("id"));
            sendBroadcast(intent);
        }
    };
    /**
     * Uploads one install image per request once its install has a positive id, so merchInstalls
     * must run before it.
     */
    public final SyncStep merchInstallImages = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select a._id from merch_install_images a inner join merch_installs b on b._id=a.merch_install_id where a._id<0 and b.user_code=? and b._id>0 order by a._id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject image = new JSONObject().put("action", "putMerchInstallImage");
            Cursor cursor = ApiClient.database.rawQuery("select * from merch_install_images where _id=?", new String[]{String.valueOf(id)});
            if (cursor.moveToNext()) {
                image.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                image.put("merch_install_id", cursor.getInt(cursor.getColumnIndex("merch_install_id")));
                image.put("merch_install_detail_id", cursor.getInt(cursor.getColumnIndex("merch_install_detail_id")));
                image.put("file_name", cursor.getString(cursor.getColumnIndex("file_name")));
            }
            cursor.close();
            // Puts this image's path into ApiClient.uploadFiles. file_name must be present,
            // otherwise getString throws.
            ApiClient.uploadFiles = new String[]{image.getString("file_name")};
            image.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.image) + " (" + ApiClient.fileSizeKb(image.getString("file_name")) + ")"}));
            return image;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.execSQL("update merch_install_images set _id=? where _id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
        }
    };
    /**
     * Sends up to ten reviews with negative ids whose install is already uploaded, and renumbers
     * those the server acknowledges.
     */
    public final SyncStep merchInstallReviews = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select a._id from merch_install_reviews a inner join merch_installs b on b._id=a.merch_install_id where a._id<0 and b._id>0 and a.user_code=?", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            // The batch filters on merch_install_id>0 directly instead of joining installs as
            // findNextId does.
            Cursor c = ApiClient.database.rawQuery("select a.* from merch_install_reviews a where a._id<0 and a.merch_install_id>0 and a.user_code=? order by a._id desc limit 10", new String[]{currentUser.userCode});
            while (c.moveToNext()) {
                JSONObject rec = new JSONObject();
                int installId = c.getInt(c.getColumnIndex("merch_install_id"));
                rec.put("id", c.getInt(c.getColumnIndex("_id")));
                rec.put("merch_install_id", installId);
                rec.put("merch_install_detail_id", c.getInt(c.getColumnIndex("merch_install_detail_id")));
                rec.put("status", c.getInt(c.getColumnIndex("status")));
                rec.put("create_date", c.getInt(c.getColumnIndex("create_date")));
                rec.put("review", c.getString(c.getColumnIndex("review")));
                records.put(rec);
            }
            c.close();
            return new JSONObject().put("action", "putMerchInstallReviews").put("action_title", SyncActivity.this.getString(R.string.sending_install_reviews_ell)).put("records", records);
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject rec = records.getJSONObject(i);
                    ApiClient.database.execSQL("update merch_install_reviews set _id=? where _id=?", new Object[]{rec.getInt("id"), rec.getInt("local_id")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Uploads one confirmed merch inventory with its details and detail params, then moves the
     * inventory and its details to the server ids.
     */
    public final SyncStep merchInventories = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from merch_inventories where user_code=? and _id<0 and confirm_date!=0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject inventory = new JSONObject().put("action", "putMerchInventory");
            Cursor c = ApiClient.database.rawQuery("select * from merch_inventories where _id=?", new String[]{String.valueOf(id)});
            if (c.moveToNext()) {
                DatabaseHelper.putCursorRow(inventory, c);
            }
            c.close();
            JSONArray detailsArray = new JSONArray();
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from merch_inventory_details where merch_inventory_id=? order by _id desc", new String[]{String.valueOf(id)});
            inventory.put("details", detailsArray);
            detailsArray = new JSONArray();
            // Detail params live in the shared params table under merch_inventory_details, keyed
            // by each detail's local id.
            DatabaseHelper.queryToJsonArray(detailsArray, "select * from params where table_name=? and record_ref in (select _id from merch_inventory_details where merch_inventory_id=?)", new String[]{"merch_inventory_details", String.valueOf(id)});
            inventory.put("detail_params", detailsArray);
            inventory.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.inventory) + " " + inventory.getString("code")}));
            return inventory;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            if ("inv".equals(SyncActivity.this.singleAction) && SyncActivity.this.singleRecordId == resp.getInt("local_id")) {
                SyncActivity.this.singleRecordId = resp.getInt("id");
            }
            Object[] idArgs = new Object[]{Integer.valueOf(resp.getInt("id")), Integer.valueOf(resp.getInt("local_id"))};
            ApiClient.database.beginTransaction();
            try {
                // The params are deleted first, while the subquery can still find the details
                // under the local inventory id; after the updates below it would match nothing.
                ApiClient.database.execSQL("delete from params where table_name=? and record_ref in (select _id from merch_inventory_details where merch_inventory_id=?)", new String[]{"merch_inventory_details", String.valueOf(resp.getInt("local_id"))});
                ApiClient.database.execSQL("update merch_inventories set _id=? where _id=?", idArgs);
                ApiClient.database.execSQL("update merch_inventory_details set merch_inventory_id=? where merch_inventory_id=?", idArgs);
                JSONArray detailsArray = resp.getJSONArray("details");
                for (int i = 0; i < detailsArray.length(); i++) {
                    JSONObject detail = detailsArray.getJSONObject(i);
                    ApiClient.database.execSQL("update merch_inventory_details set _id=? where _id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
            Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
            intent.putExtra("action", "updateSingle");
            intent.putExtra("table", "merch_inventories");
            intent.putExtra("old_id", resp.getInt("local_id"));
            intent.putExtra("new_id", resp.getInt("id"));
            sendBroadcast(intent);
        }
    };
    /**
     * Uploads one confirmed inventory movement with its detail lines and moves both to the server
     * ids.
     */
    public final SyncStep merchInventoryMovements = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from merch_inventory_movements where user_code=? and _id<0 and confirm_date!=0 order by _id desc limit 1", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject movement = new JSONObject().put("action", "putMerchInventoryMovement");
            Cursor c = ApiClient.database.rawQuery("select * from merch_inventory_movements where _id=?", new String[]{String.valueOf(id)});
            if (c.moveToNext()) {
                movement.put("id", c.getInt(c.getColumnIndex("_id")));
                // The helper is called with the keys code, comment, customer_code,
                // customer_address_code, to_customer_code and org_storage_code in that order, and
                // the outermost result is stored as price_list_code.
                movement.put("price_list_code", CommonHelpers.putAndGetString(movement, "org_storage_code", CommonHelpers.putAndGetString(movement, "to_customer_code", CommonHelpers.putAndGetString(movement, "customer_address_code", CommonHelpers.putAndGetString(movement, "customer_code", CommonHelpers.putAndGetString(movement, "comment", CommonHelpers.putAndGetString(movement, "code", c.getString(c.getColumnIndex("code")), c, "comment"), c, "customer_code"), c, "customer_address_code"), c, "to_customer_code"), c, "org_storage_code"), c, "price_list_code"));
                movement.put("lat", c.getDouble(c.getColumnIndex("lat")));
                movement.put("lon", c.getDouble(c.getColumnIndex("lon")));
                movement.put("create_date", c.getInt(c.getColumnIndex("create_date")));
                movement.put("confirm_date", c.getInt(c.getColumnIndex("confirm_date")));
                movement.put("type", c.getInt(c.getColumnIndex("type")));
                movement.put("form_result_id", c.getInt(c.getColumnIndex("form_result_id")));
            }
            c.close();
            JSONArray detailsArray = new JSONArray();
            c = ApiClient.database.rawQuery("select * from merch_inventory_movement_details where merch_inventory_movement_id=?", new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                JSONObject detail = new JSONObject();
                detail.put("id", c.getInt(c.getColumnIndex("_id")));
                detail.put("article_code", c.getString(c.getColumnIndex("article_code")));
                detail.put("quantity", c.getDouble(c.getColumnIndex("quantity")));
                detail.put("price", c.getDouble(c.getColumnIndex("price")));
                detail.put("comment", c.getString(c.getColumnIndex("comment")));
                detailsArray.put(detail);
            }
            c.close();
            movement.put("details", detailsArray);
            movement.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.inventory_movement) + " " + movement.getString("code")}));
            return movement;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.beginTransaction();
            try {
                ApiClient.database.execSQL("update merch_inventory_movements set _id=? where _id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                ApiClient.database.execSQL("update merch_inventory_movement_details set merch_inventory_movement_id=? where merch_inventory_movement_id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
                JSONArray detailsArray = resp.getJSONArray("details");
                for (int i = 0; i < detailsArray.length(); i++) {
                    JSONObject detail = detailsArray.getJSONObject(i);
                    ApiClient.database.execSQL("update merch_inventory_movement_details set _id=? where _id=?", new Object[]{detail.getInt("id"), detail.getInt("local_id")});
                }
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
            Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
            intent.putExtra("action", "updateSingle");
            intent.putExtra("table", "merch_inventory_movements");
            intent.putExtra("old_id", resp.getInt("local_id"));
            intent.putExtra("new_id", resp.getInt("id"));
            sendBroadcast(intent);
        }
    };
    /**
     * Sends up to ten changed agenda entries per request. The response renumbers them, clears
     * changed and keeps the session's agenda id in step.
     */
    public final SyncStep userAgenda = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from user_agenda where user_code=? and changed!=0", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject events = new JSONObject().put("action", "putUserAgenda");
            JSONArray eventsArray = new JSONArray();
            // The batch filters on the userCode from UserSession.getInstance, while findNextId
            // uses currentUser.
            Cursor c = ApiClient.database.rawQuery("select * from user_agenda where user_code=? and changed!=0 limit 10", new String[]{UserSession.getInstance(SyncActivity.this).userCode});
            while (c.moveToNext()) {
                JSONObject event = new JSONObject();
                DatabaseHelper.putCursorRow(event, c);
                eventsArray.put(event);
            }
            c.close();
            events.put("records", eventsArray);
            events.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.user_agenda)}));
            return events;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            // This local shadows the field of the same name for the rest of the method.
            UserSession currentUser = UserSession.getInstance(SyncActivity.this);
            JSONArray records = resp.getJSONArray("records");
            ApiClient.database.beginTransaction();
            try {
                int[] oldIds = new int[records.length()];
                int[] newIds = new int[records.length()];
                for (int i = 0; i < records.length(); i++) {
                    JSONObject rec = records.getJSONObject(i);
                    newIds[i] = rec.getInt("id");
                    oldIds[i] = rec.getInt("local_id");
                    // changed=0 removes the row from findNextId's filter.
                    ApiClient.database.execSQL("update user_agenda set _id=?,changed=0 where _id=?", new Object[]{rec.getInt("id"), rec.getInt("local_id")});
                    // If the session tracks an agenda entry by its old id, it follows the
                    // renumbering.
                    if (currentUser.agendaId == oldIds[i]) {
                        currentUser.agendaId = newIds[i];
                    }
                }
                Intent intent = new Intent("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
                intent.putExtra("action", "updateMulti");
                intent.putExtra("table", "user_agenda");
                intent.putExtra("old_ids", oldIds);
                intent.putExtra("new_ids", newIds);
                SyncActivity.this.sendBroadcast(intent);
                ApiClient.database.setTransactionSuccessful();
            } finally {
                ApiClient.database.endTransaction();
            }
        }
    };
    /**
     * Sends, in one request, every touched sequence linked to the user's sequence_code, and clears
     * touched on each one the server returns.
     */
    public final SyncStep sequences = new SyncStep() {
        @Override
        public int findNextId() {
            // Same XOR mapping as customerLocations: a found code gives 1, none gives 0.
            return 1 ^ (ApiClient.isEmpty(DatabaseHelper.queryString("select a.code from sequences a inner join users b on b.sequence_code=a.code and b.code=? where a.touched=1 limit 1", new String[]{currentUser.userCode})) ? 1 : 0);
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONArray records = new JSONArray();
            Cursor cursor = ApiClient.database.rawQuery("select a.code,a.object,a.prefix,a.value,a.digits from sequences a inner join users b on b.sequence_code=a.code and b.code=? where a.touched=1", new String[]{currentUser.userCode});
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                record.put("code", cursor.getString(0)).put("object", cursor.getString(1));
                record.put("prefix", cursor.getString(2)).put("value", cursor.getInt(3));
                record.put("digits", cursor.getInt(4));
                records.put(record);
            }
            cursor.close();
            return new JSONObject().put("action", "updateSequences").put("records", records).put("action_title", SyncActivity.this.getString(R.string.updating_sequences_ell));
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            JSONArray records = resp.getJSONArray("records");
            // Matched by code and object, the pair the step's queries use to pick one sequence
            // row.
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                ApiClient.database.execSQL("update sequences set touched=0 where code=? and object=?", new Object[]{record.getString("code"), record.getString("object")});
            }
        }
    };
    /**
     * Runs once per pass. It reports the local versions table, traffic totals and a tax row count;
     * the response sets the user's rights and queues the data requests for databaseSync.
     */
    public final SyncStep syncVersions = new SyncStep() {
        @Override
        public int findNextId() {
            // Always pending. applyResponse advances stepIndex itself, otherwise runNextStep would
            // ask this step again after every response.
            return 1;
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject sync = new JSONObject().put("action", "sync");
            JSONArray versions = new JSONArray();
            // Each versions row is sent as its name together with the u and d columns.
            Cursor cursor = ApiClient.database.rawQuery("select _id,name,u,d from versions", null);
            while (cursor.moveToNext()) {
                versions.put(new JSONObject().put("name", cursor.getString(1)).put("u", cursor.getInt(2)).put("d", cursor.getInt(3)));
            }
            cursor.close();
            sync.put("versions", versions);
            Cursor usageCursor = ApiClient.database.rawQuery("select sum(bytes_in),sum(bytes_out),max(_id) from traffic_usage", null);
            // Usage goes only when outgoing bytes are positive. max_id lets the response delete
            // only the rows counted here.
            if (usageCursor.moveToNext() && usageCursor.getInt(1) > 0) {
                JSONObject usage = new JSONObject();
                usage.put("in", usageCursor.getInt(0));
                usage.put("out", usageCursor.getInt(1));
                usage.put("max_id", usageCursor.getInt(2));
                int kbIn = usageCursor.getInt(0) / 1024;
                int kbOut = usageCursor.getInt(1) / 1024;
                sync.put("traffic_usage", usage);
            }
            usageCursor.close();
            // The articles_in_taxes row count goes as a control value.
            int taxes = DatabaseHelper.queryInt("select count(*) from articles_in_taxes", null);
            sync.put("control", new JSONObject().put("taxes", taxes));
            sync.put("action_title", SyncActivity.this.getString(R.string.syncing_ell));
            return sync;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            // Incremented first, so even the early return below moves the pass on to the next
            // step.
            SyncActivity.this.stepIndex++;
            
            if (resp.has("traffic_usage")) { 
                // Deletes only rows up to the reported max_id, so rows added after the request was
                // built remain for the next pass.
                int usageId = resp.getJSONObject("traffic_usage").getInt("max_id"); 
                ApiClient.database.execSQL("delete from traffic_usage where _id<=?", new Object[]{usageId}); 
            }

            if (!resp.isNull("rights")) {
                // Rights are stored in lower case, using the default locale.
                currentUser.rights = resp.getString("rights").toLowerCase(Locale.getDefault());
            }
            if (!resp.isNull("group_code")) {
                currentUser.groupCode = resp.getString("group_code");
            }
            if (!resp.isNull("role_code")) {
                currentUser.roleCode = resp.getString("role_code");
            }
            // With no changes the toast shows and nothing is queued, so databaseSync only runs its
            // post-processing and returns 0.
            if (resp.has("changes") && !resp.getBoolean("changes")) {
                Toast.makeText(getApplicationContext(), R.string.no_changes, Toast.LENGTH_SHORT).show();
                return;
            }
            if (resp.has("requests")) {
                // Tables are defined before requests are queued, because databaseSync works on
                // this list.
                SyncActivity.defineTables(tables);
                JSONArray requests = resp.getJSONArray("requests");
                // One slot for this step plus one per request: four requests give a max of 5
                // starting at 1, and each databaseSync response adds one until it reaches 5.
                progressBar.setMax(requests.length() + 1);
                progressBar.setProgress(1);
                progressBar.setVisibility(View.VISIBLE);
                for (int i = 0; i < requests.length(); i++) {
                    pendingRecords.add(requests.getJSONObject(i));
                }
            }
        }
    };
    /**
     * Drains pendingRecords one request per round through SyncApplier. When the queue is empty, it
     * runs post-processing for the tables marked migrationPending and reports nothing pending. The
     * user code is read when this field is initialised during construction, before onCreate runs.
     */
    public final SyncApplier databaseSync = new SyncApplier(UserSession.getInstance(this).userCode, tables) {
        @Override
        public int findNextId() {
            // Once all server requests are applied, run the post-processing of the replicated tables
            if (SyncActivity.this.pendingRecords.isEmpty()) {
                // All post-processing runs in one transaction, so a failure rolls all of it back.
                ApiClient.database.beginTransaction();
                try {
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        TableDef td = (TableDef) it.next();
                        boolean pending = td.migrationPending;
                        String extra = td.extraSql;
                        String tableName = td.tableName;
                        if (pending) {
                            if (!ApiClient.isEmpty(extra)) {
                                ApiClient.database.execSQL(extra);
                            }
                            // Config tables reload the settings, users reloads the user context,
                            // and customer_addresses rebuilds its lat and lon indexes. Other
                            // marked tables only get their extraSql.
                            if (!"configs".equals(tableName) && !"config_values".equals(tableName) && !"config".equals(tableName) && !"role_permissions".equals(tableName)) {
                                if ("users".equals(tableName)) {
                                    UserSession.getInstance(SyncActivity.this).loadUserContext(SyncActivity.this);
                                } else if ("customer_addresses".equals(tableName)) {
                                    // Each index is the coordinate times 1000, rounded: a lat of
                                    // 2.1894 gives 2189, and a null coordinate gives 0.
                                    ApiClient.database.execSQL("update customer_addresses set lat_index=round(1000 * coalesce(lat, 0)),lon_index=round(1000 * coalesce(lon, 0))");
                                }
                            } else {
                                UserSession.getInstance(SyncActivity.this).settings.loadConfig(SyncActivity.this);
                            }
                        }
                    }
                    ApiClient.database.setTransactionSuccessful();
                } finally {
                    ApiClient.database.endTransaction();
                }
                // Returning 0 lets runNextStep move on, so this block runs once when the queue is
                // found empty.
                return 0;
            }
            return 1;
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            // findNextId has just confirmed the queue is not empty, so poll returns an object
            // here.
            JSONObject req = (JSONObject) SyncActivity.this.pendingRecords.poll();
            req.put("action_title", SyncActivity.this.getString(R.string.syncing_database_ell));
            return req;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            // One progress slot per applied request, matching the max that syncVersions set.
            SyncActivity.this.progressBar.setProgress(SyncActivity.this.progressBar.getProgress() + 1);
            super.applyResponse(resp);
        }
    };
    /**
     * Asks once per pass for the sri state of uploaded invoices whose sequence type is 1 and whose
     * sri row is missing or not at status 3, and applies the answer through databaseSync.
     */
    public final SyncStep sriStatus = new SyncStep() {

        @Override
        public int findNextId() {
            if (SyncActivity.this.sriSent) {
                return 0;
            }
            // Only the existence of a matching invoice matters here: runNextStep needs a nonzero
            // value to build the request.
            return DatabaseHelper.queryInt("select a._id,a.type from invoices a inner join sequences b on b.object=a.sequence_code left join sri c on c.object_id=a._id and c.type=a.type where a._id>0 and b.type=1 and (c._id is null or c.status!=3) limit 1", null);
        }

        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            // Set before the query, so findNextId returns 0 when it is asked again after the
            // response.
            SyncActivity.this.sriSent = true;
            JSONObject request = new JSONObject();
            JSONArray records = new JSONArray();
            // No limit: every matching invoice goes in this one request.
            Cursor cursor = ApiClient.database.rawQuery("select a._id,a.type from invoices a inner join sequences b on b.object=a.sequence_code left join sri c on c.object_id=a._id and c.type=a.type where a._id>0 and b.type=1 and (c._id is null or c.status!=3)", null);
            while (cursor.moveToNext()) {
                JSONObject rec = new JSONObject();
                rec.put("id", cursor.getInt(0));
                rec.put("type", cursor.getInt(1));
                records.put(rec);
            }
            cursor.close();
            request.put("action", "updateSriObjects");
            request.put("action_title", SyncActivity.this.getString(R.string.updating_document_statuses_ell));
            request.put("records", records);
            return request;
        }

        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            // The tables may not be defined yet when syncVersions has not run, and the applier
            // needs them.
            SyncActivity.defineTables(SyncActivity.this.tables);
            SyncActivity.this.databaseSync.applyResponse(resp);
            // databaseSync.applyResponse adds one to the progress bar. Subtracting one undoes
            // that, because this answer is not one of the queued requests.
            SyncActivity.this.progressBar.setProgress(SyncActivity.this.progressBar.getProgress() - 1);
            // Copies each invoice's sri status into invoices.sri_status. Invoices without an sri
            // row get null from the subquery.
            ApiClient.database.execSQL("update invoices set sri_status=(select sri.status from sri where sri.object_id=invoices._id and sri.type=invoices.type) where _id>0");
        }
    };
    /**
     * Uploads one resource file per request, taken from unsent params rows of type resource that
     * belong to a positive record_ref.
     */
    public final SyncStep resources = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from params where record_ref>0 and type=? and sync=0", new String[]{"resource"});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject resource = new JSONObject().put("action", "putResource");
            DatabaseHelper.queryToJsonObject(resource, "select * from params where _id=" + id, null);
            // The value column holds the file path that is attached.
            ApiClient.uploadFiles = new String[]{resource.getString("value")};
            resource.put("action_title", String.format(SyncActivity.this.getString(R.string.sending_document_fmt), new Object[]{SyncActivity.this.getString(R.string.file) + " (" + ApiClient.fileSizeKb(resource.getString("value")) + ")"}));
            return resource;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            String filePath  = DatabaseHelper.queryString("select value from params where _id=" + resp.getInt("local_id"), null);
            if (!ApiClient.isEmpty(filePath)) {
                // The local file is deleted once the server has acknowledged it.
                new File(filePath).delete();
            }
            // sync receives the server id. A nonzero id takes the row out of the sync=0 filter.
            ApiClient.database.execSQL("update params set sync=? where _id=?", new Object[]{resp.getInt("id"), resp.getInt("local_id")});
        }
    };
    /**
     * Sends data_extras1 rows of type 125 that already have a result in txt2, one per request, and
     * deletes each acknowledged row.
     */
    public final SyncStep datafastPayments = new SyncStep() {
        @Override
        public int findNextId() {
            return DatabaseHelper.queryInt("select _id from data_extras1 where user_code=? and type=125 and txt2 is not null", new String[]{currentUser.userCode});
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject info = new JSONObject().put("action", "putDatafastPaymentResponse");
            DatabaseHelper.queryToJsonObject(info, "select * from data_extras1 where _id=?", new String[]{String.valueOf(id)});
            // txt1 and txt2 must hold JSON objects. A parse failure raises JSONException and ends
            // the pass with its message shown.
            info.put("request", new JSONObject(info.getString("txt1")));
            info.put("result", new JSONObject(info.getString("txt2")));
            // p3 and p4 are sent under callback_class and callback_method.
            info.put("callback_class", info.getString("p3"));
            info.put("callback_method", info.getString("p4"));
            info.put("action_title", SyncActivity.this.getString(R.string.syncing_ell));
            return info;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            ApiClient.database.execSQL("delete from data_extras1 where _id=?", new Object[]{resp.getInt("id")});
        }
    };
    /**
     * Sends invoice take actions one at a time, attaching the file when the row names one, and
     * deletes the row and its file on success.
     */
    public final SyncStep invoiceTakes = new SyncStep() {
        @Override
        public int findNextId() {
            // Rows pointing at a missing file are deleted; rows without a file are sent as they are
            IdItem take;
            while (true) {
                take = DatabaseHelper.queryIntStringPair("select _id,file_name from invoice_take_actions where user_code=?", new String[]{currentUser.userCode});
                // A zero id ends the step. A row with no file name is returned at once and sent
                // without an attachment.
                if (take.id == 0 || ApiClient.isEmpty(take.label)) {
                    return take.id;
                }
                if (new File(take.label).exists()) {
                    break;
                }
                // A row whose file is missing is deleted, and the query repeats for the next row.
                ApiClient.database.execSQL("delete from invoice_take_actions where _id=" + take.id);
            }
            return take.id;
        }
        @Override
        public JSONObject buildRequest(int id) throws JSONException {
            JSONObject takeObj = new JSONObject().put("action", "putInvoiceTake");
            DatabaseHelper.queryToJsonObject(takeObj, "select * from invoice_take_actions where _id=" + id, null);
            // uploadFiles is set only when a file name exists.
            if (!ApiClient.isEmpty(takeObj.getString("file_name"))) {
                ApiClient.uploadFiles = new String[]{takeObj.getString("file_name")};
            }
            takeObj.put("action_title", SyncActivity.this.getString(R.string.syncing_ell));
            return takeObj;
        }
        @Override
        public void applyResponse(JSONObject resp) throws JSONException {
            if (!ApiClient.isEmpty(resp.getString("file_name"))) {
                new File(resp.getString("file_name")).delete();
            }
            // The row is deleted by the id echoed in the response.
            ApiClient.database.execSQL("delete from invoice_take_actions where _id=" + resp.getInt("id"));
        }
    };

    /**
     * Describes a table received from the server. Column types: 0 = int, 1 = double, 2 = text.
     */
    public static final class TableDef {
        /**
         * Columns in binding order, each as IdItem(type, name). insertSql lists them in
         * this same order.
         */
        public final ArrayList columns;
        /**
         * SQL run during databaseSync post-processing when migrationPending is set and the text is
         * not empty. The constructor sets it to empty, and the field is final.
         */
        public final String extraSql;
        /**
         * Rebuilt from columns by buildInsertSql whenever the column list changes, so it always
         * has one placeholder per column.
         */
        public String insertSql;
        /**
         * databaseSync's post-processing acts only on tables where this is true; the constructor
         * starts it as false.
         */
        public boolean migrationPending;
        /**
         * Model whose addon fields syncDynamicFields adds. defineTables sets it only for
         * sequences, articles, customers and customer_addresses.
         */
        public String modelName;
        public final boolean replicated;
        public final String tableName;

        /**
         * Pairs cols and colTypes by index. colTypes must be at least as long as cols; extra types
         * are ignored, because the loop runs over cols.
         */
        public TableDef(String tableName, boolean replicated, String[] cols, int[] colTypes) {
            this.migrationPending = false;
            this.columns = new ArrayList();
            this.extraSql = "";
            this.replicated = replicated;
            this.tableName = tableName;
            for (int i = 0; i < cols.length; i++) {
                this.columns.add(new IdItem(colTypes[i], cols[i]));
            }
            buildInsertSql();
        }

        public final void setModelName(String modelName) {
            this.modelName = modelName;
        }

        // Adds the addon fields defined for the model as extra columns
        public final void syncDynamicFields() {
            // Maps each addon field's tag to a column type: int gives 0, double gives 1, anything
            // else gives 2 (text). A field is added only if no column has its name yet. The search
            // sees columns added earlier in this loop, so a name that appears twice is added once.
            ArrayList addonFields = DatabaseHelper.loadAddonFields(this.modelName);
            boolean columnsAdded = false;
            for (int i = 0; i < addonFields.size(); i++) {
                OptionItem af = (OptionItem) addonFields.get(i);
                String colName = af.code;
                int type = 2;
                if ("int".equals(af.tag)) {
                    type = 0;
                } else if ("double".equals(af.tag)) {
                    type = 1;
                }
                int k = 0;
                while (true) {
                    if (k >= this.columns.size()) {
                        k = -1;
                        break;
                    } else if (colName.equals(((IdItem) this.columns.get(k)).label)) {
                        break;
                    } else {
                        k++;
                    }
                }
                if (k == -1) {
                    this.columns.add(new IdItem(type, af.code));
                    columnsAdded = true;
                }
            }
            // The insert statement is rebuilt only when a column was actually added.
            if (columnsAdded) {
                buildInsertSql();
            }
        }

        // Column names that are SQL keywords are stored with a trailing underscore
        public final void buildInsertSql() {
            // With columns id, title and type, the table addons gives: insert or replace into
            // addons (_id,title,type) values (?,?,?). The name id maps to _id, the key column that
            // the rest of this activity's SQL uses.
            StringBuilder sb = new StringBuilder("insert or replace into ");
            StringBuilder ph = new StringBuilder();
            sb.append(this.tableName);
            sb.append(" (");
            int i = 0;
            while (i < this.columns.size()) {
                // Commas go before every column except the first, in both the name list and the
                // placeholder list.
                if (i > 0) {
                    sb.append(",");
                    ph.append(",");
                }
                String colName = ((IdItem) this.columns.get(i)).label;
                if ("id".equals(colName)) {
                    colName = "_id";
                } else if ("values".equals(colName)) {
                    colName = "values_";
                } else if ("text".equals(colName)) {
                    colName = "text_";
                } else if ("index".equals(colName)) {
                    colName = "index_";
                } else if ("column".equals(colName)) {
                    colName = "column_";
                } else if ("order".equals(colName)) {
                    colName = "order_";
                }
                sb.append(colName);
                ph.append("?");
                i++;
            }
            this.insertSql = sb.append(") values (").append(ph).append(")").toString();
        }
    }

    /**
     * Fills the list only once. Any later call sees a non-empty list and returns, so syncVersions,
     * invoices and sriStatus can each call it without adding duplicate entries. Column types
     * follow the TableDef rule: for example, id in addons is 0 and the text columns are 2.
     */
    public static void defineTables(ArrayList tableList) {
        if (tableList.size() > 0) {
            return;
        }
        tableList.add(new TableDef("addons", true, new String[]{"id", "title", "type", "model", "class"}, new int[]{0, 2, 2, 2, 2}));
        tableList.add(new TableDef("addon_fields", true, new String[]{"id", "addon_id", "name", "title", "type", "data", "min", "max", "weight", "hidden"}, new int[]{0, 0, 2, 2, 2, 2, 0, 0, 0, 0}));
        tableList.add(new TableDef("messages", true, new String[]{"external_id", "sender_code", "sender_name", "message", "date", "user_code"}, new int[]{0, 2, 2, 2, 0, 2}));
        tableList.add(new TableDef("configs", false, new String[]{"code", "description", "status"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("config_values", false, new String[]{"code", "config_code", "section", "description", "v_s", "v_i", "v_d"}, new int[]{2, 2, 2, 2, 2, 0, 1}));
        tableList.add(new TableDef("config", false, new String[]{"code", "value_s", "value_d", "value_i"}, new int[]{2, 2, 1, 0}));
        tableList.add(new TableDef("geo_areas", true, new String[]{"code", "parent_code", "description", "type", "status"}, new int[]{2, 2, 2, 2, 0}));
        tableList.add(new TableDef("activities", false, new String[]{"code", "origin", "description"}, new int[]{2, 2, 2}));
        tableList.add(new TableDef("concepts", false, new String[]{"code", "origin", "concept", "description"}, new int[]{2, 2, 2, 2}));
        tableList.add(new TableDef("balance_debit_payment_concepts", false, new String[]{"id", "description", "parent_type", "enabled", "enabled_for_app", "priority", "data"}, new int[]{2, 2, 0, 0, 0, 0, 2, 2}));
        // Tables that get a model name receive addon fields through syncDynamicFields.
        TableDef sequencesTable = new TableDef("sequences", false, new String[]{"code", "object", "printer", "prefix", "suffix", "type", "digits", "value", "max_value", "register_bad_sequence"}, new int[]{2, 2, 2, 2, 2, 0, 0, 0, 0, 0});
        sequencesTable.setModelName("SequenceModel");
        tableList.add(sequencesTable);
        tableList.add(new TableDef("sales_departments", false, new String[]{"code", "description"}, new int[]{2, 2}));
        tableList.add(new TableDef("user_groups", false, new String[]{"code", "description"}, new int[]{2, 2}));
        tableList.add(new TableDef("offices", true, new String[]{"code", "name", "company_name", "commercial_name", "ruc", "email", "phone", "address", "currency_code", "print_top", "print_bottom", "print_credit_bottom", "auth", "extra_data"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}));
        tableList.add(new TableDef("users", true, new String[]{"code", "email", "name", "phone", "branch", "office_code", "supervisor_code", "default_price_list_code", "default_storage_code", "default_route_code", "catalog_filter_code", "tax_replacement_code", "sequence_code", "sequence_prefix", "device_mark", "device_model", "device_number", "sales_department_code", "payment_term_code", "area_code"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}));
        tableList.add(new TableDef("comments", true, new String[]{"code", "list_code", "description", "type"}, new int[]{2, 2, 2, 0}));
        tableList.add(new TableDef("currencies", true, new String[]{"code", "description", "sign", "is_default"}, new int[]{2, 2, 2, 0}));
        tableList.add(new TableDef("banks", true, new String[]{"code", "description", "status", "type", "has_account"}, new int[]{2, 2, 0, 0, 0}));
        tableList.add(new TableDef("categories", true, new String[]{"code", "description", "default_refund_p"}, new int[]{2, 2, 1}));
        tableList.add(new TableDef("subcategories", true, new String[]{"code", "description", "category_code"}, new int[]{2, 2, 2}));
        tableList.add(new TableDef("families", true, new String[]{"code", "description", "default_refund_p"}, new int[]{2, 2, 1}));
        tableList.add(new TableDef("brands", true, new String[]{"code", "description", "default_refund_p"}, new int[]{2, 2, 1}));
        tableList.add(new TableDef("inv_types", true, new String[]{"code", "description", "data"}, new int[]{2, 2, 2}));
        tableList.add(new TableDef("flavors", true, new String[]{"code", "description"}, new int[]{2, 2}));
        tableList.add(new TableDef("category_relations", true, new String[]{"code", "category_code", "family_code", "brand_code", "inv_type_code"}, new int[]{2, 2, 2, 2, 2}));
        tableList.add(new TableDef("basket_types", true, new String[]{"id", "description", "color", "style_", "type", "obligated", "weight"}, new int[]{0, 2, 0, 0, 0, 0, 0}));
        tableList.add(new TableDef("customer_groups", true, new String[]{"code", "description", "status", "color", "priority"}, new int[]{2, 2, 0, 0, 0}));
        tableList.add(new TableDef("business_types", true, new String[]{"code", "description", "color", "status"}, new int[]{2, 2, 0, 0}));
        tableList.add(new TableDef("subchannels", true, new String[]{"code", "description", "business_type_code", "status"}, new int[]{2, 2, 2, 0}));
        tableList.add(new TableDef("clusters", true, new String[]{"code", "description"}, new int[]{2, 2}));
        tableList.add(new TableDef("payment_methods", true, new String[]{"code", "description", "method", "method_id", "days", "max_discount_p", "has_quotas", "status"}, new int[]{2, 2, 2, 0, 0, 1, 0, 0}));
        tableList.add(new TableDef("payment_method_quotas", true, new String[]{"id", "payment_method_code", "quota", "value", "unit"}, new int[]{0, 2, 0, 0, 2}));
        tableList.add(new TableDef("payment_methods_2", true, new String[]{"code", "description", "status"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("taxes", true, new String[]{"code", "description", "official_code", "official_percent_code", "value", "is_percentage", "index", "sequence", "apply"}, new int[]{2, 2, 2, 2, 1, 0, 0, 0, 2}));
        tableList.add(new TableDef("tax_replacements", true, new String[]{"code", "description", "tax_code", "new_tax_code", "tax_code_2", "new_tax_code_2", "status"}, new int[]{2, 2, 2, 2, 2, 2, 0}));
        tableList.add(new TableDef("retentions", true, new String[]{"code", "description", "official_code", "official_percent_code", "tax_code", "tax_codes", "base", "value", "status"}, new int[]{2, 2, 2, 2, 2, 2, 2, 1, 0}));
        tableList.add(new TableDef("price_lists", true, new String[]{"code", "description", "purchases", "status"}, new int[]{2, 2, 0, 0}));
        TableDef articlesTable = new TableDef("articles", true, new String[]{"code", "barcode", "description", "alias", "comment", "html", "parent_code", "category_code", "subcategory_code", "brand_code", "family_code", "inv_type_code", "flavor_code", "unit_code", "layout_code", "pres_code", "default_supplier_code", "customer_filter_codes", "default_image", "pack", "box", "net_weight", "brut_weight", "lot_type", "combo_type", "weight_type", "weight_type_quantity", "priority", "type", "status", "alt_unit_code", "alt_unit_factor", "lot_max_quantity", "cost", "min_profit_p"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 1, 1});
        articlesTable.setModelName("ArticleModel");
        tableList.add(articlesTable);
        tableList.add(new TableDef("article_images", true, new String[]{"id", "article_code", "file_name"}, new int[]{0, 2, 2}));
        tableList.add(new TableDef("article_prices", false, new String[]{"article_code", "unit_code", "price_list_code", "valid_from", "valid_to", "value", "max_discount_p", "value_low_limit_p", "value_high_limit_p", "type"}, new int[]{2, 2, 2, 2, 2, 1, 1, 1, 1, 0}));
        tableList.add(new TableDef("article_units", false, new String[]{"article_code", "unit_code", "barcode", "net_weight", "brut_weight", "volume", "factor", "type", "sale"}, new int[]{2, 2, 2, 1, 1, 1, 1, 0, 0}));
        tableList.add(new TableDef("articles_in_taxes", false, new String[]{"article_code", "tax_code", "factor"}, new int[]{2, 2, 1}));
        tableList.add(new TableDef("articles_in_business_types", false, new String[]{"article_code", "business_type_code", "quantity", "amount", "type"}, new int[]{2, 2, 1, 1, 0}));
        tableList.add(new TableDef("articles_in_customers", false, new String[]{"article_code", "customer_code", "customer_address_code", "quantity_date", "quantity", "sales", "amount", "type", "weight", "sale_probability", "comment"}, new int[]{2, 2, 2, 0, 1, 1, 1, 0, 0, 0, 2}));
        tableList.add(new TableDef("articles_in_combos", false, new String[]{"combo_code", "article_code", "unit_code", "quantity", "discount_p", "line", "weight"}, new int[]{2, 2, 2, 1, 1, 0, 1}));
        tableList.add(new TableDef("articles_in_basket_types", false, new String[]{"type", "article_code", "quantity", "weight"}, new int[]{0, 2, 1, 0}));
        tableList.add(new TableDef("combo_inventory", false, new String[]{"code", "inventory", "inventory_used", "inventory_per_customer", "expire_date"}, new int[]{2, 1, 1, 1, 2}));
        tableList.add(new TableDef("combo_inventory_per_customer", false, new String[]{"code", "customer_code", "inventory", "inventory_used"}, new int[]{2, 2, 1, 1}));
        tableList.add(new TableDef("catalogs", true, new String[]{"code", "description", "html", "filter_code", "price_list_code", "layout_code", "welcome_layout_code", "user_code", "priority"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 0}));
        tableList.add(new TableDef("layouts", true, new String[]{"code", "description", "html", "background"}, new int[]{2, 2, 2, 2}));
        tableList.add(new TableDef("articles_in_catalogs", false, new String[]{"article_code", "catalog_code"}, new int[]{2, 2}));
        tableList.add(new TableDef("storages", true, new String[]{"code", "description", "type", "user_code"}, new int[]{2, 2, 0, 2}));
        tableList.add(new TableDef("inventory", false, new String[]{"article_code", "storage_code", "stock", "reserved", "stock_alt", "reserved_alt"}, new int[]{2, 2, 1, 1, 1, 1}));
        tableList.add(new TableDef("inventory_lots", false, new String[]{"lot", "article_code", "storage_code", "quantity", "quantity_alt", "expire_date", "date", "sale"}, new int[]{2, 2, 2, 1, 1, 2, 0, 0}));
        TableDef customersTable = new TableDef("customers", true, new String[]{"code", "identity_", "special_contributor", "name", "company_name", "commercial_name", "contact", "identity_type", "currency_code", "price_list_code", "price_list_code_2", "business_type_code", "subchannel_code", "payment_method_code", "payment_method_code_2", "office_code", "customer_group_code", "user_code", "fixed_discount_policy_code", "tax_replacement_code", "goal_per_sale", "discount_p", "retention_p", "has_credit", "has_accounting", "status", "comment", "cluster_code"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 2, 2});
        customersTable.setModelName("CustomerModel");
        tableList.add(customersTable);
        TableDef addressesTable = new TableDef("customer_addresses", false, new String[]{"code", "customer_code", "office_code", "barcode", "description", "contact", "street1", "street2", "block", "reference", "zipcode", "phone", "fax", "email", "data", "lat", "lon", "geo_area_code", "location_status", "coord_type"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 0, 0});
        addressesTable.setModelName("CustomerAddressModel");
        tableList.add(addressesTable);
        tableList.add(new TableDef("customer_contacts", true, new String[]{"id", "customer_code", "customer_address_code", "name", "job_title", "profession", "email", "landline", "cellphone", "birth_date"}, new int[]{0, 2, 2, 2, 2, 2, 2, 2, 2, 2}));
        tableList.add(new TableDef("customer_policies", false, new String[]{"code", "sales_department_code", "payment_method_code", "max_expired_days", "expired_days", "max_credit_sales", "credit_sales", "postdated_checks", "max_postdated_checks", "protested_checks", "max_protested_checks", "max_payment_violations", "payment_violations", "credit_limit", "max_expired_invoices", "min_sale", "max_sale", "avg_sale", "postdated_checks_amount", "concepts", "objects", "status"}, new int[]{2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 0, 2}));
        tableList.add(new TableDef("customers_exclude_taxes", false, new String[]{"customer_code", "tax_code"}, new int[]{2, 2}));
        tableList.add(new TableDef("customers_in_retentions", false, new String[]{"customer_code", "retention_code", "status"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("customer_discount_policies", false, new String[]{"code", "description", "gr0_code", "gr1_code", "gr2_code", "gr0_status", "gr1_status", "gr2_status", "combine_with_promo_discount", "combine_with_combo_discount", "status"}, new int[]{2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0}));
        tableList.add(new TableDef("customer_discount_groups", false, new String[]{"code", "description", "order", "quantity"}, new int[]{2, 2, 2, 0}));
        tableList.add(new TableDef("customer_discounts", false, new String[]{"code", "discount_group_code", "office_code", "price_list_code", "payment_method_code", "customer_code", "customer_group_code", "business_type_code", "subchannel_code", "article_code", "family_code", "brand_code", "category_code", "subcategory_code", "inv_type_code", "user_code", "user_group_code", "code2", "quantity_from", "quantity_to", "value", "type", "status"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0}));
        tableList.add(new TableDef("routes", true, new String[]{"code", "description", "type", "status", "user_code"}, new int[]{2, 2, 0, 0, 2}));
        tableList.add(new TableDef("route_details", true, new String[]{"code", "route_code", "customer_code", "customer_address_code", "week", "day", "status", "sequence", "data"}, new int[]{2, 2, 2, 2, 0, 0, 0, 0, 2}));
        tableList.add(new TableDef("route_area_points", true, new String[]{"id", "route_code", "week", "day", "lat", "lon"}, new int[]{0, 2, 0, 0, 1, 1}));
        tableList.add(new TableDef("route_detail_visits", true, new String[]{"id", "date", "user_code", "customer_code", "customer_address_code", "week", "day", "comment_code", "comment"}, new int[]{0, 0, 2, 2, 2, 0, 0, 2, 2}));
        tableList.add(new TableDef("balance_debit", true, new String[]{"id", "code", "quota", "doc", "comment", "type", "create_date", "expire_date", "subtotal", "subtotal_taxable", "subtotal_nontaxable", "taxes", "amount", "balance", "exchange_rate", "currency_code", "customer_code", "user_code", "sales_department_code"}, new int[]{0, 2, 0, 2, 2, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2}));
        tableList.add(new TableDef("invoices", true, new String[]{"id", "type", "status", "concept_code", "concept_origin", "concept", "code", "comment", "customer_code", "customer_address_code", "dest_storage_code", "org_storage_code", "payment_method_code", "payment_method_code_2", "price_list_code", "user_code", "discount_policy_code", "create_date", "dispatch_date", "subtotal", "subtotal_taxable", "subtotal_nontaxable", "taxes", "discount_p", "discount", "other_charges", "total", "tax0_apply", "tax1_apply", "tax2_apply", "tax3_apply", "tax4_apply", "tax0_base", "tax1_base", "tax2_base", "tax3_base", "tax4_base", "tax0_value", "tax1_value", "tax2_value", "tax3_value", "tax4_value", "order_user_code"}, new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2}));
        tableList.add(new TableDef("invoice_details", true, new String[]{"id", "article_code", "quantity", "quantity_alt", "discount_p", "discount", "price", "subtotal", "taxes", "total", "comment", "promo_code", "promo_action_code", "lot", "expire_date", "invoice_id", "tax0_apply", "tax1_apply", "tax2_apply", "tax3_apply", "tax4_apply", "tax0_base", "tax1_base", "tax2_base", "tax3_base", "tax4_base", "tax0_value", "tax1_value", "tax2_value", "tax3_value", "tax4_value", "discount0_p", "discount1_p", "discount2_p", "discount3_p", "factor", "unit_code", "subtotal2", "discount2", "net_weight", "brut_weight", "volume", "features"}, new int[]{0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 0}));
        tableList.add(new TableDef("invoice_detail_params", true, new String[]{"id", "invoice_detail_id", "code", "value", "processed"}, new int[]{0, 0, 2, 2, 0}));
        tableList.add(new TableDef("waybills", true, new String[]{"id", "code", "comment", "dispatch_date", "status", "user_code", "route_code"}, new int[]{0, 2, 2, 0, 0, 2, 2}));
        tableList.add(new TableDef("invoices_in_waybills", true, new String[]{"id", "invoice_id", "waybill_id", "customer_code", "user_code", "status", "comment", "lat", "lon"}, new int[]{0, 0, 0, 2, 2, 0, 2, 1, 1}));
        tableList.add(new TableDef("forms", false, new String[]{"code", "description", "column", "validation", "type", "points", "min_value", "max_value", "reference_model", "filter_code", "sub0_code", "sub1_code", "sub2_code", "sub3_code", "sub4_code", "sub5_code", "sub6_code", "sub7_code"}, new int[]{2, 2, 2, 2, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}));
        tableList.add(new TableDef("form_categories", false, new String[]{"code", "description", "weight"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("form_options", false, new String[]{"code", "form_code", "description", "points", "weight"}, new int[]{2, 2, 2, 1, 0}));
        tableList.add(new TableDef("form_lists", false, new String[]{"code", "description", "comment", "filter_code", "user_filter_code", "comment_form_list_code", "type", "status", "icon", "selected_options_control"}, new int[]{2, 2, 2, 2, 2, 2, 0, 0, 0, 0}));
        tableList.add(new TableDef("forms_in_form_lists", false, new String[]{"form_code", "form_list_code", "form_category_code", "required", "images_importance", "start_date", "end_date", "min_points", "max_points", "customer_filter_code", "comment", "weight"}, new int[]{2, 2, 2, 0, 0, 0, 0, 0, 0, 2, 2, 0}));
        tableList.add(new TableDef("form_list_conditions", true, new String[]{"id", "form_list_code", "parent_form_code", "parent_form_option_code", "visible_form_code"}, new int[]{0, 2, 2, 2, 2}));
        tableList.add(new TableDef("merch_requests", false, new String[]{"code", "description", "filter_code", "user_filter_code", "instructions", "start_date", "end_date", "material_images_importance", "images_importance", "status"}, new int[]{2, 2, 2, 2, 2, 0, 0, 0, 0, 0}));
        tableList.add(new TableDef("merch_request_details", false, new String[]{"merch_request_code", "article_code", "instructions", "quantity"}, new int[]{2, 2, 2, 1}));
        tableList.add(new TableDef("merch_obligated_actions", false, new String[]{"code", "description", "user_filter_code", "customer_filter_code", "start_date", "end_date", "actions", "status"}, new int[]{2, 2, 2, 2, 0, 0, 2, 0}));
        tableList.add(new TableDef("merch_inventory_types", true, new String[]{"id", "description", "article_types", "article_filter_code", "movement", "show", "fill_each", "presentation", "status"}, new int[]{0, 2, 2, 2, 2, 2, 0, 0, 0}));
        tableList.add(new TableDef("merch_installs", true, new String[]{"id", "code", "create_date", "lat", "lon", "comment", "review", "merch_request_code", "customer_code", "customer_address_code", "storage_code", "user_code"}, new int[]{0, 2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2}));
        tableList.add(new TableDef("merch_install_details", true, new String[]{"id", "merch_install_id", "article_code", "quantity"}, new int[]{0, 0, 2, 1}));
        tableList.add(new TableDef("merch_install_reviews", true, new String[]{"id", "create_date", "merch_install_id", "merch_install_detail_id", "status", "review", "user_code"}, new int[]{0, 0, 0, 0, 0, 2, 2}));
        tableList.add(new TableDef("customer_inventory", false, new String[]{"article_code", "customer_code", "customer_address_code", "comment", "stock", "cost", "amount"}, new int[]{2, 2, 2, 2, 1, 1, 1}));
        tableList.add(new TableDef("customer_inventory_lots", false, new String[]{"lot", "article_code", "customer_code", "customer_address_code", "quantity", "quantity_alt", "expire_date", "date"}, new int[]{2, 2, 2, 2, 1, 1, 2, 0}));
        tableList.add(new TableDef("promos", false, new String[]{"code", "description", "start_date", "end_date", "min_sale", "max_sale", "document_type", "payment_method", "type", "priority", "quantity_type", "cyclical", "actions_apply", "status", "customers", "business_types"}, new int[]{2, 2, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 2, 2}));
        tableList.add(new TableDef("promo_conditions", false, new String[]{"code", "promo_code", "unit_code", "condition", "object", "list", "quantity_condition", "quantity1", "quantity2", "amount_condition", "amount1", "amount2"}, new int[]{2, 2, 2, 0, 2, 2, 0, 1, 1, 0, 1, 1}));
        tableList.add(new TableDef("promo_actions", false, new String[]{"code", "promo_code", "unit_code", "action", "categories", "brands", "families", "inv_types", "articles", "discount_type", "discount", "gift", "gift_base", "gift_from", "inventory", "inventory_used", "inventory_amount", "inventory_amount_used", "inventory_per_customer", "inventory_amount_per_customer", "price_filter", "price_value"}, new int[]{2, 2, 2, 0, 2, 2, 2, 2, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1}));
        tableList.add(new TableDef("promo_actions_in_customers", false, new String[]{"promo_code", "promo_action_code", "customer_code", "quantity", "amount", "last_date"}, new int[]{2, 2, 2, 1, 1, 0}));
        tableList.add(new TableDef("promo_conditions_in_customers", false, new String[]{"promo_code", "promo_condition_code", "customer_code", "quantity", "amount"}, new int[]{2, 2, 2, 1, 1}));
        tableList.add(new TableDef("filters", false, new String[]{"code", "description", "type", "status"}, new int[]{2, 2, 0, 0}));
        tableList.add(new TableDef("filter_conditions", false, new String[]{"code", "filter_code", "condition", "object", "list"}, new int[]{2, 2, 0, 2, 2}));
        tableList.add(new TableDef("user_agenda", true, new String[]{"id", "start_date", "end_date", "title", "description", "user_code", "customer_code", "customer_address_code", "data", "type", "status", "form_result_id"}, new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0}));
        tableList.add(new TableDef("units", false, new String[]{"code", "description", "is_float"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("unit_transforms", false, new String[]{"article_code", "from_unit_code", "to_unit_code", "value"}, new int[]{2, 2, 2, 1}));
        tableList.add(new TableDef("role_permissions", true, new String[]{"id", "code", "available", "value"}, new int[]{0, 2, 0, 2}));
        tableList.add(new TableDef("sri", true, new String[]{"id", "date", "type", "object_id", "status", "environment", "object_code", "identity", "sri_key_code", "access_code", "auth_code", "auth_date"}, new int[]{0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2}));
        tableList.add(new TableDef("lua_scripts", false, new String[]{"code", "description", "type", "data"}, new int[]{2, 2, 2, 2}));
        tableList.add(new TableDef("images", true, new String[]{"id", "record_code", "type", "file_name", "priority"}, new int[]{0, 2, 2, 2, 0}));
        tableList.add(new TableDef("vehicles", false, new String[]{"code", "plate_number", "description", "max_volume", "max_weight", "storage_code", "status"}, new int[]{2, 2, 2, 1, 1, 2, 0}));
        tableList.add(new TableDef("areas", false, new String[]{"code", "description", "parent_code", "type", "min_lat", "max_lat", "min_lon", "max_lon"}, new int[]{2, 2, 2, 0, 1, 1, 1, 1}));
        tableList.add(new TableDef("area_points", true, new String[]{"id", "area_code", "index", "lat", "lon"}, new int[]{0, 2, 0, 1, 1}));
        tableList.add(new TableDef("data_extras1", true, new String[]{"id", "user_code", "type", "p1", "p2", "p3", "p4", "p5", "f1", "f2", "f3", "f4", "f5", "i1", "i2", "i3", "i4", "i5", "txt1", "txt2"}, new int[]{0, 2, 0, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2}));
        tableList.add(new TableDef("ales_estimates2", false, new String[]{"user_code", "commerce_code", "commerce_description", "category_code", "category_description", "class_code", "class_description", "brand_code", "brand_description", "year", "month", "boxes", "kg", "amount", "est_boxes", "est_kg", "est_amount"}, new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 1}));
        tableList.add(new TableDef("ales_sales", false, new String[]{"id", "user_code", "date", "customer_code", "order_code", "article_code", "line", "ordered_boxes", "ordered_kg", "dispatched_boxes", "dispatched_kg", "price"}, new int[]{0, 2, 2, 2, 2, 2, 0, 1, 1, 1, 1, 1}));
        tableList.add(new TableDef("ales_promos", false, new String[]{"code", "user_code", "quantity", "duration"}, new int[]{2, 2, 1, 1}));
        tableList.add(new TableDef("ales_promo_history", false, new String[]{"code", "customer_code", "user_code", "article_code", "quantity", "last"}, new int[]{2, 2, 2, 2, 1, 0}));
        tableList.add(new TableDef("ales_promo_ranges", false, new String[]{"code", "description", "mode", "status"}, new int[]{2, 2, 2, 0}));
        tableList.add(new TableDef("ales_promo_range_details", false, new String[]{"code", "range_code", "article_code", "start_date", "end_date", "box", "range_from", "range_to", "discount_p", "status"}, new int[]{2, 2, 2, 0, 0, 1, 1, 1, 1, 0}));
        tableList.add(new TableDef("accounts", false, new String[]{"code", "description", "type", "status"}, new int[]{2, 2, 0, 0}));
        tableList.add(new TableDef("crm_reward_documents", true, new String[]{"id", "code", "create_date", "use_date", "crm_reward_campaign_code", "object_code", "promo_code", "points", "type", "status"}, new int[]{0, 2, 0, 0, 2, 2, 2, 1, 0, 0}));
        tableList.add(new TableDef("passwords", false, new String[]{"code", "description", "password_md5"}, new int[]{2, 2, 2}));
        tableList.add(new TableDef("sri_keys", false, new String[]{"code", "description", "environment"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("tax_regimes", false, new String[]{"code", "description"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("customer_types", false, new String[]{"code", "description"}, new int[]{2, 2, 0}));
        tableList.add(new TableDef("customer_types_in_tax_regimes", false, new String[]{"customer_type_code", "tax_regime_code"}, new int[]{2, 2, 0}));
    }

    // Returns the name of the balance_debit column matching the given field, or null if there is none
    private static String balanceDebitColumn(String field) {
        Cursor c = ApiClient.database.rawQuery("pragma table_info(balance_debit)", null);
        try {
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                String name = c.getString(nameIndex);
                // The comparison ignores case: a field named Comment returns the stored name
                // comment.
                if (name != null && name.equalsIgnoreCase(field)) {
                    return name;
                }
            }
        } finally {
            // The cursor is closed on the early return inside the loop as well as on the normal
            // exit.
            c.close();
        }
        return null;
    }

    /**
     * Fetches the next queued URL with a FileDownloadTask on a new thread. The task's callback
     * starts the following one, so downloads run one after another. An empty queue shows the
     * synced toast and finishes.
     */
    public final void uploadNextImage() {
        String url = (String) this.pendingImages.poll();
        if (url == null) {
            Toast.makeText(getApplicationContext(), R.string.synced, Toast.LENGTH_SHORT).show();
            finishSync();
            return;
        }
        new Thread(new FileDownloadTask(this, url, new ApiClient.BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                // A failed download stops the chain and finishes the sync, and so does a closing
                // activity.
                if (!success) {
                    SyncActivity.this.finishSync();
                } else if (!SyncActivity.this.isFinishing()) {
                    // One progress step per finished image, up to the max set by
                    // queueImageDownloads.
                    SyncActivity.this.progressBar.setProgress(SyncActivity.this.progressBar.getProgress() + 1);
                    SyncActivity.this.uploadNextImage();
                } else {
                    SyncActivity.this.finishSync();
                }
            }
        })).start();
    }

    /**
     * Drives the whole pass. It finds the first step from stepIndex on that has a pending id,
     * builds its request and sends it; the callback applies the response and calls this method
     * again. When no request is left, it updates the unread counter, queues images if enabled and
     * finishes.
     */
    public final void runNextStep() {
        try {
            JSONObject request;
            // Find the next step that has something to send
            while (true) {
                if (this.stepIndex >= this.steps.size()) {
                    request = null;
                    break;
                }
                SyncStep syncStep = (SyncStep) this.steps.get(this.stepIndex);
                this.currentStep = syncStep;
                int id = syncStep.findNextId();
                // A nonzero id means work remains. stepIndex stays where it is, so the same step
                // is asked again after this response.
                if (id != 0) {
                    request = this.currentStep.buildRequest(id);
                    break;
                }
                this.stepIndex++;
            }
            // Reached when every step is done, or when a buildRequest returned null.
            if (request == null) {
                String userCode = this.currentUser.userCode;
                ApiClient.database.beginTransaction();
                try {
                    // Stores this user's count of unread messages through
                    // SoundPlayer.updateCounter, inside a transaction.
                    SoundPlayer.updateCounter(1000, DatabaseHelper.queryInt("select count(*) from messages where read_date is null and user_code=?", new String[]{userCode}), userCode, true);
                    ApiClient.database.setTransactionSuccessful();
                } finally {
                    ApiClient.database.endTransaction();
                }
                // Image downloads happen unless the Settings preference general.download_images is
                // false, and only if queueImageDownloads found missing files.
                if (getSharedPreferences("Settings", 0).getBoolean("general.download_images", true) && queueImageDownloads()) {
                    uploadNextImage();
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.synced, Toast.LENGTH_SHORT).show();
                finishSync();
                return;
            }
            // The title is shown if the request has one, otherwise the action name.
            this.syncView.setText(request.getString(request.has("action_title") ? "action_title" : "action"));
            this.running = true;
            this.currentRequest = request;
            // The callback handles exactly one response. Because the next step starts only from
            // here, the requests never overlap.
            ApiClient.sendRequest(request, 0, this, new ApiClient.ResponseCallback() {
                @Override
                public void onResult(JSONObject response) throws JSONException {
                    SyncActivity.this.running = false;
                    // A server error stops the pass here. The error views replace the progress
                    // views, and neither applyResponse nor finishSync runs, so the screen stays
                    // open until the user leaves.
                    if (response.has("error")) {
                        SyncActivity.this.waitProgressBar.setVisibility(View.INVISIBLE);
                        SyncActivity.this.progressBar.setVisibility(View.INVISIBLE);
                        SyncActivity.this.syncView.setVisibility(View.INVISIBLE);
                        SyncActivity.this.errorView.setVisibility(View.VISIBLE);
                        SyncActivity.this.errorDescView.setVisibility(View.VISIBLE);
                        SyncActivity.this.errorDescView.setText(response.getString("error"));
                        SyncActivity.this.notifyBtn.setVisibility(View.VISIBLE);
                        Button supportButton = SyncActivity.this.supportBtn;
                        // 8 and 0 are View.GONE and View.VISIBLE. The support button shows unless
                        // the app.support setting is false.
                        int supportVisibility = 8;
                        if (SyncActivity.this.currentUser.settings.getBoolean("app.support", true)) {
                            supportVisibility = 0;
                        }
                        supportButton.setVisibility(supportVisibility);
                        SyncActivity.this.databaseAuditBtn.setVisibility(View.VISIBLE);
                        // On a network error the report, support and audit buttons are shown but
                        // disabled.
                        if (response.has("network_error") && response.getBoolean("network_error")) {
                            SyncActivity.this.networkErrorDescView.setVisibility(View.VISIBLE);
                            SyncActivity.this.notifyBtn.setEnabled(false);
                            SyncActivity.this.supportBtn.setEnabled(false);
                            SyncActivity.this.databaseAuditBtn.setEnabled(false);
                        }
                        // A failed data sync forgets the stored versions of the involved tables so they are fetched again
                        if (SyncActivity.this.currentRequest != null && "syncData".equals(SyncActivity.this.currentRequest.getString("action")) && SyncActivity.this.currentUser.settings.getBoolean("SYNC_DATA.VERSIONS.CLEAR_ON_ERROR", true)) {
                            try {
                                ArrayList<String> tables = new ArrayList<>();
                                // Collects each table name of the failed syncData request, plus
                                // the names in its versions arrays without duplicates, and deletes
                                // those versions rows. Any error here is ignored, so the error
                                // screen still shows.
                                JSONArray tablesJson = SyncActivity.this.currentRequest.getJSONArray("tables");
                                for (int i = 0; i < tablesJson.length(); i++) {
                                    JSONObject table = tablesJson.getJSONObject(i);
                                    tables.add(table.getString("name"));
                                    if (table.has("versions")) {
                                        JSONArray jsonVersions = table.getJSONArray("versions");
                                        for (int j = 0; j < jsonVersions.length(); j++) {
                                            String v = jsonVersions.getJSONObject(j).getString("name");
                                            if (tables.indexOf(v) == -1) {
                                                tables.add(v);
                                            }
                                        }
                                    }
                                }
                                ApiClient.database.beginTransaction();
                                try {
                                    for (int i = 0; i < tables.size(); i++) {
                                        ApiClient.database.execSQL("delete from versions where name=?", new String[]{(String) tables.get(i)});
                                    }
                                    ApiClient.database.setTransactionSuccessful();
                                } finally {
                                    ApiClient.database.endTransaction();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    }
                    // Each info message is prefixed with the current time and counted, and the
                    // count later keeps the screen open in finishSync.
                    if (response.has("info_messages")) {
                        JSONArray messages = response.getJSONArray("info_messages");
                        for (int i = 0; i < messages.length(); i++) {
                            TextView messageView = new TextView(SyncActivity.this);
                            messageView.setText(ApiClient.fromHtml("<font color=\"blue\">" + ApiClient.timeFormat.format(new Date()) + "</font>: " + messages.getString(i)));
                            SyncActivity.this.messagesLayout.addView(messageView);
                            SyncActivity.this.infoMessageCount = SyncActivity.this.infoMessageCount + 1;
                        }
                    }
                    // The response is applied before the next step is looked up, so findNextId
                    // already sees the renumbered rows.
                    SyncActivity.this.currentStep.applyResponse(response);
                    // Stops the chain when the activity is closing.
                    if (SyncActivity.this.isFinishing()) {
                        return;
                    }
                    SyncActivity.this.runNextStep();
                }
            });
        } catch (JSONException e) {
            // A JSONException while finding or building a request ends the run with its message
            // shown, as a server error does. Nothing is sent and finishSync is not called.
            if (this.currentStep != null) {
                this.currentStep.toString();
            }
            this.waitProgressBar.setVisibility(View.INVISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.syncView.setVisibility(View.INVISIBLE);
            this.errorView.setVisibility(View.VISIBLE);
            this.errorDescView.setVisibility(View.VISIBLE);
            this.errorDescView.setText(e.getMessage());
        }
    }

    /**
     * Queues every image missing from the ImageLoader cache: two URLs for each file in
     * article_images and images, and a URL for each non-empty layout background. Returns false if
     * nothing is missing; otherwise it resets the progress bar to count the downloads.
     */
    public final boolean queueImageDownloads() {
        ImageLoader il = ImageLoader.getInstance(this);
        Cursor articleImageCursor = ApiClient.database.rawQuery("select file_name from article_images", null);
        while (articleImageCursor.moveToNext()) {
            // Each file gives two URLs, one built with true and one with false, and each is queued
            // only if its cache file does not exist.
            String articleThumbUrl = ApiClient.buildFileUrl(articleImageCursor.getString(0), "articles", true);
            if (!il.getCacheFile(articleThumbUrl).exists()) {
                this.pendingImages.add(articleThumbUrl);
            }
            String articleImageUrl = ApiClient.buildFileUrl(articleImageCursor.getString(0), "articles", false);
            if (!il.getCacheFile(articleImageUrl).exists()) {
                this.pendingImages.add(articleImageUrl);
            }
        }
        articleImageCursor.close();
        Cursor imageCursor = ApiClient.database.rawQuery("select file_name,type from images", null);
        while (imageCursor.moveToNext()) {
            String thumbUrl = ApiClient.buildFileUrl(imageCursor.getString(0), imageCursor.getString(1), true);
            if (!il.getCacheFile(thumbUrl).exists()) {
                this.pendingImages.add(thumbUrl);
            }
            String imageUrl = ApiClient.buildFileUrl(imageCursor.getString(0), imageCursor.getString(1), false);
            if (!il.getCacheFile(imageUrl).exists()) {
                this.pendingImages.add(imageUrl);
            }
        }
        imageCursor.close();
        Cursor layoutCursor = ApiClient.database.rawQuery("select background from layouts", null);
        while (layoutCursor.moveToNext()) {
            if (!ApiClient.isEmpty(layoutCursor.getString(0))) {
                String backgroundUrl = ApiClient.buildFileUrl(layoutCursor.getString(0), "layouts", false);
                if (!il.getCacheFile(backgroundUrl).exists()) {
                    this.pendingImages.add(backgroundUrl);
                }
            }
        }
        layoutCursor.close();
        if (this.pendingImages.size() == 0) {
            return false;
        }

        this.pendingImages.size();
        // Progress runs from 0 to the number of queued URLs, one step per finished download.
        this.progressBar.setMax(this.pendingImages.size());
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.syncView)).setText(R.string.downloading_images_ell);
        return true;
    }

    /**
     * Ends the pass. It hides the progress views; unless info messages must stay visible, it
     * checks for a pending payment request, sets RESULT_OK with the single-record action and id,
     * and closes.
     */
    public final void finishSync() {
        this.waitProgressBar.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.syncView.setVisibility(View.INVISIBLE);
        // Keep the screen open so the user can read the server messages
        if (this.infoMessageCount > 0) {
            this.dataChanged = true;
            return;
        }
        // A data_extras1 row of type 125 with no txt2 yet is an incoming request, and txt1 holds
        // its JSON.
        if (UserSession.getInstance(this).settings.getBoolean("datamovil.installed", false)) {
            IdItem payment = DatabaseHelper.queryIntStringPair("select _id,txt1 from data_extras1 where user_code=? and type=125 and txt2 is null", new String[]{UserSession.getInstance(this).userCode});
            if (payment.id != 0) {
                try {
                    JSONObject request = new JSONObject(payment.label);
                    String action = request.getString("action");
                    String message = null;
                    // Only the actions payment and paymentCancel produce a message. Any other
                    // action leaves it null and nothing is shown.
                    if ("payment".equals(action)) {
                        message = getString(R.string.datafast_payment_request_received_fmt, new Object[]{request.getJSONObject("payment").getString("payment"), request.getString("from_user_code")});
                    } else if ("paymentCancel".equals(action)) {
                        message = getString(R.string.datafast_payment_cancel_request_received_fmt, new Object[]{request.getJSONObject("extra").getString("total"), request.getString("from_user_code")});
                    }
                    if (!ApiClient.isEmpty(message)) {
                        // A toast if DatafastPaymentRequestActivity is active, otherwise a
                        // notification whose intent opens that activity with the row id.
                        if (DatafastPaymentRequestActivity.active) {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Notification notification = UiUtils.buildNotification(this, PendingIntent.getActivity(this, 0, new Intent(this, DatafastPaymentRequestActivity.class).putExtra("id", payment.id), UiUtils.withImmutableFlag(134217728)), R.drawable.ic_launcher_2021, getString(R.string.datafast_payment_request), message, UiUtils.getOrCreateNotificationChannel(this, "Payments", getString(R.string.payments)), R.raw.system_event);
                            ((NotificationManager) getSystemService("notification")).notify(1, notification);
                        }
                    }
                } catch (JSONException jex) {
                }
            }
        }
        // single_record_id may by now hold the server id that a step's applyResponse set.
        setResult(Activity.RESULT_OK, new Intent().putExtra("single_action", this.singleAction).putExtra("single_record_id", this.singleRecordId));
        finish();
    }

    /**
     * Binds the views, reads the single-record extras, builds steps in a fixed order and starts
     * the pass. The order matters: newCustomers rewrites customer codes in invoices and forms
     * before those are sent, and the image steps come after their parent steps because they wait
     * for positive parent ids.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);
        this.currentUser = UserSession.getInstance(this);
        this.messagesLayout = (LinearLayout) findViewById(R.id.messagesLayout);
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.notifyBtn = (Button) findViewById(R.id.notifyBtn);
        this.notifyBtn.setVisibility(View.GONE);
        this.notifyBtn.setOnClickListener(new SyncErrorReportListener(this));
        this.supportBtn = (Button) findViewById(R.id.supportBtn);
        this.supportBtn.setVisibility(View.GONE);
        this.supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncActivity activity = SyncActivity.this;
                try {
                    JSONObject request = activity.currentRequest;
                    String data = request == null ? "" : request.toString();
                    StringBuilder sb = new StringBuilder();
                    if (activity.currentRequest != null) {
                        sb.append(activity.getString(R.string.support_error_when_send_action));
                        sb.append(" '");
                        sb.append(activity.currentRequest.has("action_title") ? activity.currentRequest.getString("action_title") : activity.currentRequest.getString("action"));
                        sb.append("'");
                        if (activity.currentRequest.has("code")) {
                            sb.append(" (" + activity.currentRequest.getString("code") + ")");
                        }
                    }
                    activity.startActivity(new Intent(activity, SupportCaseActivity.class).putExtra("text", sb.toString()).putExtra("data", data));
                } catch (JSONException ignored) {
                }
            }
        });
        this.databaseAuditBtn = (Button) findViewById(R.id.databaseAuditBtn);
        this.databaseAuditBtn.setVisibility(View.GONE);
        this.databaseAuditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncActivity.this.startActivity(new Intent(SyncActivity.this, AppPreferenceActivity.class).putExtra("support", true));
            }
        });
        this.waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        this.syncView = (TextView) findViewById(R.id.syncView);
        this.errorView = (TextView) findViewById(R.id.errorView);
        this.errorDescView = (TextView) findViewById(R.id.errorDescView);
        this.networkErrorDescView = (TextView) findViewById(R.id.networkErrorDescView);
        this.errorView.setVisibility(View.GONE);
        this.errorDescView.setVisibility(View.GONE);
        this.networkErrorDescView.setVisibility(View.GONE);
        this.singleAction = getIntent().getStringExtra("single_action");
        this.singleRecordId = getIntent().getIntExtra("single_record_id", 0);

        // readMessages, postLocations, userHistory, resources and sequences are added for every
        // user; the other steps depend on rights or settings.
        this.steps.add(this.readMessages);
        if (this.currentUser.hasRight("CreateCustomer")) {
            this.steps.add(this.newCustomers);
        }
        if (this.currentUser.hasRight("CreateCustomerAddress")) {
            this.steps.add(this.newCustomerAddresses);
        }
        // Users with CreateCustomer get formResults here and may get it again below. The second
        // turn finds nothing if the first one drained it.
        if (this.currentUser.hasRight("CreateCustomer")) {
            this.steps.add(this.formResults);
            this.steps.add(this.newRoute);
        }
        if (this.currentUser.hasRight("CreateInvoice") && this.currentUser.hasRight("UpdateCustomer")) {
            this.steps.add(this.updatedCustomers);
        }
        if (this.currentUser.hasRight("UpdateCustomerLocation")) {
            this.steps.add(this.customerLocations);
        }
        if (this.currentUser.hasRight("ReorderRoute")) {
            this.steps.add(this.reorderRoute);
        }
        this.steps.add(this.postLocations);
        this.steps.add(this.userHistory);
        // Bad sequences are reported before the invoices they concern are sent.
        if (this.currentUser.hasRight("CreateInvoice") || this.currentUser.hasRight("CreateOrder") || this.currentUser.hasRight("CreateQuote") || this.currentUser.hasRight("CreateTransfer") || this.currentUser.hasRight("CreateRefund") || this.currentUser.hasRight("CreateRefundOrder")) {
            this.steps.add(this.badSequences);
            this.steps.add(this.invoices);
        }
        if (this.currentUser.hasRight("CreatePayment") || this.currentUser.hasRight("CreateInvoice")) {
            this.steps.add(this.balanceDebits);
        }
        if (this.currentUser.hasRight("RegisterDeposit")) {
            this.steps.add(this.deposits);
        }
        // userAgenda comes after formResults, whose response relinks user_agenda.form_result_id.
        if (this.currentUser.hasRight("TakeQuiz") || this.currentUser.hasRight("Merchandising") || this.currentUser.hasRight("Censoring") || this.currentUser.hasRight("Agenda") || this.currentUser.hasRight("CreateCustomer")) {
            this.steps.add(this.formResults);
            this.steps.add(this.formResultImages);
            if (this.currentUser.hasRight("Agenda")) {
                this.steps.add(this.userAgenda);
            }
        }
        if (this.currentUser.hasRight("Dispatcher")) {
            this.steps.add(this.waybillStatuses);
        }
        if (this.currentUser.hasRight("Merchandising")) {
            this.steps.add(this.merchInstalls);
            this.steps.add(this.merchInstallImages);
            this.steps.add(this.merchInstallReviews);
            this.steps.add(this.merchInventories);
            this.steps.add(this.merchInventoryMovements);
        }
        this.steps.add(this.resources);
        this.steps.add(this.sequences);
        if (this.currentUser.hasFeature(16384)) {
            this.steps.add(this.sriStatus);
        }
        if (this.currentUser.settings.getBoolean("datamovil.installed", false)) {
            this.steps.add(this.datafastPayments);
        }
        // A single-record sync only downloads data when it is an inventory with a movement type
        boolean invokeAfterDownload = this.singleRecordId == 0;
        // A full sync (id 0) always downloads. A single record downloads only for the action inv,
        // and only when its inventory type has a movement that is neither empty nor none.
        if (invokeAfterDownload || !"inv".equals(this.singleAction)) {
        } else {
            String movement = DatabaseHelper.queryString("select b.movement from merch_inventories a inner join merch_inventory_types b on b._id=a.type where a._id=" + this.singleRecordId, null);
            if (!ApiClient.isEmpty(movement) && !movement.equals("none")) {
                invokeAfterDownload = true;
            }
        }
        if (invokeAfterDownload) {
            // These three come after every upload step.
            this.steps.add(this.invoiceTakes);
            this.steps.add(this.syncVersions);
            this.steps.add(this.databaseSync);
        }
        String baseUrl = ApiClient.baseUrl;
        // Starts the chain; every later step starts from a response callback.
        runNextStep();
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (this.running) {
            return;
        }
        // Without dataChanged, the default result stands.
        if (this.dataChanged) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("single_action", this.singleAction).putExtra("single_record_id", this.singleRecordId));
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // The step list is dropped here. The callback's isFinishing check keeps a late response
        // from starting another step.
        this.currentRequest = null;
        this.steps.clear();
        this.steps = null;
        super.onDestroy();
    }

    /**
     * One kind of record sent to the server: findNextId returns 0 when nothing is pending,
     * buildRequest builds the request and applyResponse stores the server's answer.
     */
    public abstract static class SyncStep {
        /**
         * Returns a nonzero id when something is pending and 0 when the step is done. runNextStep
         * passes the id to buildRequest right after.
         */
        public abstract int findNextId();

        /**
         * Builds the request for that id. A null return ends the whole pass, and a JSONException
         * shows the error screen.
         */
        public abstract JSONObject buildRequest(int id) throws JSONException;

        /**
         * Stores the server's answer to the request built last. It runs before runNextStep looks
         * for the next id.
         */
        public abstract void applyResponse(JSONObject response) throws JSONException;
    }
}
