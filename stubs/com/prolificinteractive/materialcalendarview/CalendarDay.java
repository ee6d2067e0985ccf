/*
 * Stand-in for com.prolificinteractive.materialcalendarview.CalendarDay of the material-calendarview
 * library (the served build needs the old Android support library): one day of the calendar.
 */
package com.prolificinteractive.materialcalendarview;

import java.util.Calendar;
import java.util.Date;

public final class CalendarDay {
	private final int year;
	private final int month;
	private final int day;

	/** month is 0-based, as in java.util.Calendar. */
	public CalendarDay(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public static CalendarDay from(Calendar calendar) {
		return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	public static CalendarDay from(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return from(calendar);
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/** Local midnight of the day. */
	public Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}

	public Date getDate() {
		return getCalendar().getTime();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CalendarDay))
			return false;
		CalendarDay other = (CalendarDay) o;
		return year == other.year && month == other.month && day == other.day;
	}

	@Override
	public int hashCode() {
		return (year * 10000) + (month * 100) + day;
	}

	@Override
	public String toString() {
		return "CalendarDay{" + year + "-" + (month + 1) + "-" + day + "}";
	}
}
