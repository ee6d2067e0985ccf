/*
 * Robolectric tests of the forgotten-password link on the login screen. The list of ways has one
 * item when no package named com.whatsapp is installed and two when it is. The email way stores a
 * password_recoveries row on the fake server. The chat way starts a VIEW intent with a whatsapp
 * URI.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user who forgot the password asks for it by email or opens a WhatsApp chat with the company's support. */
public class RecoverTest extends AppTestBase {

	/**
	 * Returns the latest dialog as an AlertDialog. Callers compare it with an earlier dialog to
	 * tell when a new one has appeared.
	 */
	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void forgottenCredentialsGoByEmail() {
		LoginActivity login = openLogin("", "");
		// none of the ways fits: the user is sent to the supervisor
		click(login.accessRememberView);
		click(latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(login.getString(R.string.contact_with_your_administrator_of_supervisor), shadowOf(latestAlert()).getMessage().toString());
		// A second click on the link opens the list of ways. Without the chat app, that list holds
		// only the email request.
		click(login.accessRememberView);
		AlertDialog choice = latestAlert();
		assertEquals(1, choice.getListView().getAdapter().getCount());
		shadowOf(choice).clickOnItem(0);
		// settle gives the item click 200 ms. The next dialog must be a different dialog that is
		// showing, and it asks for the user code.
		settle(200);
		AlertDialog ask = latestAlert();
		assertTrue(ask != choice && ask.isShowing());
		((EditText) ask.findViewById(R.id.valueEdit)).setText("V01");
		click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming with V01 stores exactly one recovery for that user code. After that, another
		// new dialog must show.
		assertTrue("no recovery stored", waitFor(() -> server.stored("password_recoveries").size() == 1, 15000));
		assertEquals("V01", server.stored("password_recoveries").get(0).get("user_code").getAsString());
		assertTrue(waitFor(() -> latestAlert() != ask && latestAlert().isShowing(), 5000));
	}

	@Test
	public void forgottenCredentialsOpenAWhatsAppChat() {
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		LoginActivity login = openLogin("", "");
		// Installing a package named com.whatsapp in the shadow package manager adds the chat way.
		// Item 0 then opens the chat.
		shadowOf(login.getPackageManager()).installPackage(whatsApp);
		click(login.accessRememberView);
		AlertDialog choice = latestAlert();
		assertEquals(2, choice.getListView().getAdapter().getCount());
		shadowOf(choice).clickOnItem(0);
		Intent[] chat = new Intent[1];
		// The one-element array carries the started intent out of the lambda, because a lambda can
		// only capture effectively final locals.
		assertTrue("no chat opened", waitFor(() -> (chat[0] = shadowOf(login).getNextStartedActivity()) != null, 15000));
		assertEquals(Intent.ACTION_VIEW, chat[0].getAction());
		// The chat URI uses the whatsapp scheme and carries the support phone and a prefilled text
		// as query parameters.
		assertEquals("whatsapp", chat[0].getData().getScheme());
		assertEquals("593990000000", chat[0].getData().getQueryParameter("phone"));
		assertNotNull(chat[0].getData().getQueryParameter("text"));
	}
}
