/*
 * Drives the agenda screens through login and sync. The tests seed appointments on the server,
 * open the agenda from the home menu and tap calendar days and menu items. They then check the
 * intents that are started, the calendar marks, the local database and what the server stores
 * after a sync; visitFromAgenda supplies the visit intent shared by two tests.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.agenda.UserAgendaRecordActivity;
import com.velvonix.mobilesales2.agenda.UserAgendaRecordEditActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal agenda shows its month with the days holding appointments marked; an appointment opens a visit.
 * In the calendar, a tapped day lists its appointments and takes new ones; a far month marks its days.
 * A new appointment gets its report form and is uploaded by the next sync.
 * From that visit, Street View opens at the customer's address.
 */
public class AgendaTest extends ThTestBase {

	@Test
	public void agendaMarksTodaysAppointmentAndStartsItsVisit() {
		Intent visit = visitFromAgenda();
		assertEquals("AGENDA", visit.getStringExtra("route_code"));
		assertEquals("C002", visit.getStringExtra("customer_code"));
		assertEquals("1", visit.getStringExtra("customer_address_code"));
	}

	@Test
	public void aTappedDayListsItsAppointmentsAndAFarMonthIsMarked() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Shifts the day by three so it is not today yet stays in the month the calendar opens on:
		// the 20th becomes the 17th and the 5th becomes the 8th, and no result leaves the month.
		day.add(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) > 14 ? -3 : 3);
		// Midnight of that day in epoch seconds, the unit used below for start_date and end_date.
		long start = day.getTimeInMillis() / 1000;
		Calendar far = (Calendar) day.clone();
		far.add(Calendar.MONTH, 5);
		// Five months on, day 10: the month that the five goToNext calls below reach.
		far.set(Calendar.DAY_OF_MONTH, 10);
		// The appointment runs from 36000 to 39600 seconds after midnight, 10:00 to 11:00 on that
		// day.
		serverAdd("user_agenda", "{id:2,start_date:" + (start + 36000) + ",end_date:" + (start + 39600) + ",title:'Entrega de pedido',user_code:'V01',type:0,status:0}");
		serverAdd("user_agenda", "{id:3,start_date:" + (far.getTimeInMillis() / 1000 + 36000) + ",end_date:" + (far.getTimeInMillis() / 1000 + 39600) + ",title:'Feria',user_code:'V01',type:0,status:0}");
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 12);
		UserAgendaActivity agenda = next(main, UserAgendaActivity.class);
		agenda.calendar.getDayView(CalendarDay.from(day)).performClick();
		agendaRow(agenda, "Entrega de pedido");
		// Only the tapped day's appointment is listed, not the one five months on.
		assertEquals(1, agenda.listAdapter.getCount());
		menu(agenda, 102);
		// The screen started from menu item 102 gets the tapped day's midnight as an int extra,
		// which is widened to long for the comparison.
		assertEquals(start, nextStarted(agenda).getIntExtra("date", 0));
		for (int i = 0; i < 5; i++)
			agenda.calendar.goToNext();
		TextView marked = agenda.calendar.getDayView(CalendarDay.from(far));
		// The test treats any span on the day's text as the calendar's mark.
		assertTrue("the far month's appointment is not marked", ((Spanned) marked.getText()).getSpans(0, marked.length(), Object.class).length > 0);
	}

	@Test
	public void streetViewOpensAtTheVisitedAddress() {
		CustomerVisitActivity visit = Robolectric.buildActivity(CustomerVisitActivity.class, visitFromAgenda()).setup().get();
		menu(visit, 9);
		PanoramaActivity panorama = next(visit, PanoramaActivity.class);
		// The panorama must start within 1e-9 degrees of the visit address's latitude and
		// longitude.
		assertEquals(-2.17, panorama.panoramaFragment.panorama.position.latitude, 1e-9);
		assertEquals(-79.899, panorama.panoramaFragment.panorama.position.longitude, 1e-9);
	}

	@Test
	public void newAppointmentGetsItsReportFormAndIsUploaded() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 12);
		UserAgendaActivity agenda = next(main, UserAgendaActivity.class);
		menu(agenda, 102);
		UserAgendaRecordEditActivity edit = next(agenda, UserAgendaRecordEditActivity.class);
		edit.titleEdit.setText("Reunion de ventas");
		menu(edit, 101);
		assertTrue(edit.isFinishing());
		// back on the agenda, which re-reads its list
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(agenda);
		int row = agendaRow(agenda, "Reunion de ventas");
		agenda.listView.performItemClick(null, row, agenda.listAdapter.getItemId(row));
		UserAgendaRecordActivity record = next(agenda, UserAgendaRecordActivity.class);
		// The test expects a negative agendaId for an appointment made on the device before any
		// sync.
		assertTrue(record.agendaId < 0);
		// editing it again shows the dates it was saved with
		menu(record, 101);
		UserAgendaRecordEditActivity again = next(record, UserAgendaRecordEditActivity.class);
		// The texts of the two editors are compared, so the saved dates must come back in the same
		// display format.
		assertEquals(edit.startDateEdit.getText().toString(), again.startDateEdit.getText().toString());
		assertEquals(edit.endDateEdit.getText().toString(), again.endDateEdit.getText().toString());
		menu(record, 104);
		clickDialogItem(0); // the agenda report form
		Intent form = shadowOf(record).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(11, form.getIntExtra("view_type", 0));
		int resultId = form.getIntExtra("id_to_edit", 0);
		// count returns the first column of the first row, or 0 when no row matches, so the
		// record's form_result_id must equal the id the form opens to edit.
		assertEquals(resultId, count("select form_result_id from user_agenda where _id=?", String.valueOf(record.agendaId)));
		// the next sync uploads the appointment
		openMenuEntry(main, 7);
		SyncActivity sync = next(main, SyncActivity.class);
		// Runs the main looper for up to 60000 ms until the sync screen finishes.
		assertTrue("sync never finished", waitFor(sync::isFinishing, 60000));
		assertTrue(server.stored("user_agenda").stream().anyMatch(a -> "Reunion de ventas".equals(a.get("title").getAsString())));
	}
}
