package app.form.field;

import android.content.Context;
import android.database.Cursor;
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
import java.util.List;

public final class GeoAreaItem extends FormItem {
   public final ArrayList<GeoLevel> geoLevels = new ArrayList<GeoLevel>();
   public boolean updating = false;

   @Override
   public final ViewGroup createView(Context context, HashMap hashMap) {
      ViewGroup createView = super.createView(context, hashMap);
      ViewGroup viewGroup = (LinearLayout) createView.findViewById(R.id.childLayout);
      ArrayList<GeoLevel> arrayList = this.geoLevels;
      arrayList.add(new GeoLevel(context.getString(R.string.province), "province", new Spinner(context), this.required));
      arrayList.add(new GeoLevel(context.getString(R.string.canton), "canton", new Spinner(context), true));
      arrayList.add(new GeoLevel(context.getString(R.string.district), "district", new Spinner(context), true));

      this.updating = true;
      String str = this.code;

      String str2;
      if (hashMap.containsKey(str)) {
         str2 = (String) hashMap.get(str);
      } else {
         str2 = null;
      }
      if (str2 == null)
         str2 = "";

      String[] split = str2.split("/", arrayList.size());

      for (int i = 0; i < arrayList.size(); i++) {
         GeoLevel geoLevel = (GeoLevel) arrayList.get(i);
         String str3 = null;

         TextView textView = new TextView(context);
         textView.setText(geoLevel.label);
         viewGroup.addView(textView);

         Spinner spinner = geoLevel.spinner;
         spinner.setTag(Integer.valueOf(i));
         spinner.setOnItemSelectedListener(this.levelSelectedListener);

         viewGroup.addView(spinner);

         if (i < split.length) {
            str3 = split[i];
         } else {
            str3 = "";
         }

         geoLevel.selectedCode = str3;

         String parentCode;
         if (i <= 0 || i >= split.length) {
            parentCode = null;
         } else {
            parentCode = split[i - 1];
         }

         if (i == 0) {
            geoLevel.loadOptions(context, null);
         } else if (parentCode != null) {
            geoLevel.loadOptions(context, parentCode);
         }
      }

      this.updating = false;

      return createView;
   }

   public final String getValue() {
      StringBuilder sb = new StringBuilder();

      int i = 0;
      while (true) {
         ArrayList<GeoLevel> arrayList = this.geoLevels;
         if (i >= arrayList.size()) {
            return sb.toString();
         }
         Spinner spinner = ((GeoLevel) arrayList.get(i)).spinner;

         OptionItem optionItem = (OptionItem) spinner.getSelectedItem();
         if (optionItem == null) {
            return sb.toString();
         }
         if (!ApiClient.isEmpty(optionItem.code)) {
            if (sb.length() > 0) {
               sb.append("/");
            }
            sb.append(optionItem.code);
         }

         int i2 = i + 1;
         i = i2;
      }
   }

   public final AdapterView.OnItemSelectedListener levelSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
         GeoAreaItem geoAreaItem = GeoAreaItem.this;
         if (geoAreaItem.updating) {
            return;
         }

         int intValue = (Integer) adapterView.getTag();
         OptionItem optionItem = (OptionItem) adapterView.getSelectedItem();

         ArrayList<GeoLevel> arrayList = geoAreaItem.geoLevels;
         if (intValue < arrayList.size() - 1) {
            ((GeoLevel) arrayList.get(intValue + 1)).loadOptions(adapterView.getContext(), optionItem.code);
         }

         if (geoAreaItem.resultId != 0) {
            ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?", new Object[]{geoAreaItem.getValue(), Integer.valueOf(geoAreaItem.resultId), geoAreaItem.code});
         }
         SelectionListener selectionListener = geoAreaItem.listener;
         if (selectionListener != null) {
            selectionListener.onValueChanged(geoAreaItem, (String) null, geoAreaItem.getValue());
         }
      }

      @Override
      public final void onNothingSelected(AdapterView<?> adapterView) {
      }
   };

   public static final class GeoLevel {
      public final boolean required;
      public final Spinner spinner;
      public final String label;
      public String selectedCode;
      public final String type;

      public GeoLevel(String str, String str2, Spinner spinner, boolean z) {
         this.label = str;
         this.type = str2;
         this.selectedCode = null;
         this.spinner = spinner;
         this.required = z;
      }

      public final void loadOptions(Context context, String str) {
         List queryItems;

         String str3 = this.type;
         if (str == null) {
            queryItems = OptionItem.queryItems("select code,description from geo_areas where status=1 and type=? order by description", new String[]{str3});
         } else {
            queryItems = OptionItem.queryItems("select code,description from geo_areas where status=1 and type=? and parent_code=? order by  description", new String[]{str3, str});
         }

         if (!this.required || queryItems.size() == 0) {
            queryItems.add(0, new OptionItem("", context.getString(R.string.none)));
         }

         ArrayAdapter spinnerAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, context, queryItems);

         Spinner spinner = this.spinner;
         spinner.setAdapter(spinnerAdapter);

         String str4 = this.selectedCode;
         if (str4 != null) {
            int indexOfCodeInAdapter = OptionItem.indexOfCodeInAdapter(spinnerAdapter, str4);
            if (indexOfCodeInAdapter != -1) {
               spinner.setSelection(indexOfCodeInAdapter);
            }
         }
      }
   }

   public GeoAreaItem(Cursor cursor, int i, String str) {
      super(cursor, i, str);
   }
}
