package app.form.field;

import android.widget.DatePicker;

import app.db.ApiClient;

public final class DateChangedListener implements DatePicker.OnDateChangedListener {
   public final DateItem formItem;

   public final void onDateChanged(DatePicker datePicker, int i, int i2, int i3) {
      String valueOf = String.valueOf(i2 + 1); // monthOfYear
      if (valueOf.length() == 1)
         valueOf = "0".concat(valueOf);

      String valueOf2 = String.valueOf(i3); // dayOfMonth
      if (valueOf2.length() == 1)
         valueOf2 = "0".concat(valueOf2);

      String str = String.valueOf(i) + "/" + valueOf + "/" + valueOf2; // year, month, day

      FormItem formItem = this.formItem;
      if (formItem.resultId != 0) {
         ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?", new Object[]{str, Integer.valueOf(formItem.resultId), formItem.code});
      }

      FormItem.SelectionListener selectionListener = formItem.listener;
      if (selectionListener != null) {
         selectionListener.onValueChanged(formItem, (String) null, str);
      }
   }

   public DateChangedListener(DateItem dateItem) {
      this.formItem = dateItem;
   }
}
