/*
 * Implements a single-choice form field as a Spinner of form_options rows with a leading none
 * entry. The saved choice is found through code;optionCode keys. Each later pick clears the
 * checked flag on all of this field's result rows, sets it on the chosen option's row, and reports
 * the option code and label to the SelectionListener.
 */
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
            SQLiteDatabase db = ApiClient.database;
            int formResultId = formItem.resultId;
            String formCode = formItem.code;
            // Clearing first means a previously chosen option does not stay checked next to the
            // new one. Picking the none entry targets rows whose option code is empty.
            db.execSQL("update form_result_details set checked=0 where form_result_id=? and form_code=?", new Object[]{formResultId, formCode});
            ApiClient.database.execSQL("update form_result_details set checked=1 where form_result_id=? and form_code=? and form_option_code=?", new Object[]{Integer.valueOf(formItem.resultId), formCode, optionItem.code});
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

   /**
    * Entries whose value is 0 are shown grey in the drop-down and cannot be chosen.
    */
   public static final class OptionAdapter extends ArrayAdapter<OptionItem> {
      public OptionAdapter(Context context, ArrayList<OptionItem> options) {
         super(context, android.R.layout.simple_spinner_item, options);
      }

      @Override
      public final View getDropDownView(int position, View view, ViewGroup viewGroup) {
         View dropDownView = super.getDropDownView(position, view, viewGroup);
         ((TextView) dropDownView).setTextColor(((OptionItem) getItem(position)).value == 0 ? -7829368 : -16777216); // #888888
         return dropDownView;
      }

      @Override
      public final boolean isEnabled(int position) {
         return ((OptionItem) getItem(position)).value != 0;
      }
   }

   @Override
   public final ViewGroup createView(Context context, HashMap values) {
      ViewGroup formView = super.createView(context, values);
      ViewGroup childLayout = (LinearLayout) formView.findViewById(R.id.childLayout);

      Spinner spinner = new Spinner(context);
      this.spinner = spinner;
      String[] args = new String[1];
      String formCode = this.code;
      args[0] = formCode;
      // The constant 1 as value gives every option a non-zero value, so OptionAdapter enables all
      // of them.
      ArrayList<OptionItem> options = OptionItem.queryItems("select code,description,1 as value from form_options where form_code=? order by weight,description", args);
      OptionAdapter optionAdapter = new OptionAdapter(context, options);
      optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      String noneLabel = context.getString(R.string.none);
      OptionItem optionItem = new OptionItem("", noneLabel);
      // A non-zero value keeps the none entry selectable; left at 0, isEnabled would disable it.
      optionItem.value = 1.0;
      // Inserted at position 0 after the query, so adapter positions run one ahead of query order.
      optionAdapter.insert(optionItem, 0);

      // Finds the first entry whose code;optionCode key is in the saved values, testing the none
      // entry first as code; alone. With options A and B and a saved key for B, the index is 2.
      // With no match the index is -1 and the spinner keeps its first entry.
      int selectedIndex = 0;
      while (true) {
         if (selectedIndex >= optionAdapter.getCount()) {
            selectedIndex = -1;
            break;
         } else if (values.containsKey(formCode + ";" + ((OptionItem) optionAdapter.getItem(selectedIndex)).code)) {
            break;
         } else {
            selectedIndex++;
         }
      }

      this.spinner.setAdapter(optionAdapter);

      if (selectedIndex != -1) {
         this.spinner.setSelection(selectedIndex);
      }

      this.spinner.setOnItemSelectedListener(this.selectionListener);

      childLayout.addView(this.spinner);
      return formView;
   }

   public SpinnerItem(Cursor cursor, int formResultId, String source) {
      super(cursor, formResultId, source);
   }
}
