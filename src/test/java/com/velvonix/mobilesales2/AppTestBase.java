package com.velvonix.mobilesales2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.db.ApiClient;
import app.invoice.UserSession;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher does, against the stand-in server started on 127.0.0.1 for each test.
 * Seeded users (stubs/server/seed.json): V01/1234 is a seller with every right, company "demo" in Ecuador.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("app.server.url", server.getBaseUrl());
		// The app's static state outlives one test in Robolectric's sandbox: start each one as a fresh install.
		ApiClient.database = null;
		ApiClient.openCount = 0;
		ApiClient.baseUrl = "https://v2.salesapp.example";
		ApiClient.fallbackRequest = null;
		ApiClient.sessionCookie = null;
		ApiClient.offlineMode = false;
		ApiClient.uploadFiles = null;
		UserSession.instance = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main thread's clock along with real time until the condition holds; false when it never did. */
	protected static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	protected static void settle(long millis) {
		waitFor(() -> false, millis);
	}

	/** Waits for the activity that `from` starts next, checks its class and runs it. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		assertTrue("no activity started from " + from.getClass().getSimpleName(),
				waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 15000));
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	protected static void click(View view) {
		assertTrue(view.isEnabled());
		view.performClick();
		settle(200);
	}

	/** A fresh install, as the launcher opens it: the country, the company, then the user. */
	protected LoginActivity openLogin(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue("countries never came", waitFor(() -> login.countriesAdapter.getCount() > 0, 15000));
		assertEquals(3, login.viewFlipper.getDisplayedChild());
		login.countriesView.performItemClick(null, 0, 0);
		login.contextNameEdit.setText("demo");
		click(login.contextNameButton);
		assertTrue("company never described", waitFor(() -> login.viewFlipper.getDisplayedChild() == 1, 15000));
		login.emailOrCodeEdit.setText(user);
		login.passwordEdit.setText(password);
		return login;
	}

	/** Logs in through the login screen and returns the home screen it opens. */
	protected MainActivity login(String user, String password) {
		LoginActivity login = openLogin(user, password);
		click(login.loginButton);
		MainActivity main = next(login, MainActivity.class);
		assertNotNull(UserSession.instance);
		return main;
	}

	/** Logs in and runs the first full sync that the home screen starts; returns the home screen. */
	protected MainActivity loginAndSync(String user, String password) {
		MainActivity main = login(user, password);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		return main;
	}

	protected static int count(String sql, String... args) {
		android.database.Cursor c = ApiClient.database.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
