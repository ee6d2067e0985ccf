/*
 * Stand-in for com.prolificinteractive.materialcalendarview.OnDateSelectedListener of the
 * material-calendarview library (the served build needs the old Android support library).
 */
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {
	void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
