/*
 * Stand-in for com.prolificinteractive.materialcalendarview.OnMonthChangedListener of the
 * material-calendarview library (the served build needs the old Android support library). The
 * method has an empty default, so a listener may leave it out.
 */
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {
	default void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
	}
}
