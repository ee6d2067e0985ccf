package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.invoice.OptionItem;

import java.util.ArrayList;
import java.util.HashMap;

public final class SpinnerItem extends FormItem {
   public Spinner spinner;
   public final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {

         OptionItem optionItem = (OptionItem) adapterView.getSelectedItem();
         FormItem formItem = SpinnerItem.this;
         if (formItem.resultId != 0) {
            SQLiteDatabase sQLiteDatabase = ApiClient.database;
            int i2 = formItem.resultId;
            String str = formItem.code;
            sQLiteDatabase.execSQL("update form_result_details set checked=0 where form_result_id=? and form_code=?", new Object[]{i2, str});
            ApiClient.database.execSQL("update form_result_details set checked=1 where form_result_id=? and form_code=? and form_option_code=?", new Object[]{Integer.valueOf(formItem.resultId), str, optionItem.code});
         }

         FormItem.SelectionListener selectionListener = formItem.listener;
         if (selectionListener != null) {
            selectionListener.onValueChanged(formItem, optionItem.code, optionItem.label);
         }
      }

      @Override
      public final void onNothingSelected(AdapterView<?> adapterView) {
      }
   };

   public static final class OptionAdapter extends ArrayAdapter<OptionItem> {
      public OptionAdapter(Context context, ArrayList<OptionItem> arrayList) {
         super(context, android.R.layout.simple_spinner_item, arrayList);
      }

      @Override
      public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
         View dropDownView = super.getDropDownView(i, view, viewGroup);
         ((TextView) dropDownView).setTextColor(((OptionItem) getItem(i)).value == 0 ? -7829368 : -16777216); // #888888
         return dropDownView;
      }

      @Override
      public final boolean isEnabled(int i) {
         return ((OptionItem) getItem(i)).value != 0;
      }
   }

   @Override
   public final ViewGroup createView(Context context, HashMap hashMap) {
      ViewGroup createView = super.createView(context, hashMap);
      ViewGroup viewGroup = (LinearLayout) createView.findViewById(R.id.childLayout);

      Spinner spinner = new Spinner(context);
      this.spinner = spinner;
      String[] args = new String[1];
      String str = this.code;
      args[0] = str;
      ArrayList<OptionItem> queryItems = OptionItem.queryItems("select code,description,1 as value from form_options where form_code=? order by weight,description", args);
      OptionAdapter optionAdapter = new OptionAdapter(context, queryItems);
      optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      String string = context.getString(R.string.none);
      OptionItem optionItem = new OptionItem("", string);
      optionItem.value = 1.0;
      optionAdapter.insert(optionItem, 0);

      int i = 0;
      while (true) {
         if (i >= optionAdapter.getCount()) {
            i = -1;
            break;
         } else if (hashMap.containsKey(str + ";" + ((OptionItem) optionAdapter.getItem(i)).code)) {
            break;
         } else {
            i++;
         }
      }

      this.spinner.setAdapter(optionAdapter);

      if (i != -1) {
         this.spinner.setSelection(i);
      }

      this.spinner.setOnItemSelectedListener(this.selectionListener);

      viewGroup.addView(this.spinner);
      return createView;
   }

   public SpinnerItem(Cursor cursor, int formResultId, String code) {
      super(cursor, formResultId, code);
   }
}
