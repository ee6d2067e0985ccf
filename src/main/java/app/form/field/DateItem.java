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
   public final ViewGroup createView(Context context, HashMap hashMap) {
      ViewGroup createView = super.createView(context, hashMap);
      ViewGroup viewGroup = (LinearLayout) createView.findViewById(R.id.childLayout);
      DatePicker datePicker = new DatePicker(context);

      try {
         datePicker.setSpinnersShown(true);
         datePicker.setCalendarViewShown(false);
      } catch (Exception unused) {}

      Calendar instance = Calendar.getInstance();
      int i = instance.get(1); // YEAR
      int i2 = instance.get(2); // MONTH
      int i3 = instance.get(5); // DAY

      int i4 = i3;
      String str = this.code;
      if (hashMap.containsKey(str)) {
         String[] split = ((String) hashMap.get(str)).split("[/-]", 3);
         try {
            i = Integer.parseInt(split[0]);
            i2 = Integer.parseInt(split[1]) - 1; // 0 -> Jan
            i4 = Integer.parseInt(split[2]);
         } catch (Exception unused2) {}
      }

      datePicker.init(i, i2, i4, new DateChangedListener(this));
      viewGroup.addView(datePicker);
      return createView;
   }

   @Override
   public final void validate(Context context, int i, String str) throws Exception {
      super.validate(context, i, str);
      if (this.required) {
         UiUtils.parseDate(str);
      }
   }

   public DateItem(Cursor cursor, int i, String str) {
      super(cursor, i, str);
   }
}
