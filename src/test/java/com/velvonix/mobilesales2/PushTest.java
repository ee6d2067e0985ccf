/*
 * Robolectric tests of push handling. A token is registered with the fake server and replaced when
 * a new one arrives. Pushed messages are stored and notified. A pushed card payment request is
 * answered after the payment app returns. Pushed sync data is written to the local tables. Each
 * test logs in through the base class, sends a push with push(type, json), and then waits with
 * waitFor on rows stored on the server or on count(...) queries of the local database.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.quarenia.api.SmrApiClient;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push token registration, received push messages (and the alarms that login sets), a pushed card payment request. */
public class PushTest extends TaTestBase {

	/**
	 * Returns the value of the first menu adapter entry whose id matches, or null when no entry
	 * has that id.
	 */
	private static String badge(MainActivity main, int entryId) {
		for (int i = 0; i < main.menuAdapter.getCount(); i++)
			if (main.menuAdapter.getItem(i).id == entryId)
				return main.menuAdapter.getItem(i).value;
		return null;
	}

	/**
	 * Scans the rows stored in push_tokens and returns the token of the first row for user V01, or
	 * null before any token is registered.
	 */
	private String serverToken() {
		for (JsonObject t : server.stored("push_tokens"))
			if ("V01".equals(t.get("user_code").getAsString()))
				return t.get("token").getAsString();
		return null;
	}

	@Test
	public void pushTokenIsRegisteredAndRenewed() {
		MainActivity main = login("V01", "1234");
		// The expected token comes from FirebaseInstanceId. Registration counts as done once
		// serverToken returns the same string.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertTrue("token never registered", waitFor(() -> token.equals(serverToken()), 15000));
		SharedPreferences prefs = main.getSharedPreferences("Settings", 0);
		// Registration also sets the rememberMe.gcm flag in the Settings preferences. The renewed
		// token must later replace the value in rememberMe.gcm.value.
		assertTrue(waitFor(() -> prefs.getBoolean("rememberMe.gcm", false), 5000));
		// A NEW_TOKEN intent carries the renewed token in its 'token' extra. The server row for
		// V01 must change to it.
		deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "renewed-token"));
		assertTrue("new token never registered", waitFor(() -> "renewed-token".equals(serverToken()), 15000));
		assertEquals("renewed-token", prefs.getString("rememberMe.gcm.value", ""));
	}

	@Test
	public void pushedMessageIsStoredNotifiedAndOpensMessages() throws Exception {
		// Login is driven by hand here so that the home screen's controller is kept for pausing
		// and resuming it later.
		LoginActivity login = openLogin("V01", "1234");
		click(login.loginButton);
		ActivityController<MainActivity> home = nextController(login, MainActivity.class);
		MainActivity main = home.get();
		// login set the history purge and the tracking alarms
		Set<String> alarmed = new HashSet<>();
		// Each scheduled alarm's pending intent is reduced to the class name of its target
		// component. The names go into a set, so the order and any repeats don't matter.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) login.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			alarmed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(alarmed.toString(), alarmed.contains(EraseHistoryService.class.getName()));
		assertTrue(alarmed.toString(), alarmed.contains(TrackingService.class.getName()));

		// The payload's id becomes external_id, and the date is in Unix seconds. The payload is
		// serialized once so that the exact same string can be pushed twice.
		String message = new org.json.JSONObject().put("id", 77).put("sender_code", "S01").put("sender_name", "Lucia Mendoza")
				.put("message", "Pase por la bodega").put("date", (int) (System.currentTimeMillis() / 1000)).toString();
		push("message", message);
		assertTrue("message never stored", waitFor(() -> count("select count(*) from messages where external_id=77") == 1, 15000));
		int id = count("select _id from messages where external_id=77");
		// The notification is looked up with id 1. Its content intent must open MessagesActivity
		// with the stored row's local _id, not the external id 77.
		Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull("no notification", notification);
		assertEquals("Lucia Mendoza", shadowOf(notification).getContentTitle().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getIntExtra("id", 0));
		// back on the home screen the messages row counts it until it is read
		home.pause().resume();
		assertEquals("+1", badge(main, 6));
		home.pause();
		// Opening the messages screen with the notification's intent shows the text and sets a
		// positive read_date. After resuming, the badge value is a single space.
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
		assertEquals("Pase por la bodega", ((TextView) messages.messageLayout.findViewById(R.id.messageView)).getText().toString());
		assertTrue(count("select read_date from messages where _id=?", String.valueOf(id)) > 0);
		home.resume();
		assertEquals(" ", badge(main, 6));
		// the same message pushed again is not stored twice
		push("message", message);
		// settle gives the second push 1500 ms to be handled, because there is no change to wait
		// for before checking that the count is still 1.
		settle(1500);
		assertEquals(1, count("select count(*) from messages where external_id=77"));
	}

	/** From another user: a pushed card payment request is paid on the DataMovil terminal and its result reaches the server. */
	@Test
	public void pushedCardPaymentRequestIsPaidAndAnswered() throws Exception {
		// A config row on the server turns on the payment terminal, so it is part of what the
		// login sync brings down.
		serverAdd("config", "{code:'datamovil.installed',value_i:1}");
		MainActivity main = loginSynced("V01", "1234");
		// The request id 91 becomes the _id of a data_extras1 row of type 125. The key K-91 is
		// sent back as p1. The payment is split into taxable, nontaxable and taxes.
		org.json.JSONObject request = new org.json.JSONObject().put("id", 91).put("action", "payment").put("date", (int) (System.currentTimeMillis() / 1000))
				.put("key", "K-91").put("from_user_code", "S01").put("callback", new org.json.JSONArray().put("Invoices").put("paid"))
				.put("payment", new org.json.JSONObject("{payment: 57.5, details: [{code: '001-101-000000100'}], taxable: '50.00', nontaxable: '2.00', taxes: '7.50'}"))
				.put("extra", new org.json.JSONObject("{total: 59.5, invoice_code: '001-101-000000100'}"));
		push("datafastPayment", request.toString());
		// The request must be stored with txt2 still null. After the answer reaches the server,
		// the row with _id 91 is gone.
		assertTrue("request never stored", waitFor(() -> count("select count(*) from data_extras1 where _id=91 and type=125 and txt2 is null") == 1, 15000));
		Intent open = shadowOf(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent).getSavedIntent();
		DatafastPaymentRequestActivity screen = Robolectric.buildActivity(DatafastPaymentRequestActivity.class, open).setup().get();
		assertEquals(91, screen.requestId);
		// The payment app is installed, and then option 101 starts its TRANSACTION_PAYMENT intent.
		// The sale extra is encrypted with SmrApiClient and decrypted here to check the amounts.
		installDataMovil(screen);
		option(screen, 101);
		Intent sent = nextStarted(screen);
		assertEquals(MPOS + "action.TRANSACTION_PAYMENT", sent.getAction());
		org.json.JSONObject sale = new org.json.JSONObject(SmrApiClient.decryptData(sent.getStringExtra(MPOS + "EXTRA_REQUEST_SALE")));
		// Amounts are sent as text with two decimals: payment 57.5 becomes '57.50', and nontaxable
		// '2.00' is sent as amountNotPayVAT.
		assertEquals("57.50", sale.getString("amount"));
		assertEquals("2.00", sale.getString("amountNotPayVAT"));

		String reply = "{status: 1, type: 2, authorization: 'A991', lot: '000013', reference: '120', bin: '455788', cardNumber: '4557********0012'}";
		// The reply is encrypted the same way and returned with RESULT_OK. The screen then starts
		// a SyncActivity whose single_action is datafastPayment.
		shadowOf(screen).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra(MPOS + "EXTRA_RESULT_DATA", SmrApiClient.encryptData(reply)));
		SyncActivity sync = next(screen, SyncActivity.class);
		assertEquals("datafastPayment", sync.getIntent().getStringExtra("single_action"));
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		// The server response maps the reply: authorization A991 becomes auth, reply type 2
		// becomes transaction_type '01', and the request key comes back as p1.
		JsonObject answered = server.stored("datafast_payment_responses").get(0);
		assertEquals("A991", answered.getAsJsonObject("result").get("auth").getAsString());
		assertEquals("01", answered.getAsJsonObject("result").get("transaction_type").getAsString());
		assertEquals("K-91", answered.get("p1").getAsString());
		assertEquals(0, count("select count(*) from data_extras1 where _id=91"));
	}

	@Test
	public void pushedSyncDataUpdatesTheLocalTables() throws Exception {
		loginAndSync("V01", "1234");
		int articles = count("select count(*) from articles");
		// The first stored article gets a new description and is pushed back as syncData. The
		// matching code must take that description while the article count stays the same, so the
		// row is updated and no new row is added.
		JsonObject water = server.stored("articles").get(0);
		water.addProperty("description", "Agua Cristal 600 ml");
		push("syncData", "{\"articles\":[" + water + "]}");
		assertTrue("sync data never applied", waitFor(() -> count("select count(*) from articles where code=? and description=?",
				water.get("code").getAsString(), "Agua Cristal 600 ml") == 1, 15000));
		assertEquals(articles, count("select count(*) from articles"));
	}
}
