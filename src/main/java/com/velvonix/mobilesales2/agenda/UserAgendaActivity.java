/*
 * Shows a month calendar above a list of the signed-in user's agenda records for one selected day.
 * startTime and endTime hold that day in epoch seconds. They are set by onCreate and the date
 * listener, and onBuildSummary turns them into the query that DatabaseListActivity runs on
 * refreshList. eventCounts is rebuilt by loadEventCounts whenever the shown month changes and
 * drives which calendar days are decorated. Menu actions open a new record for the selected day or
 * hide and show the calendar.
 */
package com.velvonix.mobilesales2.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.DatabaseListActivity;
import com.velvonix.mobilesales2.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import app.db.ApiClient;
import app.invoice.CustomerUtil;
import app.invoice.UserSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("NewApi")
public class UserAgendaActivity extends DatabaseListActivity {
	/**
	 * Start of the shown day in epoch seconds; endTime is always 86400 seconds later.
	 */
	public int startTime;
	public int endTime;
	/**
	 * Keys are ISO date strings and values Integer counts; the decorator checks only whether a
	 * day's key is present.
	 */
	public final HashMap eventCounts = new HashMap();
	public MaterialCalendarView calendar;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemLayoutId = R.layout.user_agenda_item;
		calendar = new MaterialCalendarView(this);
		topLayout = addTopRow();
		topLayout.setBackgroundResource(R.drawable.gradient_1);
		topLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		topLayout.addView(calendar, new LinearLayout.LayoutParams(ApiClient.dpToPx(this, 250), LinearLayout.LayoutParams.WRAP_CONTENT));
		// Days with events get a dot, bold text and 1.5x size.
		DayViewDecorator decorator = new DayViewDecorator() {
			@Override
			public final void decorate(DayViewFacade day) {
				DotSpan dotSpan = new DotSpan(ApiClient.dpToPx(UserAgendaActivity.this, 2));
				day.addSpan(dotSpan);
				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
				day.addSpan(boldSpan);
				RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
				day.addSpan(sizeSpan);
			}

			@Override
			public final boolean shouldDecorate(CalendarDay date) {
				// Uses the same ISO format that loadEventCounts uses for its keys; if the two
				// formats differed, no day would match.
				return eventCounts.containsKey(ApiClient.dateFormatIso.format(date.getDate()));
			}
		};
		calendar.addDecorator(decorator);
		calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
			@Override
			public final void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				// CalendarDay's month is 0-based, as Calendar.MONTH; loadEventCounts takes a 1-based month.
				loadEventCounts(date.getYear(), date.getMonth() + 1);
				// Makes the calendar run shouldDecorate again against the rebuilt map.
				calendar.invalidateDecorators();
			}
		});
		calendar.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public final void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
				// The chosen day, from its local midnight, becomes the shown day.
				startTime = (int) (date.getDate().getTime() / 1000L);
				endTime = startTime + 86400;
				setTitle(getString(R.string.agenda) + " - " + ApiClient.dateFormatDmy.format(date.getDate()));
				refreshList();
			}
		});
		addListTo(middleLayout);
		Calendar c = Calendar.getInstance();
		// Time fields are zeroed so the first selection starts at local midnight, the same start
		// the date listener gets from a tapped day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Calendar.MONTH is 0-based, hence the +1.
		loadEventCounts(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		Date date = c.getTime();
		ApiClient.toEpochSeconds(date);
		calendar.setDateSelected(date, true);
		// Same derivation as the date listener: a getTime() of 1700000000000 gives startTime
		// 1700000000 and endTime 1700086400.
		startTime = (int) (date.getTime() / 1000L);
		endTime = startTime + 86400;
		setTitle(getString(R.string.agenda) + " - " + ApiClient.dateFormatDmy.format(date));
		refreshList();
	}

	/**
	 * A record matches when its start or end lies inside [startTime, endTime], both ends
	 * inclusive, or when it starts before the day and ends after it. A record ending exactly at
	 * the day's start is therefore listed too. Placeholders fill by position, so the six time
	 * arguments must stay in start, end pairs with the user code last.
	 */
	@Override
	public final void onBuildSummary(StringBuilder sb, ArrayList args) {
		sb.append("select a.*,b.");
		sb.append(UserSession.getInstance(this).settings.getCustomerNameColumn());
		sb.append(" as customer_name,c.street1,c.street2,c.block from user_agenda a");
		sb.append(" left join customers b on b.code=a.customer_code");
		sb.append(" left join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code");
		sb.append(" where (a.start_date between ? and ? or a.end_date between ? and ? or (a.start_date<=? and a.end_date>=?)) and a.user_code=? order by a.start_date");
		args.add(String.valueOf(startTime));
		args.add(String.valueOf(endTime));
		args.add(String.valueOf(startTime));
		args.add(String.valueOf(endTime));
		args.add(String.valueOf(startTime));
		args.add(String.valueOf(endTime));
		args.add(UserSession.getInstance(this).userCode);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// 102: new record, 101: toggle calendar
		menu.add(0, 102, 0, R.string.new_).setIcon(R.drawable.add2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 101, 0, R.string.calendar).setIcon(R.drawable.calendar2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 102:
				// The new record form gets the start of the selected day as its "date" extra.
				startActivity(new Intent(this, UserAgendaRecordEditActivity.class).putExtra("date", startTime));
				break;
			case 101:
				topLayout.setVisibility(topLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
		}
		// Both handled ids still reach the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs on every return to the activity, so changes made in the record screens appear. On
		// first launch it runs right after the refreshList in onCreate.
		refreshList();
	}

	@Override
	public final void bindItem(View view, Cursor cursor) {
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		TextView titleView = (TextView) view.findViewById(R.id.titleView);
		TextView dateView = (TextView) view.findViewById(R.id.dateView);
		TextView nameView = (TextView) view.findViewById(R.id.nameView);
		TextView addressView = (TextView) view.findViewById(R.id.addressView);
		TextView commentView = (TextView) view.findViewById(R.id.commentView);
		TextView reportView = (TextView) view.findViewById(R.id.reportView);
		// These locals shadow the fields of the same name and hold this row's own times.
		int startTime = cursor.getInt(cursor.getColumnIndex("start_date"));
		int endTime = cursor.getInt(cursor.getColumnIndex("end_date"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		int formResultId = cursor.getInt(cursor.getColumnIndex("form_result_id"));
		titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
		dateView.setText(ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(startTime)) + " - " + ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(endTime)));
		// Customer name and address come from the left joins in onBuildSummary and show only for
		// type 1. Other rows hide both views, since a recycled view may still show them.
		if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
			nameView.setText(cursor.getString(cursor.getColumnIndex("customer_name")));
			nameView.setVisibility(View.VISIBLE);
			addressView.setText(CustomerUtil.formatAddress(this, cursor));
			addressView.setVisibility(View.VISIBLE);
		} else {
			nameView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
		}
		// Status 1 shows green and any other value gray; a form_result_id of 0 reads as no report.
		imageView.setImageResource(status == 1 ? R.drawable.status_green : R.drawable.status_gray);
		reportView.setText(new StringBuilder().append(getString(R.string.report)).append(": ").append(getString(formResultId == 0 ? R.string.no : R.string.yes)).toString());
		commentView.setVisibility(View.GONE);
	}

	@Override
	public final void onItemSelected(int id) {
		startActivity(new Intent(this, UserAgendaRecordActivity.class).putExtra("id", id));
	}

	public final void loadEventCounts(int year, int month) {
		// Cleared first so days from the previously shown month lose their decoration.
		eventCounts.clear();
		Cursor cursor;
		// Only records whose start falls in [windowStart, windowEnd) are read. A record starting
		// before windowStart adds to no day, even if it runs into the shown month.
		int windowStart = ApiClient.epochSecondsOf(year, month - 2, 1, true), windowEnd = ApiClient.epochSecondsOf(year, month + 2, 1, true), dayTime, eventEnd = 0;
		int limit;
		cursor = ApiClient.database.rawQuery("select * from user_agenda where start_date>=? and start_date<? and user_code=?",
				new String[]{String.valueOf(windowStart), String.valueOf(windowEnd), UserSession.getInstance(this).userCode});
		while (cursor.moveToNext()) {
			dayTime = cursor.getInt(cursor.getColumnIndex("start_date"));
			eventEnd = cursor.getInt(cursor.getColumnIndex("end_date"));
			// count each day the event covers, at most 30 days per event
			limit = 30;
			// One step per day from the event start. It stops at the event end or windowEnd, whichever is
			// earlier. An event from 0 to 3*86400 counts 3 days; an event with end <= start counts
			// none.
			for (; dayTime < Math.min(eventEnd, windowEnd) && limit-- > 0; dayTime += 86400) {
				// The key is the local date at the step's time of day. An event from 10:00 on day
				// 1 to 09:00 on day 3 steps through 10:00 on days 1 and 2, then stops, so day 3
				// gets no count.
				String s = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(dayTime));
				int count = 1;
				if (eventCounts.containsKey(s)) {
					count = 1 + (int) eventCounts.get(s);
				}
				if (eventCounts.containsKey(s)) {
					eventCounts.remove(s);
				}
				// Each covered day ends with the number of events stepping through it, e.g. two
				// events on one day give 2.
				eventCounts.put(s, count);
			}
		}
		cursor.close();
	}
}
