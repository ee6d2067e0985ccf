/*
 * Stand-in for com.prolificinteractive.materialcalendarview.DayViewDecorator of the
 * material-calendarview library (the served build needs the old Android support library): decides
 * which days get decorated and how.
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
	boolean shouldDecorate(CalendarDay day);

	void decorate(DayViewFacade view);
}
