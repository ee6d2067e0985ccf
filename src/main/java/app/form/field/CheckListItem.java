/*
 * Builds a multi-select form field with one checkbox per form_options row for this item's code,
 * ordered by weight and then description. Each box carries its option code as its tag. The shared
 * listener uses that tag to store the option's checked flag in form_result_details and then report
 * the change to the item's SelectionListener. collectCheckBoxes gathers the boxes back out of a
 * finished view tree.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class CheckListItem extends FormItem {
   /**
    * Depends on the tag set in createView. When resultId is 0 the database update is skipped and
    * the listener is still notified with the option code and the box's text.
    */
   public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
         String optionCode = (String) compoundButton.getTag();
         FormItem formItem = CheckListItem.this;
         if (formItem.resultId != 0) {
            ApiClient.database.execSQL("update form_result_details set checked=? where form_result_id=? and form_code=? and form_option_code=?", new Object[]{Integer.valueOf(isChecked ? 1 : 0), Integer.valueOf(formItem.resultId), formItem.code, optionCode});
         }
         SelectionListener selectionListener = formItem.listener;
         if (selectionListener != null) {
            selectionListener.onValueChanged(formItem, optionCode, compoundButton.getText().toString());
         }
      }
   };

   /**
    * Searches depth-first in child order, so boxes come back in the order they were added. It
    * appends to the given list without clearing it.
    */
   public final void collectCheckBoxes(ViewGroup parent, ArrayList<CheckBox> checkBoxes) {
      for (int i = 0; i < parent.getChildCount(); i++) {
         View child = parent.getChildAt(i);
         if (child instanceof ViewGroup) {
            collectCheckBoxes((ViewGroup) child, checkBoxes);
         } else if (child instanceof CheckBox) {
            checkBoxes.add((CheckBox) child);
         }
      }
   }

   @Override
   public final ViewGroup createView(Context context, HashMap values) {
      ViewGroup formView = super.createView(context, values);
      ViewGroup childLayout = (LinearLayout) formView.findViewById(R.id.childLayout);
      SQLiteDatabase db = ApiClient.database;
      String[] args = new String[1];
      String formCode = this.code;
      args[0] = formCode;
      Cursor optionCursor = db.rawQuery("select * from form_options where form_code=? order by weight,description", args);
      while (optionCursor.moveToNext()) {
         String optionCode = optionCursor.getString(optionCursor.getColumnIndex("code"));
         CheckBox checkBox = new CheckBox(context);
         checkBox.setId(UiUtils.nextId++);
         checkBox.setText(optionCursor.getString(optionCursor.getColumnIndex("description")));
         checkBox.setTag(optionCode);
         // Saved answers are keyed as code;optionCode, so for code Q1 and option A the key Q1;A
         // checks the box. Only the key's presence matters, not its value.
         if (values.containsKey(formCode + ";" + optionCode)) {
            checkBox.setChecked(true);
         }
         // The listener is attached after the saved state is restored, so restoring does not write
         // to the database or fire onValueChanged.
         checkBox.setOnCheckedChangeListener(this.checkedListener);
         childLayout.addView(checkBox);
      }
      optionCursor.close();
      return formView;
   }

   public CheckListItem(Cursor cursor, int resultId, String source) {
      super(cursor, resultId, source);
   }
}
