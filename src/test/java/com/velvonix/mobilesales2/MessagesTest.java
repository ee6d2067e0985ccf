/*
 * Tests the messages screen and the support ticket flow against the fake server (`server`) and the
 * local database (`count`). The first test opens a synced message, then runs the sync and checks
 * that the server receives a read date and that no message row is left with sync=0. The second
 * test follows a ticket from end to end. An empty text is refused, and the first text reaches the
 * server. A pushed answer with the ticket's id becomes a message and a notification whose intent
 * opens a respondable message, and the reply goes to the same ticket. A later push marked closed
 * hides the respond button.
 */
package com.velvonix.mobilesales2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.gson.JsonObject;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read messages / reply to support, open a support ticket. */
public class MessagesTest extends TaTestBase {

	@Test
	public void readMessageIsReportedToTheServer() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 6);
		MessagesActivity messages = next(main, MessagesActivity.class);
		assertEquals("Recuerde visitar hoy al Minimarket Don Pepe",
				((TextView) messages.messageLayout.findViewById(R.id.messageView)).getText().toString());
		// Respond stays hidden for this message, while the support answer in the next test, which
		// carries a ticket_id, shows it.
		assertEquals(View.INVISIBLE, messages.respondButton.getVisibility());
		drainStarted(main);
		openMenuEntry(main, 7);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		JsonObject stored = server.stored("messages").get(0);
		// The read date must be a positive number, so a zero or missing field fails as not
		// reported.
		assertTrue("read never reported: " + stored, stored.has("read_date") && stored.get("read_date").getAsInt() > 0);
		assertEquals(0, count("select count(*) from messages where sync=0"));
	}

	@Test
	public void supportTicketIsOpenedAndAnswered() throws Exception {
		MainActivity main = login("V01", "1234");
		drainStarted(main);
		option(main, 101);
		SupportCaseActivity ticket = next(main, SupportCaseActivity.class);
		// an empty ticket is refused on the device
		click(ticket.sendButton);
		// With no text, the ticket screen stays open and only this alert appears.
		assertEquals(main.getString(R.string.support_ticket_text_empty), shadowOf(latestAlert()).getMessage().toString());
		ticket.textEdit.setText("No puedo imprimir la factura");
		click(ticket.sendButton);
		assertTrue("ticket never stored", waitFor(() -> server.stored("support_tickets").size() == 1, 15000));
		assertTrue(waitFor(ticket::isFinishing, 5000));
		// The id the server gave the ticket is reused below, in the push payloads and in the
		// reply's checks.
		int ticketId = server.stored("support_tickets").get(0).get("ticket_id").getAsInt();
		assertEquals("No puedo imprimir la factura", server.stored("support_tickets").get(0).get("text").getAsString());

		// support answers through a push; its notification opens the message, which is answered
		int now = (int) (System.currentTimeMillis() / 1000);
		push("systemEvent", new JSONObject().put("message", "Revise el papel de la impresora").put("date", now)
				.put("ticket_id", ticketId).put("sender_name", "Soporte").toString());
		// The local answer is found by its ticket_id, so the push's ticket_id must be stored on
		// the message row.
		assertTrue("answer never stored", waitFor(() -> count("select count(*) from messages where ticket_id=?", String.valueOf(ticketId)) == 1, 15000));
		// Notification id 1 is read here and again after the closing push, so each support push is
		// expected under that same id.
		Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(main.getString(R.string.support), shadowOf(notification).getContentTitle().toString());
		// The PendingIntent's saved intent rebuilds the screen that tapping the notification would
		// open.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, messages.respondButton.getVisibility());
		drainStarted(main);
		click(messages.respondButton);
		SupportCaseActivity reply = next(messages, SupportCaseActivity.class);
		assertEquals(ticketId, reply.ticketId);
		reply.textEdit.setText("Ya funciona, gracias");
		click(reply.sendButton);
		assertTrue("reply never stored", waitFor(() -> server.stored("support_tickets").size() == 2, 15000));
		List<JsonObject> tickets = server.stored("support_tickets");
		// The reply is a second server row with the first ticket's id, not a new ticket.
		assertEquals(ticketId, tickets.get(1).get("ticket_id").getAsInt());
		assertEquals("Ya funciona, gracias", tickets.get(1).get("text").getAsString());

		// a closed ticket can't be answered any more
		push("systemEvent", new JSONObject().put("message", "Caso cerrado").put("date", now + 1).put("ticket_id", ticketId)
				.put("ticket_closed", true).toString());
		// The closing push is dated now + 1, after the answer; the wait ends once one row has
		// ticket_closed=1.
		assertTrue(waitFor(() -> count("select count(*) from messages where ticket_closed=1") == 1, 15000));
		MessagesActivity closed = Robolectric.buildActivity(MessagesActivity.class,
				shadowOf(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent).getSavedIntent())
				.setup().get();
		assertEquals(View.INVISIBLE, closed.respondButton.getVisibility());
	}
}
