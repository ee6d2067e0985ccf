/*
 * Drives the incident form end to end against the test server: it logs in and syncs, opens the
 * form from the main menu, picks a type, types a description, feeds a position through the
 * location service, attaches a file through the chooser result, then reports and confirms. The
 * server's stored incidents and incident_files rows prove that the report went out.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An InsureHero incident is reported with its type, description, the detected location and an attached file. */
public class IncidentTest extends ThTestBase {

	@Test
	public void incidentIsReportedWithLocationAndAttachment() throws Exception {
		MainActivity main = loginAndSync("V01", "1234");
		menu(main, 102);
		IncidentActivity incident = next(main, IncidentActivity.class);
		// Incident types load after the screen opens, so the test polls the spinner for up to 10
		// seconds before using it.
		assertTrue("incident types never came", waitFor(() -> incident.typeSpinner != null, 10000));
		incident.typeSpinner.setSelection(1);
		settle(100);
		assertEquals("Caida en el local de un cliente", incident.titleLabel.getText().toString());
		incident.description.setText("Resbalo en la entrada del local");
		// the form started LocationService for the current position
		runLocationService(-2.1901, -79.8875, 12f);
		assertEquals(-2.1901, incident.latitude, 1e-9);
		// a picked document
		click(incident.addFileButton);
		Intent chooser = shadowOf(incident).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picked = new File(incident.getFilesDir(), "parte.pdf");
		Files.write(picked.toPath(), "%PDF-1.4 parte".getBytes("UTF-8"));
		// The file is written into the app's own files directory first, so the URI handed back as
		// the chooser result points at real bytes.
		shadowOf(incident).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(1, incident.files.size());
		click(button(incident, incident.getString(R.string.report_incident)));
		clickDialogButton(YES);
		// Reporting runs in the background, so the test waits up to 15 seconds for the activity to
		// finish.
		assertTrue("the report never finished", waitFor(incident::isFinishing, 15000));
		List<JsonObject> incidents = server.stored("incidents");
		assertEquals(1, incidents.size());
		// The type at spinner position 1 is sent as incident_type_id 2.
		assertEquals(2, incidents.get(0).get("incident_type_id").getAsInt());
		assertEquals("Resbalo en la entrada del local", incidents.get(0).get("details").getAsString());
		assertEquals(-2.1901, incidents.get(0).get("lat").getAsDouble(), 1e-9);
		assertEquals(1, server.stored("incident_files").size());
	}
}
