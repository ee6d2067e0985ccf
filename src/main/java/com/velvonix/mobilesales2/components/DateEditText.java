/*
 * A text field for dates that draws a calendar icon at its right edge. A press on that icon opens
 * a dialog holding a DatePicker, and the field itself does not take that touch. The picker starts
 * from the field's current text when that text splits into three numeric parts. The dialog's
 * Select button is handled by a DatePickerClickListener built with this field.
 */
package com.velvonix.mobilesales2.components;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.velvonix.mobilesales2.R;

import app.invoice.scan.DatePickerClickListener;

import androidx.core.content.ContextCompat;

import app.db.ApiClient;

public class DateEditText extends EditText {
    public Drawable iconDrawable;

    public DateEditText(Context context) {
        super(context);
        initView();
    }

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor ends here. The icon is a square sized from the text size plus 10 px, so a
     * 40 px text size gives 50 x 50 bounds. onTouchEvent uses these same bounds to build its hit
     * area.
     */
    public final void initView() {
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);

        final float sz = getTextSize() + 10;

        iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.calendar2);
        iconDrawable.setBounds(0, 0, (int) sz, (int) sz);

        setCompoundDrawables(null, null, iconDrawable, null);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isEnabled()) {
                // The hit box runs from the icon's left edge minus this margin to the right
                // padding edge plus the margin. Vertically it covers the padded height plus the
                // margin above and below. With width 500, icon width 50, right padding 10 and a 27
                // px margin, x from 423 to 517 counts.
                int accuracy = ApiClient.dpToPx(getContext(), 9);
                int x = (int) event.getX(), y = (int) event.getY();

                if (iconDrawable != null) {
                    Rect rect = iconDrawable.getBounds();

                    // Touch on the calendar icon opens the date picker dialog
                    if (x >= (getWidth() - rect.width() - accuracy) &&
                            x <= (getWidth() - getPaddingRight() + accuracy) &&
                            y >= (getPaddingTop() - accuracy) &&
                            y <= (getHeight() - getPaddingBottom() + accuracy)) {

                        event.setAction(MotionEvent.ACTION_CANCEL);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        View dlgView = inflater.inflate(R.layout.date_dlg, null);

                        builder.setTitle(R.string.date);
                        builder.setView(dlgView);

                        DatePicker dp = dlgView.findViewById(R.id.datePicker);

                        // A failure to hide the calendar view is ignored, so the dialog still
                        // opens.
                        try {
                            dp.setCalendarViewShown(false);
                        }
                        catch (Exception e) {

                        }
                        String curDate = getText().toString();

                        if (!ApiClient.isEmpty(curDate)) {
                            // The text is split on slash or hyphen into at most three parts, read
                            // as year, month and day. The month is lowered by one because
                            // DatePicker months count from 0, so parts year/3/15 give month index
                            // 2. Too few parts or non-numeric parts throw inside the try, and the
                            // picker keeps its default date.
                            String[] dateParts = curDate.split("[/-]", 3);

                            try {
                                dp.init(Integer.parseInt(dateParts[0]),
                                        Integer.parseInt(dateParts[1]) - 1,
                                        Integer.parseInt(dateParts[2]),
                                        null);
                            }
                            catch (Exception e) {

                            }
                        }

                        builder.setPositiveButton(R.string.select, new DatePickerClickListener(this));
                        builder.setNegativeButton(R.string.cancel, null);

                        builder.show();

                        // Returning false without calling super means the EditText never handles
                        // this press. A view that declines ACTION_DOWN gets no further events of
                        // that gesture, so the tap neither moves the cursor nor acts on the text.
                        return false;
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
