/*
 * Turns a DatePicker change into a year/month/day string. It stores that string as the item's
 * value in form_result_details when resultId is non-zero, then passes it as the label, with a null
 * value, to the item's SelectionListener.
 */
package app.form.field;

import android.widget.DatePicker;

import app.db.ApiClient;

public final class DateChangedListener implements DatePicker.OnDateChangedListener {
   public final DateItem formItem;

   public final void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
      // DatePicker months start at 0, so 1 is added and the result padded to two digits. For
      // example, monthOfYear 2 and dayOfMonth 9 give 03 and 09; the year is not padded.
      String month = String.valueOf(monthOfYear + 1); // monthOfYear
      if (month.length() == 1)
         month = "0".concat(month);

      String day = String.valueOf(dayOfMonth); // dayOfMonth
      if (day.length() == 1)
         day = "0".concat(day);

      String date = String.valueOf(year) + "/" + month + "/" + day; // year, month, day

      FormItem formItem = this.formItem;
      if (formItem.resultId != 0) {
         ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?", new Object[]{date, Integer.valueOf(formItem.resultId), formItem.code});
      }

      FormItem.SelectionListener selectionListener = formItem.listener;
      if (selectionListener != null) {
         selectionListener.onValueChanged(formItem, (String) null, date);
      }
   }

   public DateChangedListener(DateItem dateItem) {
      this.formItem = dateItem;
   }
}
