/*
 * Exercises the settings screen reached from the home menu after login and sync. Each test taps
 * preference rows through clickPref, answers the dialogs they open, and checks the stored
 * preferences, the local database or the fake server's store. The audit test points Environment's
 * data directory at a temporary folder whose data/<package> entry is a symbolic link to the app's
 * real data folder, so paths built from it reach the test's files. Outside apps (camera, app
 * store, AnyDesk) are played through started intents, returned results and package manager
 * entries.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's settings (printer, sounds, scanner, photo, password); the support tools (erase and audit of the local database, remote desktop). */
@Config(shadows = ManagedDialogsShadow.class, instrumentedPackages = ThTestBase.OWN_SANDBOX)
public class SettingsTest extends ThTestBase {

	/** Taps a preference row of the settings list. */
	private static void clickPref(AppPreferenceActivity settings, String key) {
		// The root adapter flattens the whole screen, so the position at which this Preference
		// object appears is the list position performItemClick needs; a key not on the screen
		// finds no row and ends in the AssertionError.
		Preference pref = settings.findPreference(key);
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == pref) {
				settings.getListView().performItemClick(null, i, rows.getItemId(i));
				// Lets the click's work run before the caller looks for the dialog it opens.
				settle(200);
				return;
			}
		}
		throw new AssertionError("no preference row " + key);
	}

	private AppPreferenceActivity openSettings() {
		MainActivity main = loginAndSync("V01", "1234");
		// Home menu item 103 must start the settings screen, which next asserts.
		menu(main, 103);
		return next(main, AppPreferenceActivity.class);
	}

	@Test
	public void printerSoundsScannerPhotoAndPasswordAreConfigured() {
		AppPreferenceActivity settings = openSettings();
		SharedPreferences prefs = settings.getSharedPreferences("Settings", 0);
		clickPref(settings, "printer.name");
		clickDialogItem(1); // the virtual printer
		clickPref(settings, "printer.type");
		clickDialogItem(1);
		clickPref(settings, "printer.port");
		clickDialogItem(3);
		// The rows store under their own keys: the printer name row writes printer.address, and
		// the port is kept as an int.
		assertEquals("void", prefs.getString("printer.address", null));
		assertEquals("TICKET58", prefs.getString("printer.type", null));
		assertEquals(3, prefs.getInt("printer.port", 0));
		assertEquals("Ticket 58 mm", settings.findPreference("printer.type").getSummary().toString());
		clickPref(settings, "general.sounds");
		// The default of true makes a missing value fail, so this proves one tap stored false.
		assertFalse(prefs.getBoolean("sounds", true));
		clickPref(settings, "internalBarcode");
		clickDialogItem(2);
		assertEquals("datawedge", prefs.getString("internalBarcode", null));
		// the profile photo, from the camera app
		clickPref(settings, "general.photo");
		Intent camera = shadowOf(settings).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app's answer is played back by hand, with a small bitmap in the data extra.
		shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)));
		// The upload runs in the background, so this waits for both the stored file and the
		// confirmation dialog.
		assertTrue("photo never uploaded", waitFor(() -> server.store.file("users/V01.jpg") != null
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Your photo was updated.".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000));
		clickPref(settings, "general.password");
		((EditText) latestAlert().findViewById(R.id.oldPasswordEdit)).setText("1234");
		((EditText) latestAlert().findViewById(R.id.newPasswordEdit)).setText("5678");
		((EditText) latestAlert().findViewById(R.id.repeatNewPasswordEdit)).setText("5678");
		clickDialogButton(YES);
		// The new password is checked on the server's staff row, not only on the device.
		assertTrue("password never changed", waitFor(() -> "5678".equals(server.store.find("staff", "code", "V01").get("password").getAsString()), 10000));
	}

	@Test
	public void supportErasesTheLocalDatabaseWithTheSupportPassword() {
		AppPreferenceActivity settings = openSettings();
		assertTrue(count("select count(*) from customers") > 0);
		clickPref(settings, "database.erase");
		((EditText) latestAlert().findViewById(R.id.valueEdit)).setText("wrong");
		clickDialogButton(YES);
		// Gives a wrongly started erase time to act, so the count below proves the wrong password
		// left the rows in place.
		settle(1000);
		assertTrue(count("select count(*) from customers") > 0);
		clickPref(settings, "database.erase");
		((EditText) latestAlert().findViewById(R.id.valueEdit)).setText("soporte");
		clickDialogButton(YES);
		assertTrue("database never erased", waitFor(() -> count("select count(*) from customers") == 0, 10000));
		// A successful erase is reported to the server as exactly one row.
		assertEquals(1, server.stored("database_erasures").size());
	}

	/** The device's data folder: /data/data/<package> is the app's data folder, as on a device. */
	@Implements(Environment.class)
	public static class DeviceDataDirectory extends ShadowEnvironment {
		static File root;

		@Implementation
		protected static File getDataDirectory() {
			// Returns whatever the test stored in root.
			return root;
		}
	}

	@Test
	@Config(shadows = {ManagedDialogsShadow.class, DeviceDataDirectory.class}, instrumentedPackages = ThTestBase.OWN_SANDBOX)
	public void supportAuditUploadsTheDatabaseAndRestoresTheReviewedCopy() throws Exception {
		AppPreferenceActivity settings = openSettings();
		DeviceDataDirectory.root = Files.createTempDirectory("device").toFile();
		new File(DeviceDataDirectory.root, "data").mkdir();
		// With this link, the data directory plus data/<package> resolves to the app's own data
		// folder.
		Files.createSymbolicLink(new File(DeviceDataDirectory.root, "data/" + settings.getPackageName()).toPath(), settings.getDataDir().toPath());
		int customers = count("select count(*) from customers");
		clickPref(settings, "database.audit");
		// The screen sets message when it shows its upload offer.
		assertTrue("no upload offer", waitFor(() -> settings.message != null, 10000));
		clickDialogButton(YES);
		assertTrue("database never uploaded", waitFor(() -> server.store.file("audit/V01.db") != null, 10000));
		// Emptying the table after the upload lets the restore prove that it brought the rows
		// back.
		app.db.ApiClient.database.execSQL("delete from customers");
		assertEquals(0, count("select count(*) from customers"));
		// Cleared so the next wait sees the download offer, not the earlier upload one.
		settings.message = null;
		clickPref(settings, "database.audit");
		assertTrue("no download offer", waitFor(() -> settings.message != null, 10000));
		clickDialogButton(YES);
		// The database can be null while the restored copy is reopened, hence the null check
		// before counting.
		assertTrue("database never restored", waitFor(() -> app.db.ApiClient.database != null && count("select count(*) from customers") == customers, 10000));
	}

	@Test
	public void supportOffersAnyDeskAndLaunchesItOnceInstalled() throws Exception {
		AppPreferenceActivity settings = openSettings();
		clickPref(settings, "support.downloadAnydesk");
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("com.anydesk.anydeskandroid"));
		// The run row stays disabled while AnyDesk is not installed.
		assertFalse(settings.findPreference("support.runAnydesk").isEnabled());
		// the user installs AnyDesk and comes back
		ComponentName anydesk = new ComponentName("com.anydesk.anydeskandroid", "com.anydesk.anydeskandroid.gui.activity.MainActivity");
		ShadowPackageManager pm = shadowOf(settings.getPackageManager());
		pm.addActivityIfNotPresent(anydesk);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(anydesk, launcher);
		// On resume the screen looks for AnyDesk's launcher activity again, which now enables the
		// run row.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
		assertTrue(settings.findPreference("support.runAnydesk").isEnabled());
		clickPref(settings, "support.runAnydesk");
		Intent launch = shadowOf(settings).getNextStartedActivity();
		assertEquals(anydesk, launch.getComponent());
	}
}
