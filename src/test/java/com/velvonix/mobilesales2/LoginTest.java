/*
 * Logs in through the base class's helpers and checks the session state left behind. On success
 * that is the user session, its rights, the API base URL and the session cookie; on a wrong
 * password it is a red status, no session and no next screen.
 */
package com.velvonix.mobilesales2;

import android.graphics.Color;

import org.junit.Test;

import app.db.ApiClient;
import app.invoice.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The company is chosen, the user logs in and the home screen opens with the user's session. */
public class LoginTest extends AppTestBase {

	@Test
	public void loginReachesHomeWithTheUsersSession() {
		MainActivity main = login("V01", "1234");
		assertEquals("V01", UserSession.instance.userCode);
		assertTrue(UserSession.instance.hasRight("CreateInvoice"));
		assertEquals(server.getBaseUrl(), ApiClient.baseUrl);
		assertNotNull(ApiClient.sessionCookie);
		assertFalse(main.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndStays() {
		LoginActivity login = openLogin("V01", "wrong");
		click(login.loginButton);
		// The server's answer arrives asynchronously, so the test polls the status text until it
		// has text.
		assertTrue(waitFor(() -> login.statusView.getText().length() > 0, 15000));
		assertEquals(Color.RED, login.statusView.getCurrentTextColor());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(UserSession.instance);
	}
}
