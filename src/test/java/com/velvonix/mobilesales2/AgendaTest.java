package com.velvonix.mobilesales2;

import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.velvonix.mobilesales2.agenda.UserAgendaActivity;
import com.velvonix.mobilesales2.agenda.UserAgendaRecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J53: the personal agenda shows its month with the days holding appointments marked; an appointment opens a visit.
 * J59: from that visit, Street View opens at the customer's address.
 */
public class AgendaTest extends ThTestBase {

	/** Home → agenda → today's seeded appointment (C002) → "visit customer": the visit's intent. */
	private Intent visitFromAgenda() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 12);
		UserAgendaActivity agenda = next(main, UserAgendaActivity.class);
		TextView today = agenda.calendar.getDayView(CalendarDay.from(new Date()));
		assertTrue("today's appointment is not marked", ((Spanned) today.getText()).getSpans(0, today.length(), Object.class).length > 0);
		assertTrue(waitFor(() -> agenda.listAdapter.getCount() == 1, 10000));
		agenda.listView.performItemClick(null, 0, agenda.listAdapter.getItemId(0));
		UserAgendaRecordActivity record = next(agenda, UserAgendaRecordActivity.class);
		assertEquals("C002", record.customerCode);
		menu(record, 103);
		clickDialogButton(YES);
		Intent visit = shadowOf(record).getNextStartedActivity();
		assertEquals(CustomerVisitActivity.class.getName(), visit.getComponent().getClassName());
		return visit;
	}

	@Test
	public void agendaMarksTodaysAppointmentAndStartsItsVisit() {
		Intent visit = visitFromAgenda();
		assertEquals("AGENDA", visit.getStringExtra("route_code"));
		assertEquals("C002", visit.getStringExtra("customer_code"));
		assertEquals("1", visit.getStringExtra("customer_address_code"));
	}

	@Test
	public void streetViewOpensAtTheVisitedAddress() {
		CustomerVisitActivity visit = Robolectric.buildActivity(CustomerVisitActivity.class, visitFromAgenda()).setup().get();
		menu(visit, 9);
		PanoramaActivity panorama = next(visit, PanoramaActivity.class);
		assertEquals(-2.17, panorama.panoramaFragment.panorama.getPosition().latitude, 1e-9);
		assertEquals(-79.899, panorama.panoramaFragment.panorama.getPosition().longitude, 1e-9);
	}
}
