/*
 * Shows a form field's options as a radio group and saves the chosen one. The options come from
 * form_options ordered by weight, then description. An option starts checked when the results map
 * holds the key "fieldCode;optionCode". When an option is checked, the matching
 * form_result_details row is flagged and the listener receives the option code and its text.
 * collectRadios gathers every radio button under a layout.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.db.ApiClient;
import app.db.UiUtils;
import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class RadioField extends FormItem {
	public RadioField(Cursor cursor, int result_id, String scanner_code) {
		super(cursor, result_id, scanner_code);
	}

    @Override
    public final ViewGroup createView(Context context, HashMap results) {
		ViewGroup layout = super.createView(context, results);
		// pone el hijo
		LinearLayout childLayout = (LinearLayout) layout.findViewById(R.id.childLayout);
		// crea el grupo de opciones
		RadioGroup group=new RadioGroup(context);
		// Each group and button gets a new id from the shared counter, which RadioGroup needs to
		// track which button is checked.
		group.setId(UiUtils.nextId++);
		// carga las opciones 
		Cursor options=ApiClient.database.rawQuery("select * from form_options where form_code=? order by weight,description",new String[]{code});
		RadioButton rb;
		String radio_code,code_concat;
		while(options.moveToNext())
		{
			radio_code=options.getString(options.getColumnIndex("code"));
			rb=new RadioButton(context);
            rb.setId(UiUtils.nextId++);
            rb.setText(options.getString(options.getColumnIndex("description")));
			rb.setTag(radio_code);
			code_concat=code+";"+radio_code;
			// The initial check is made before the listener is attached, so loading a saved choice
			// neither writes to the database nor notifies the listener.
			if(results.containsKey(code_concat)) rb.setChecked(true);
			rb.setOnCheckedChangeListener(checkListener);
			group.addView(rb);
		}
		options.close();
		childLayout.addView(group);
		return layout;
	}
    public final CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener(){
		public final void onCheckedChanged(CompoundButton button, boolean checked) {
			// Unchecking is ignored, because the newly checked button carries the change.
			if(checked)
			{
				String option_code=(String) button.getTag();
				if(resultId!=0)
				{
					// All option rows of this field are cleared first and then only the chosen one
					// is set. This keeps exactly one row checked when option rows exist.
					ApiClient.database.execSQL("update form_result_details set checked=0 where form_result_id=? and form_code=?"
							,new Object[]{resultId,code});
					ApiClient.database.execSQL("update form_result_details set checked=1 where form_result_id=? and form_code=? and form_option_code=?"
							,new Object[]{resultId,code,option_code});
				}
				// llama al listener
				if(listener!=null) listener.onValueChanged(RadioField.this, option_code, button.getText().toString());
			}
		}
	};

    /**
     * The search is depth-first. Nested groups are searched in child order and each RadioButton
     * found is appended.
     */
    public final void collectRadios(ViewGroup layout,ArrayList arrayList)
    {
        RadioButton rb;
        ViewGroup sub_layout;
        for(int i=0,n=layout.getChildCount();i<n;i++)
		{
			View v=layout.getChildAt(i);
			if(v instanceof ViewGroup)
			{
				sub_layout=(ViewGroup) v;
				collectRadios(sub_layout,arrayList);
			}
			else if(v instanceof RadioButton)
			{
				rb=(RadioButton) v;
				arrayList.add(rb);
			}
		}
    }
}
