/*
 * Receives push messages, reads their "event" and "data" entries and posts each pair as an
 * EventTask to a main-thread Handler. The task parses data as JSON and branches on the event name.
 * System events and chat messages become rows in the messages table plus a notification that opens
 * MessagesActivity. syncData is applied to the local tables through SyncApplier. Payment requests
 * are stored in data_extras1 and announced by toast or notification, and any other dotted name is
 * rebroadcast inside the app. Each branch opens the shared ApiClient database first and closes it
 * on its normal path, and new tokens are saved to the "Settings" preferences and broadcast.
 */
package com.velvonix.mobilesales2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.SyncApplier;
import app.invoice.UserSession;

import app.util.SoundPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Bound to the main looper, so every event is handled on the UI thread, one task at a time in
     * arrival order.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static final int NO_FLAGS = 0;

    /** Read by MainActivity before it asks for a token, which loads this class first. */
    public static int state;

    /**
     * Carries one push event; in onMessageReceived the context is the service itself, used for the
     * session, strings, intents and notifications.
     */
    public final class EventTask implements Runnable {

        public final Context context;
        public final String event;
        public final String data;

        public EventTask(Context context, String event, String data) {
            this.context = context;
            this.event = event;
            this.data = data;
        }

        @Override
        public void run() {
            try {
                // Missing or malformed data throws here, and the outer catch ends the task with no
                // effect.
                JSONObject json = new JSONObject(data);
                UserSession session = UserSession.getInstance(context);
                // Every stored row is stamped with the logged-in user's code.
                String currentUser = session.userCode;
                MyFirebaseMessagingService service = MyFirebaseMessagingService.this;
                if ("systemEvent".equals(event)) {//system event
                    ApiClient.openDatabase(service.getApplicationContext());
                    try {
                        ContentValues values = new ContentValues();
                        // System events store external_id 0 and an empty sender code, and the
                        // sender name falls back to the system_event string when none is sent.
                        values.put("external_id", 0);
                        values.put("sender_code", "");
                        values.put("sender_name", json.has("sender_name") ? json.getString("sender_name") : service.getString(R.string.system_event));
                        values.put("message", json.getString("message"));
                        values.put("date", json.getInt("date"));
                        values.put("user_code", currentUser);
                        // A ticket_id, when sent, switches the icon and title below to the support
                        // ones; absent means 0 and keeps the system-event look.
                        int external_id = json.has("ticket_id") ? json.getInt("ticket_id") : 0;
                        values.put("ticket_id", external_id);
                        values.put("ticket_closed", json.has("ticket_closed") && json.getBoolean("ticket_closed") ? 1 : 0);
                        // The new row id is put into the notification's intent as the "id" extra.
                        int id = (int) ApiClient.database.insert("messages", null, values);
                        values.clear();
                        SoundPlayer.updateCounter(1000, 1, currentUser, false);
                        ApiClient.closeDatabase();
                        // flat_message, when present, is only the notification text; the stored
                        // row keeps message.
                        String message = json.has("flat_message") ? json.getString("flat_message") : json.getString("message");
                        // Request code 0 with FLAG_UPDATE_CURRENT makes a newer notification's
                        // intent replace the extras of an older one, and notify id 1 replaces the
                        // older notification itself.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MessagesActivity.class).putExtra("id", id), UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                        Notification notification = UiUtils.buildNotification(context, contentIntent, external_id == 0 ? R.drawable.baseline_message_white_48 : R.drawable.baseline_support_agent_white_48, service.getString(external_id == 0 ? R.string.system_event : R.string.support), message, UiUtils.getOrCreateNotificationChannel(context, "Messages", service.getString(R.string.messages)), R.raw.system_event);
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
                    } catch (Exception ex) {
                    }
                    return;
                }
                if ("message".equals(event)) {//message event
                    ApiClient.openDatabase(service.getApplicationContext());
                    // The server message id is stored as external_id and used to recognise
                    // repeats.
                    int external_id = json.getInt("id");
                    try {
                        // A nonzero result is taken as an already stored message, so a redelivered
                        // push is dropped after closing the database.
                        int duplicate = DatabaseHelper.queryInt("select _id from messages where external_id=?", new String[]{String.valueOf(external_id)});
                        if (duplicate != 0) {
                            ApiClient.closeDatabase();
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put("external_id", external_id);
                        values.put("sender_code", json.getString("sender_code"));
                        values.put("sender_name", json.getString("sender_name"));
                        values.put("message", json.getString("message"));
                        values.put("date", json.getInt("date"));
                        values.put("user_code", currentUser);
                        int id = (int) ApiClient.database.insert("messages", null, values);
                        values.clear();
                        SoundPlayer.updateCounter(1000, 1, currentUser, false);
                        ApiClient.closeDatabase();
                        String message = json.has("flat_message") ? json.getString("flat_message") : json.getString("message");
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MessagesActivity.class).putExtra("id", id), UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                        // Unlike system events, the notification title is the sender's name and
                        // the sound is the message sound.
                        Notification notification = UiUtils.buildNotification(context, contentIntent, R.drawable.baseline_message_white_48, json.getString("sender_name"), message, UiUtils.getOrCreateNotificationChannel(context, "Messages", service.getString(R.string.messages)), R.raw.message);
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
                    } catch (Exception ex) {
                    }
                    return;
                }
                // Table definitions come from SyncActivity.defineTables, and the whole payload is
                // applied as a sync response for the current user.
                if ("syncData".equals(event)) {//sync data event
                    ApiClient.openDatabase(service.getApplicationContext());
                    ArrayList<SyncActivity.TableDef> tables = new ArrayList<SyncActivity.TableDef>();
                    SyncActivity.defineTables(tables);
                    SyncApplier applier = new SyncApplier(currentUser, tables);
                    applier.applyResponse(json);
                    ApiClient.closeDatabase();
                    return;
                }
                // When the settings flag is false this branch is skipped, and since the name has
                // no dot the event is then ignored.
                if ("datafastPayment".equals(event) && session.settings.getBoolean("datamovil.installed", false)) {//custom Datafast payment event
                    ApiClient.openDatabase(service.getApplicationContext());
                    // The request id doubles as the data_extras1 primary key, so a request already
                    // stored is skipped.
                    int duplicate = DatabaseHelper.queryInt("select _id from data_extras1 where _id=?", new String[]{json.getString("id")});
                    if (duplicate == 0) {
                        String action = json.getString("action");
                        // callback must hold at least two strings, stored in p3 and p4; fewer
                        // throws and ends the task.
                        JSONArray callback = json.getJSONArray("callback");
                        ContentValues values = new ContentValues();
                        values.put("_id", json.getInt("id"));
                        values.put("type", 125);
                        values.put("user_code", currentUser);
                        values.put("i1", json.getInt("date"));
                        values.put("p1", json.getString("key"));
                        values.put("p2", json.getString("from_user_code"));
                        values.put("p3", callback.getString(0));
                        values.put("p4", callback.getString(1));
                        // The full payload is kept in txt1, so later readers of the row have every
                        // field.
                        values.put("txt1", json.toString());
                        values.putNull("txt2");
                        int id = (int) ApiClient.database.insert("data_extras1", null, values);
                        String message = null;
                        // Only "payment" and "paymentCancel" build a message; any other action
                        // stores the row and leaves message null.
                        if ("payment".equals(action)) {
                            JSONObject payment = json.getJSONObject("payment");
                            message = service.getString(R.string.datafast_payment_request_received_fmt, payment.getString("payment"), json.getString("from_user_code"));
                        } else if ("paymentCancel".equals(action)) {
                            JSONObject extra = json.getJSONObject("extra");
                            message = service.getString(R.string.datafast_payment_cancel_request_received_fmt, extra.getString("total"), json.getString("from_user_code"));
                        }
                        if (!ApiClient.isEmpty(message)) {
                            // When the request screen is already open a toast is shown; otherwise
                            // a notification opens that screen with the row id.
                            if (DatafastPaymentRequestActivity.active) {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            } else {
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, DatafastPaymentRequestActivity.class).putExtra("id", id), UiUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                                Notification notification = UiUtils.buildNotification(context, contentIntent, R.drawable.baseline_message_white_48, service.getString(R.string.datafast_payment_request), message, UiUtils.getOrCreateNotificationChannel(context, "Payments", service.getString(R.string.payments)), 0);
                                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
                            }
                        }
                        // The sound plays for each newly stored request, whether or not a message
                        // was built.
                        SoundPlayer.play(context, R.raw.system_event, 5000);
                    }
                    ApiClient.closeDatabase();
                    return;
                }
                // Any remaining event name that contains a dot is passed on as an in-app broadcast
                // with the name as "action" and the re-serialized JSON as "data". A missing event
                // name throws here and is caught.
                if (event.indexOf('.') != -1) {
                    service.getApplicationContext().sendBroadcast(new Intent("com.velvonix.mobilesales2.CUSTOM_MESSAGE_EVENT").setPackage(service.getPackageName()).putExtra("action", event).putExtra("data", json.toString()));
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            // Either entry may be absent; nulls are passed on and EventTask's catch absorbs the
            // failures they cause.
            String event = message.getData().get("event");
            String data = message.getData().get("data");
            handler.post(new EventTask(this, event, data));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // commit() writes synchronously, so the token is stored before the broadcast announces it.
        getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("rememberMe.gcm.value", token).commit();
        // setPackage keeps the broadcast inside this app; the token travels as "data" with action
        // "token".
        getApplicationContext().sendBroadcast(new Intent("com.velvonix.mobilesales2.REGISTRATION_ID_EVENT").setPackage(getPackageName()).putExtra("action", "token").putExtra("data", token));
    }
}
