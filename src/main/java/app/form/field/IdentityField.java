/*
 * Builds a form input for an identity document and keeps it checked and saved as it is edited. The
 * input has a type spinner, a document number box and a red error line. The stored value has the
 * form "type:number". It is split apart when the view is built and joined again on every edit. It
 * is then written to form_result_details when a result id exists, and passed to the listener.
 * Changing the type changes the box's length and keyboard. It then re-runs the text watcher so the
 * saved value and the error line follow the new type.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.db.ApiClient;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;
import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class IdentityField extends FormItem {
	public Spinner typeSpinner;
	public EditText documentEdit;
	public TextView errorView;

	public IdentityField(Cursor cursor, int result_id, String scanner_code) {
		super(cursor, result_id, scanner_code);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final ViewGroup createView(Context context, HashMap results) {
		ViewGroup layout = super.createView(context, results);
		// pone el hijo
		LinearLayout childLayout=(LinearLayout) layout.findViewById(R.id.childLayout);
		// agrega Spinner para el tipo del documento de identidad
		typeSpinner=new Spinner(context);
		// The adapter starts empty and is filled from the IDENTITY_TYPES setting below.
		ArrayAdapter<OptionItem> adapter=OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, context,new ArrayList<OptionItem>());
		// pares codigo;descripcion separados por ';'
		String[] types=UserSession.getInstance(context).settings.getString("IDENTITY_TYPES", "R;RUC;C;CEDULA;D;DOCUMENT").split(";");
		// The setting is read as code/description pairs, and a trailing unpaired element is
		// ignored. For example, the default splits into 6 parts, so i takes the values 0, 2 and 4
		// and three options are made. With 5 parts, i only takes 0 and 2.
		for(int i=0;i<types.length-1;i+=2)
		{
			adapter.add(new OptionItem(types[i],types[i+1]));
		}
		// The listener is attached before the edit box exists, which is why the callback checks
		// documentEdit for null.
		typeSpinner.setOnItemSelectedListener(selectionListener);
		typeSpinner.setAdapter(adapter);
		childLayout.addView(typeSpinner);
		// agrega edit 
		documentEdit=new EditText(context);
		documentEdit.setHint(R.string.document);
		documentEdit.addTextChangedListener(documentWatcher);
		childLayout.addView(documentEdit);
		// agrega mensaje de error
		errorView=new TextView(context);
		errorView.setTextColor(Color.RED);
		errorView.setVisibility(View.GONE);
		childLayout.addView(errorView);
		// carga el valor
		if(results.containsKey(code))
		{
			String value=(String) results.get(code);
			if(value==null) value="";
			// A limit of -1 keeps empty parts. So "C:" gives 2 parts, with type C and an empty
			// number. A plain "123" gives 1 part and loads only the number. A value with more
			// colons, such as "a:b:c", loads nothing.
			String[] value_parts=value.split(":",-1);
			// codigo del tipo 
			int adapter_index;
			switch(value_parts.length)
			{
			case 2:
				adapter_index=OptionItem.indexOfCodeInAdapter(adapter, value_parts[0]);
				// An unknown type code leaves the spinner on its first entry.
				if(adapter_index!=-1) typeSpinner.setSelection(adapter_index);
				// valor 
				documentEdit.setText(value_parts[1]);
				break;
			case 1:
				documentEdit.setText(value_parts[0]);
				break;
			}
		}
		return layout;
	}
	public final AdapterView.OnItemSelectedListener selectionListener=new AdapterView.OnItemSelectedListener(){
		public final void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
			if(documentEdit==null) return;
			// configura el campo segun el tipo
			String type_code=((OptionItem)typeSpinner.getSelectedItem()).code;
			if("C".equals(type_code))
			{
				// Type C allows digits only, up to 10 characters. Type R allows digits only, up to
				// 13. Any other type allows free text up to 25 characters, with suggestions turned
				// off.
				documentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
				documentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if("R".equals(type_code))
			{
				documentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
				documentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else
			{
				documentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
				documentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			// The current text is re-checked and re-saved under the newly selected type code.
			documentWatcher.afterTextChanged(documentEdit.getText());
		}
		public final void onNothingSelected(AdapterView<?> p){ }
	};
	public final TextWatcher documentWatcher=new TextWatcher(){
		public final void afterTextChanged(Editable e) {
			// obtiene valor 
			String type_code=((OptionItem)typeSpinner.getSelectedItem()).code;
			String value=e.toString();
			// valida 
			try 
			{
				// An empty number is never checked, so the error line is hidden while the box is
				// blank.
				if(!ApiClient.isEmpty(value))
				{
					if("C".equals(type_code)) SoundPlayer.validateCedula(typeSpinner.getContext(), value);
					else if("R".equals(type_code)) SoundPlayer.validateRuc(typeSpinner.getContext(), value);
				}
				// This line is reached only when no check threw, so it clears an earlier error. A
				// thrown message is shown in the catch instead.
				errorView.setVisibility(View.GONE);
			} 
			catch (Exception err){ errorView.setText(err.getMessage()); errorView.setVisibility(View.VISIBLE); }
			// envia el valor cambiado
			if(resultId!=0) ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?"
					,new Object[]{ type_code+":"+value,resultId,code});
			if(listener!=null) listener.onValueChanged(IdentityField.this, null, type_code+":"+value);
		}
		public final void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public final void validate(Context context,int result_detail_id,String value) throws Exception{
		super.validate(context,result_detail_id,value);
		// si tiene documento
		if(value==null) return;
		// A limit of 2 keeps any later colons inside the number. "R:12:3" gives type R and number
		// "12:3", while "X" gives an empty number.
		String[] parts=value.split(":",2);
		String type=parts[0],doc=parts.length>1?parts[1]:"";
		// An empty number passes when the field is optional. When it is required, the C and R
		// checks receive it, and other types reject it as invalid.
		if(!required && doc.length()<=0) return ;
		try
		{
			if("C".equals(type)) SoundPlayer.validateCedula(context, doc);
			else if("R".equals(type)) SoundPlayer.validateRuc(context, doc);
			else if(ApiClient.isEmpty(doc)) throw new Exception(context.getString(R.string.invalid_value));
		}
		catch(Exception err)
		{
			// Each error is thrown again with the field description in front, so the message names
			// the field.
			throw new Exception(this.description+": "+err.getMessage());
		}
	}
}
