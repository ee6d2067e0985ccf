/*
 * Shows a spinner-style DatePicker set from the saved value, or from today when none is saved. A
 * DateChangedListener saves and reports each change. When the item is required, validation also
 * runs a date parse of the value after the base checks.
 */
package app.form.field;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.velvonix.mobilesales2.R;

import app.db.UiUtils;

import java.util.Calendar;
import java.util.HashMap;

public final class DateItem extends FormItem {
   @Override
   @SuppressLint({"NewApi"})
   public final ViewGroup createView(Context context, HashMap values) {
      ViewGroup formView = super.createView(context, values);
      ViewGroup childLayout = (LinearLayout) formView.findViewById(R.id.childLayout);
      DatePicker datePicker = new DatePicker(context);

      // Any exception from these display calls is ignored, and the picker keeps its default style.
      try {
         datePicker.setSpinnersShown(true);
         datePicker.setCalendarViewShown(false);
      } catch (Exception unused) {}

      Calendar calendar = Calendar.getInstance();
      int year = calendar.get(1); // YEAR
      int month = calendar.get(2); // MONTH
      int currentDay = calendar.get(5); // DAY

      int day = currentDay;
      String formCode = this.code;
      if (values.containsKey(formCode)) {
         // Accepts / or - as separators. Parsing stops at the first bad or missing part and keeps
         // what was already read. With only two numeric parts, year and month come from the saved
         // value and the day stays at today's.
         String[] dateParts = ((String) values.get(formCode)).split("[/-]", 3);
         try {
            year = Integer.parseInt(dateParts[0]);
            month = Integer.parseInt(dateParts[1]) - 1; // 0 -> Jan
            day = Integer.parseInt(dateParts[2]);
         } catch (Exception unused2) {}
      }

      datePicker.init(year, month, day, new DateChangedListener(this));
      childLayout.addView(datePicker);
      return formView;
   }

   @Override
   public final void validate(Context context, int optionCount, String value) throws Exception {
      super.validate(context, optionCount, value);
      if (this.required) {
         // Any exception thrown by the parse propagates to the caller as a validation failure.
         UiUtils.parseDate(value);
      }
   }

   public DateItem(Cursor cursor, int resultId, String source) {
      super(cursor, resultId, source);
   }
}
