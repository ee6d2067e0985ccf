/*
 * Stand-in for com.prolificinteractive.materialcalendarview.DayViewFacade of the
 * material-calendarview library (the served build needs the old Android support library): collects
 * the spans a decorator puts on a day's label.
 */
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

public final class DayViewFacade {
	private final ArrayList<Object> spans = new ArrayList<Object>();

	/** Adds a span (a text style or a background span such as DotSpan) to the day's label. */
	public void addSpan(Object span) {
		spans.add(span);
	}

	public List<Object> getSpans() {
		return spans;
	}
}
