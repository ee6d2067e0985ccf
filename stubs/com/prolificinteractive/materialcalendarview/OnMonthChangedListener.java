/*
 * Stand-in for com.prolificinteractive.materialcalendarview.OnMonthChangedListener of the
 * material-calendarview library (the served build needs the old Android support library).
 */
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {
	void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
