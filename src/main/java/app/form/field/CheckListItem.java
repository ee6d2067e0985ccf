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
   public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
         String str = (String) compoundButton.getTag();
         FormItem formItem = CheckListItem.this;
         if (formItem.resultId != 0) {
            ApiClient.database.execSQL("update form_result_details set checked=? where form_result_id=? and form_code=? and form_option_code=?", new Object[]{Integer.valueOf(z ? 1 : 0), Integer.valueOf(formItem.resultId), formItem.code, str});
         }
         SelectionListener selectionListener = formItem.listener;
         if (selectionListener != null) {
            selectionListener.onValueChanged(formItem, str, compoundButton.getText().toString());
         }
      }
   };

   public final void collectCheckBoxes(ViewGroup viewGroup, ArrayList<CheckBox> arrayList) {
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
         View childAt = viewGroup.getChildAt(i);
         if (childAt instanceof ViewGroup) {
            collectCheckBoxes((ViewGroup) childAt, arrayList);
         } else if (childAt instanceof CheckBox) {
            arrayList.add((CheckBox) childAt);
         }
      }
   }

   @Override
   public final ViewGroup createView(Context context, HashMap hashMap) {
      ViewGroup createView = super.createView(context, hashMap);
      ViewGroup viewGroup = (LinearLayout) createView.findViewById(R.id.childLayout);
      SQLiteDatabase sQLiteDatabase = ApiClient.database;
      String[] args = new String[1];
      String str = this.code;
      args[0] = str;
      Cursor cursor = sQLiteDatabase.rawQuery("select * from form_options where form_code=? order by weight,description", args);
      while (cursor.moveToNext()) {
         String string = cursor.getString(cursor.getColumnIndex("code"));
         CheckBox checkBox = new CheckBox(context);
         checkBox.setId(UiUtils.nextId++);
         checkBox.setText(cursor.getString(cursor.getColumnIndex("description")));
         checkBox.setTag(string);
         if (hashMap.containsKey(str + ";" + string)) {
            checkBox.setChecked(true);
         }
         checkBox.setOnCheckedChangeListener(this.checkedListener);
         viewGroup.addView(checkBox);
      }
      cursor.close();
      return createView;
   }

   public CheckListItem(Cursor cursor, int i, String str) {
      super(cursor, i, str);
   }
}
