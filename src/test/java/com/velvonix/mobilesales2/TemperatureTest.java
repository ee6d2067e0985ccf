/*
 * Gives V01 the RegisterTemperature right on the server, then checks four things: a new order from
 * visit action 13 first leads to the temperature form, and saving the reading stores its time.
 * After that, a second order opens straight away, and the sync sends the reading as a temperature
 * entry of user_history.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** A seller who must register the temperature is asked for it before a new order; the reading is kept and sent. */
public class TemperatureTest extends TgTestBase {

	/**
	 * Collects the EditTexts below root depth-first in child order, so fields.get(0) is the first
	 * field of the form.
	 */
	static void editTexts(View root, List<EditText> out) {
		if (root instanceof EditText)
			out.add((EditText) root);
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				editTexts(((ViewGroup) root).getChildAt(i), out);
	}

	@Test
	public void temperatureAskedBeforeAnOrderIsRegisteredAndSent() {
		// The right is added to the server's staff row before openVisit logs in and syncs, so the
		// app receives it.
		for (JsonObject staff : server.store.rows("staff"))
			if ("V01".equals(staff.get("code").getAsString()))
				staff.getAsJsonArray("rights").add("RegisterTemperature");
		CustomerVisitActivity visit = openVisit("C002", "1");
		clickAction(visit, 13);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		TemperatureEditActivity temperature = next(visit, TemperatureEditActivity.class);
		List<EditText> fields = new ArrayList<>();
		editTexts(temperature.getWindow().getDecorView(), fields);
		fields.get(0).setText("36.6");
		fields.get(1).setText("Sin sintomas");
		click(button(temperature.getWindow().getDecorView(), temperature.getString(R.string.save)));
		assertTrue(temperature.isFinishing());
		assertTrue(temperature.getSharedPreferences("Settings", 0).getInt("temperature.last_measure.time", 0) > 0);

		// measured now: the order opens without asking again
		clickAction(visit, 13);
		next(visit, InvoiceHeaderEditActivity.class);

		menu(visit, 31);
		runSync(visit);
		List<JsonObject> sent = server.stored("user_history");
		assertTrue(sent.stream().anyMatch(h -> "temperature".equals(h.get("action").getAsString())
				&& h.get("amount").getAsDouble() == 36.6 && "Sin sintomas".equals(h.get("comment").getAsString())));
	}
}
