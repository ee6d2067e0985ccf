/*
 * Chains three spinners (province, canton, district) over the geo_areas table, with each level
 * listing the children of the code picked above it. The stored value is the chosen codes joined by
 * slashes; createView splits it to preselect each level. The shared listener reloads the next
 * level, saves getValue to form_result_details and notifies the SelectionListener. It ignores
 * selections while the updating flag is set.
 */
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
   /**
    * A level's position in this list equals its spinner's tag. The listener reads that tag to find
    * the next level.
    */
   public final ArrayList<GeoLevel> geoLevels = new ArrayList<GeoLevel>();
   public boolean updating = false;

   @Override
   public final ViewGroup createView(Context context, HashMap values) {
      ViewGroup formView = super.createView(context, values);
      ViewGroup childLayout = (LinearLayout) formView.findViewById(R.id.childLayout);
      ArrayList<GeoLevel> levels = this.geoLevels;
      // Only the province level follows the item's required flag. Canton and district are always
      // treated as required, so they get a none entry only when no rows match.
      levels.add(new GeoLevel(context.getString(R.string.province), "province", new Spinner(context), this.required));
      levels.add(new GeoLevel(context.getString(R.string.canton), "canton", new Spinner(context), true));
      levels.add(new GeoLevel(context.getString(R.string.district), "district", new Spinner(context), true));

      this.updating = true;
      String formCode = this.code;

      String savedValue;
      if (values.containsKey(formCode)) {
         savedValue = (String) values.get(formCode);
      } else {
         savedValue = null;
      }
      if (savedValue == null)
         savedValue = "";

      // The limit keeps at most one part per level. For saved P1/C2, province loads all areas and
      // selects P1, and canton loads the children of P1 and selects C2. District has no saved
      // parent, so it gets no options. An empty saved value yields one empty part, so only the
      // province list loads.
      String[] levelCodes = savedValue.split("/", levels.size());

      for (int i = 0; i < levels.size(); i++) {
         GeoLevel geoLevel = (GeoLevel) levels.get(i);
         String levelCode = null;

         TextView labelView = new TextView(context);
         labelView.setText(geoLevel.label);
         childLayout.addView(labelView);

         Spinner spinner = geoLevel.spinner;
         spinner.setTag(Integer.valueOf(i));
         spinner.setOnItemSelectedListener(this.levelSelectedListener);

         childLayout.addView(spinner);

         if (i < levelCodes.length) {
            levelCode = levelCodes[i];
         } else {
            levelCode = "";
         }

         geoLevel.selectedCode = levelCode;

         String parentCode;
         // A parent exists only for levels after the first that have a saved code above them.
         // Other levels stay empty until a level above is picked.
         if (i <= 0 || i >= levelCodes.length) {
            parentCode = null;
         } else {
            parentCode = levelCodes[i - 1];
         }

         if (i == 0) {
            geoLevel.loadOptions(context, null);
         } else if (parentCode != null) {
            geoLevel.loadOptions(context, parentCode);
         }
      }

      this.updating = false;

      return formView;
   }

   /**
    * Walks the levels in order, stops at the first spinner with no selected item and skips empty
    * codes. With P1 and C2 chosen and district unloaded, the result is P1/C2; with only none
    * entries chosen, it is empty.
    */
   public final String getValue() {
      StringBuilder sb = new StringBuilder();

      int i = 0;
      while (true) {
         ArrayList<GeoLevel> levels = this.geoLevels;
         if (i >= levels.size()) {
            return sb.toString();
         }
         Spinner spinner = ((GeoLevel) levels.get(i)).spinner;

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

         int nextIndex = i + 1;
         i = nextIndex;
      }
   }

   public final AdapterView.OnItemSelectedListener levelSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
         GeoAreaItem geoAreaItem = GeoAreaItem.this;
         if (geoAreaItem.updating) {
            return;
         }

         int levelIndex = (Integer) adapterView.getTag();
         OptionItem optionItem = (OptionItem) adapterView.getSelectedItem();

         ArrayList<GeoLevel> levels = geoAreaItem.geoLevels;
         // Only the next level is reloaded, using the chosen code as its parent. That level's
         // saved selectedCode is selected again if it appears among the new options.
         if (levelIndex < levels.size() - 1) {
            ((GeoLevel) levels.get(levelIndex + 1)).loadOptions(adapterView.getContext(), optionItem.code);
         }

         if (geoAreaItem.resultId != 0) {
            // getValue is read after the reload, so it sees the next level's new adapter.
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

      public GeoLevel(String labelText, String levelType, Spinner spinner, boolean isRequired) {
         this.label = labelText;
         this.type = levelType;
         this.selectedCode = null;
         this.spinner = spinner;
         this.required = isRequired;
      }

      /**
       * A null parent lists every active area of this level's type; otherwise only that parent's
       * children are listed. A none entry with an empty code goes first for optional levels, or
       * when nothing matches, so a loaded spinner always has at least one entry. The list from
       * queryItems is changed in place.
       */
      public final void loadOptions(Context context, String parentCode) {
         List options;

         String levelType = this.type;
         if (parentCode == null) {
            options = OptionItem.queryItems("select code,description from geo_areas where status=1 and type=? order by description", new String[]{levelType});
         } else {
            options = OptionItem.queryItems("select code,description from geo_areas where status=1 and type=? and parent_code=? order by  description", new String[]{levelType, parentCode});
         }

         if (!this.required || options.size() == 0) {
            options.add(0, new OptionItem("", context.getString(R.string.none)));
         }

         ArrayAdapter spinnerAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, context, options);

         Spinner spinner = this.spinner;
         spinner.setAdapter(spinnerAdapter);

         String savedCode = this.selectedCode;
         if (savedCode != null) {
            int selectedIndex = OptionItem.indexOfCodeInAdapter(spinnerAdapter, savedCode);
            if (selectedIndex != -1) {
               spinner.setSelection(selectedIndex);
            }
         }
      }
   }

   public GeoAreaItem(Cursor cursor, int resultId, String source) {
      super(cursor, resultId, source);
   }
}
