/*
 * Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView of the
 * material-calendarview library (the served build needs the old Android support library and the
 * library's own resources). A plain month grid: a title with previous/next buttons, the week-day
 * names and the days, each day's label carrying the spans its decorators add; a tapped day becomes
 * the selected one.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lays the current month over 42 cells in six rows of seven, starting at the offset of day one's
 * week-day from the locale's first day of week: with Monday first and day one a Wednesday, (4 - 2
 * + 7) % 7 = 2, so cells 0 and 1 stay blank and taps on them do nothing. Every redraw, run after
 * adding a decorator, changing selection or changing month, rebuilds each label and applies each
 * matching decorator's spans to the whole number. At most one day is selected and tinted;
 * selecting it moves to its month, and the month listener fires only when the shown month really
 * changes.
 */
public class MaterialCalendarView extends LinearLayout {
	private static final int SELECTED_COLOR = 0x403F51B5;

	private final ArrayList<DayViewDecorator> decorators = new ArrayList<DayViewDecorator>();
	private final TextView titleView;
	private final TextView[] dayViews = new TextView[42];
	private final CalendarDay[] cellDays = new CalendarDay[42];
	private OnMonthChangedListener monthChangedListener;
	private OnDateSelectedListener dateSelectedListener;
	private CalendarDay selectedDate;
	private CalendarDay currentMonth;

	public MaterialCalendarView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		Button previous = new Button(context);
		previous.setText("<");
		previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPrevious();
			}
		});
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNext();
			}
		});
		header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEEE");
		Calendar weekDay = Calendar.getInstance();
		LinearLayout names = new LinearLayout(context);
		for (int i = 0; i < 7; i++) {
			weekDay.set(Calendar.DAY_OF_WEEK, ((firstDayOfWeek - 1 + i) % 7) + 1);
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setText(weekDayFormat.format(weekDay.getTime()));
			names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		}
		addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		for (int row = 0; row < 6; row++) {
			LinearLayout week = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				final int cell = row * 7 + col;
				TextView dayView = new TextView(context);
				dayView.setGravity(Gravity.CENTER);
				dayView.setPadding(0, pad, 0, pad);
				dayView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cellDays[cell] != null) {
							setDateSelected(cellDays[cell], true);
							if (dateSelectedListener != null)
								dateSelectedListener.onDateSelected(MaterialCalendarView.this, cellDays[cell], true);
						}
					}
				});
				dayViews[cell] = dayView;
				week.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
			}
			addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		Calendar today = Calendar.getInstance();
		currentMonth = new CalendarDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
		invalidateDecorators();
	}

	public void addDecorator(DayViewDecorator decorator) {
		decorators.add(decorator);
		invalidateDecorators();
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		monthChangedListener = listener;
	}

	public void setOnDateChangedListener(OnDateSelectedListener listener) {
		dateSelectedListener = listener;
	}

	public void setDateSelected(Date date, boolean selected) {
		setDateSelected(date == null ? null : CalendarDay.from(date), selected);
	}

	/** Selecting a day shows its month. */
	public void setDateSelected(CalendarDay day, boolean selected) {
		if (selected && day != null) {
			selectedDate = day;
			setCurrentDate(day);
		} else if (day == null || day.equals(selectedDate)) {
			selectedDate = null;
		}
		invalidateDecorators();
	}

	public void setCurrentDate(CalendarDay day) {
		CalendarDay month = new CalendarDay(day.getYear(), day.getMonth(), 1);
		if (!month.equals(currentMonth)) {
			currentMonth = month;
			invalidateDecorators();
			if (monthChangedListener != null)
				monthChangedListener.onMonthChanged(this, currentMonth);
		}
	}

	public void goToPrevious() {
		Calendar calendar = currentMonth.getCalendar();
		calendar.add(Calendar.MONTH, -1);
		setCurrentDate(CalendarDay.from(calendar));
	}

	public void goToNext() {
		Calendar calendar = currentMonth.getCalendar();
		calendar.add(Calendar.MONTH, 1);
		setCurrentDate(CalendarDay.from(calendar));
	}

	/** Redraws the month, asking every decorator again. */
	public void invalidateDecorators() {
		Calendar calendar = currentMonth.getCalendar();
		titleView.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
		int offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int cell = 0; cell < 42; cell++) {
			int dayOfMonth = cell - offset + 1;
			TextView dayView = dayViews[cell];
			if (dayOfMonth < 1 || dayOfMonth > days) {
				cellDays[cell] = null;
				dayView.setText("");
				dayView.setBackgroundColor(Color.TRANSPARENT);
				continue;
			}
			CalendarDay day = new CalendarDay(currentMonth.getYear(), currentMonth.getMonth(), dayOfMonth);
			cellDays[cell] = day;
			DayViewFacade facade = new DayViewFacade();
			for (DayViewDecorator decorator : decorators) {
				if (decorator.shouldDecorate(day))
					decorator.decorate(facade);
			}
			SpannableString label = new SpannableString(String.valueOf(dayOfMonth));
			List<Object> spans = facade.getSpans();
			for (Object span : spans)
				label.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			dayView.setText(label);
			dayView.setBackgroundColor(day.equals(selectedDate) ? SELECTED_COLOR : Color.TRANSPARENT);
		}
	}

	/** The label of a day of the month shown, or null for another month's day. */
	public TextView getDayView(CalendarDay day) {
		for (int cell = 0; cell < 42; cell++) {
			if (day.equals(cellDays[cell]))
				return dayViews[cell];
		}
		return null;
	}
}
