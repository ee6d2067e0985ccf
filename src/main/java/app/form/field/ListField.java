/*
 * Edits a form field made of many rows, each kept in form_result_detail_lists under this field's
 * result and detail ids. Without a reference sub-form, the add button and each row open a dialog.
 * That dialog builds sub fields from the form's subN_code columns, collects their changes in
 * pendingValues, and on save validates them and inserts or updates the row. With a reference
 * sub-form, the add button opens the list reference editor instead. Row views are kept in step
 * through RowCallbacks. createView sets the context and the list layout before reloading rows,
 * because the binder needs both.
 */
package app.form.field;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.IdItem;
import app.invoice.UserSession;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.forms.ListReferenceEditActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ListField extends TextField {
	public LinearLayout listLayout;
	public Button addButton;
	/**
	 * This is the form_result_details row id for this field, looked up once in the constructor.
	 */
	public final int detailId;
	/**
	 * True when the sub form named in sub0_code has type 10. In that case sub0 is skipped in the
	 * dialog and editing moves to another screen.
	 */
	public final boolean hasSubItems;
	public RowCallbacks rowCallbacks;

	public final ArrayList subFields=new ArrayList();
	/**
	 * Holds column-to-value pairs for the row being edited, keyed like "sub2_code" and
	 * "sub2_value". The same object is passed straight to insert and update, so every key must be
	 * a table column.
	 */
	public final ContentValues pendingValues=new ContentValues();
	public Context context;
	/**
	 * Holds the IdItems shown, filled in the same order as reloadRows reads them, newest first.
	 */
	public final ArrayList rows=new ArrayList();
	public final View.OnClickListener addClickListener=new View.OnClickListener(){
		public final void onClick(View view) {
			// si tiene subitems 
			if(hasSubItems)
			{
				// abre la edicion de referencias
				view.getContext().startActivity(new Intent(view.getContext(),ListReferenceEditActivity.class)
						.putExtra("form_code", code)
						.putExtra("form_description", description)
						.putExtra("form_result_id", resultId)
						.putExtra("form_result_detail_id", detailId));
			}
			else  showEditDialog(null);
		}
	};
	public IdItem selectedRow;
	public final View.OnClickListener rowClickListener=new View.OnClickListener(){
		public final void onClick(View view) {
			IdItem item=(IdItem) view.getTag();
			// abre el dialogo de edicion
			showEditDialog(item);
		}
	};
	public final SelectionListener valueListener=new SelectionListener(){
		public final void onValueChanged(FormItem field, String id, String value) {
			// For a check list, the tags of all ticked boxes are joined with commas. For example,
			// with ticked tags "A" and "C", sub1_value becomes "A,C".
			if(field instanceof CheckListItem)
			{
				// recupera todos los checkbox 
				ArrayList cbs=new ArrayList();
				((CheckListItem)field).collectCheckBoxes(field.layout, cbs);
				StringBuilder b=new StringBuilder();
				for(Iterator it=cbs.iterator();it.hasNext();)
				{
					CheckBox cb =(CheckBox) it.next();
					if(cb.isChecked())
					{
						if(b.length()>0) b.append(",");
						b.append((String)cb.getTag());
					}
				}
				pendingValues.put(field.source+"_value", b.toString());
			}
			else pendingValues.put(field.source+"_value", id!=null?id:value);
		}
	};

	@Override
	public final ViewGroup createView(Context context, HashMap results) {
		this.context=context;
		ViewGroup top_layout=super.createView(context, results);
		listLayout=(LinearLayout) top_layout.findViewById(R.id.childLayout);
		// pone el boton
		addButton=new Button(this.context);
		addButton.setText(hasSubItems?R.string.edit_items:R.string.add_item);
		addButton.setOnClickListener(this.addClickListener);
		listLayout.addView(addButton);
		// sin subelementos las filas se muestran con el texto formateado
		if(!hasSubItems) rowCallbacks=new RowBinder(this);
		// recarga las lineas
		reloadRows();
		return top_layout;
	}
	@Override
	public final void validate(Context context, int result_detail_id, String value)
			throws Exception {
		// verifica si tiene algun item marcado o no
		int count=DatabaseHelper.queryInt("select count(*) from form_result_detail_lists where form_result_detail_id=?",new String[]{String.valueOf(result_detail_id)}); 
		// si es obligatorio y no tiene elementos
		if(required && count==0)
		{
			throw new Exception(description+": "+context.getString(R.string.should_be_defined_fmt, context.getString(R.string.items)));
		}
		// actualiza el valor usando el campo value
		if(ApiClient.isEmpty(value)) ApiClient.database.execSQL("update form_result_details set value=? where _id=?",new String[]{context.getString(R.string.selected_items)+": "+count,String.valueOf(result_detail_id)});
	}
	public ListField(Cursor cursor, int result_id, String scanner_code) {
		super(cursor, result_id, scanner_code);
		// recupera el id del detalles
		this.detailId=DatabaseHelper.queryInt("select _id from form_result_details where form_result_id=? and form_code=?",new String[]{String.valueOf(result_id),code});
		// verifica si el primer hijo es una referencia
		this.hasSubItems=DatabaseHelper.queryInt("select b.type from forms a inner join forms b on b.code=a.sub0_code where a.code=?",new String[]{code})==10;
	}
	public final void loadSubField(LinearLayout list_layout, String source, String field_code) {
		if(ApiClient.isEmpty(field_code)) return;
		int field_type=DatabaseHelper.queryInt("select type from forms where code=?",new String[]{field_code});
		// Sub fields of types 11, 6 and 9 are not shown in the edit dialog.
		if(field_type==11) return;
		if(field_type==6) return;
		if(field_type==9) return;
		FormItem field_def;
		LinearLayout.LayoutParams wc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		HashMap results=new HashMap();
		// The query forces required to 1 and images_importance to 0 for every sub field shown in
		// the dialog.
		Cursor field_cursor=ApiClient.database.rawQuery("select *,0 as images_importance,1 as required from forms where code=?",new String[]{field_code});
		try
		{
			if(field_cursor.moveToNext())
			{
				// A result id of 0 keeps the sub field from writing to form_result_details,
				// because its subclasses only update when resultId is non-zero. Its changes reach
				// pendingValues through valueListener instead.
				field_def=FormItem.create(field_cursor, 0, source);
				// pone los valores
				String value=pendingValues.containsKey(source+"_value")?pendingValues.getAsString(source+"_value"):null;
				if(!ApiClient.isEmpty(value)) 
				{
					// si es simple
					if(FormItem.isSimpleType(field_def.type))
					{
						// separa por comas
						String[] codes=value.split(",");
						for(String code:codes) 
							try {	results.put(field_def.code+";"+code,"1"); } 
						catch (Exception e) {
						}
					}
					else results.put(field_def.code,value);
				}
				field_def.listener=valueListener;
				// crea la vista
				list_layout.addView(field_def.createView(this.context,results), wc);
				// pone la vista 
				this.subFields.add(field_def);
			}
		}
		finally
		{
			field_cursor.close();
		}
	}
	public final void showEditDialog(IdItem selected_item) {
		// This is the upper bound on the subN column index read and shown.
		int max_subs=UserSession.getInstance(this.context).settings.getInt(4,"FORMS.MAX_FORMS_IN_LIST");
		// selecciona la linea 
		this.selectedRow=selected_item;
		// recupera la vista de todos los items
		View sv=LayoutInflater.from(this.context).inflate(R.layout.scroll_view, null);
		final LinearLayout mainLayout=(LinearLayout) sv.findViewById(R.id.mainLayout);
		// elimina la lista de campos
		this.subFields.clear();
		// Both lists are cleared so fields and values from a previous dialog do not leak into this
		// one.
		this.pendingValues.clear();
		// recupera el detalle
		int start_index=(this.hasSubItems?1:0);
		if(this.selectedRow!=null)
		{
			Cursor detail=ApiClient.database.rawQuery("select * from form_result_detail_lists where _id=?",new String[]{String.valueOf(this.selectedRow.id)});
			if(detail.moveToNext())
			{
				for(int i=start_index;i<max_subs;i++)
				{
					String field="sub"+i+"_code",field2="sub"+i+"_value";
					// A saved pair is restored only when both its code and its value are non-null.
					if(!detail.isNull(detail.getColumnIndex(field)) && !detail.isNull(detail.getColumnIndex(field2)))
					{
						this.pendingValues.put(field, detail.getString(detail.getColumnIndex(field)));
						this.pendingValues.put(field2, detail.getString(detail.getColumnIndex(field2)));
					}
				}
			}
			detail.close();
		}
		// recupera la lista de campos
		String field,source;
		Cursor fc=ApiClient.database.rawQuery("select * from forms where code=?",new String[]{this.code});
		try
		{
			if(fc.moveToNext())
			{
				// Sub field i comes from column subI_code of this field's forms row, and empty
				// codes are skipped by loadSubField.
				for(int i=start_index;i<max_subs;i++)
				{
					source="sub"+i;field=source+"_code";
					// carga el subcampo
					this.loadSubField(mainLayout,source, fc.getString(fc.getColumnIndex(field)));
				}
			}
		}
		finally
		{
			fc.close();
		}
		// muestra la ventana 
		final AlertDialog alert=UiUtils.createViewDialog(this.context, this.description, sv, R.string.save, R.string.remove, null, new DialogInterface.OnClickListener(){
			public final void onClick(DialogInterface arg0, int arg1) {
				if(selectedRow==null) return;
				ApiClient.database.execSQL("delete from form_result_detail_lists where _id=?",new String[]{String.valueOf(selectedRow.id)});
				// elimina del listado 
				rows.remove(selectedRow);
				// invoca el evento de la fila eliminada
				if(rowCallbacks!=null) rowCallbacks.onRowRemoved(selectedRow);
				selectedRow=null;
				subFields.clear();
				pendingValues.clear();
			}
		},true);
		alert.show();
		// The save handler is replaced after show(), so that a validation error can return and
		// leave the dialog open.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
			public final void onClick(View argm0) {
				String source,value,code_field;
				StringBuilder formatted=new StringBuilder();
				try
				{
					for(Iterator it=subFields.iterator();it.hasNext();)
					{
						// valida todos los campos 
						FormItem field=(FormItem) it.next();
						value=pendingValues.containsKey(field.source+"_value")?pendingValues.getAsString(field.source+"_value"):null;
						// The detail id is 0 for an option field with no choice, and -100000
						// otherwise. The first failure stops the save and is shown as an error.
						field.validate(context, (FormItem.isSimpleType(field.type)&&ApiClient.isEmpty(value)?0:-100000), value);
						source=field.source;
						code_field=source+"_code";
						pendingValues.put(code_field, field.code);
						// agrega en el texto formateado
						if(formatted.length()>0) formatted.append("<br>");
						// Builds an HTML summary, for example "Size: <b>M</b><br>Color:
						// <b>red</b>". It is stored as formatted_value and used as the row label.
						formatted.append(field.description).append(": <b>").append(value).append("</b>");
					}
				}
				catch(Exception err)
				{
					UiUtils.showErrorDialog(context, err.getMessage());
					return;
				}
				// agrega el campo formateado
				pendingValues.put("formatted_value", formatted.toString());
				// actualiza el detalle 
				if(selectedRow==null)
				{
					// The new row gets a temporary id from minTempId, and the same id goes into
					// both the table and the IdItem.
					int id=DatabaseHelper.minTempId("form_result_detail_lists");
					pendingValues.put("_id",id);
					pendingValues.put("form_result_id",resultId);
					pendingValues.put("form_result_detail_id",detailId);
					// inserta
					ApiClient.database.insertOrThrow("form_result_detail_lists", null, pendingValues);
					// crea el item
					selectedRow=new IdItem(id,formatted.toString());
					// lo pone en el listado
					rows.add(selectedRow);
					// llama al evento
					if(rowCallbacks!=null) rowCallbacks.onRowAdded(selectedRow);
				}
				else
				{
					ApiClient.database.update("form_result_detail_lists", pendingValues, "_id=?",new String[]{String.valueOf(selectedRow.id)});
					// actualiza la descripcion
					selectedRow.label=formatted.toString();
					if(rowCallbacks!=null) rowCallbacks.onRowUpdated(selectedRow);
				}
				// Clearing state here stops the next dialog from updating this row by mistake.
				selectedRow=null;
				subFields.clear();
				pendingValues.clear();
				alert.dismiss();
			}
		});
	}
	public final void reloadRows() {
		ArrayList rows=this.rows;
		rows.clear();
		// Rows are read newest id first, and each one is handed to the callbacks together with the
		// open cursor.
		Cursor detail=ApiClient.database.rawQuery("select * from form_result_detail_lists where form_result_id=? and form_result_detail_id=? order by _id desc",new String[]{String.valueOf(this.resultId),String.valueOf(this.detailId)});
		while(detail.moveToNext())
		{
			IdItem item=new IdItem(detail.getInt(detail.getColumnIndex("_id")),detail.getString(detail.getColumnIndex("formatted_value")));
			rows.add(item);
			if(rowCallbacks!=null){
				rowCallbacks.onRowBound(this,item,detail);
			}
		}
		detail.close();
	}

	/**
	 * These are hooks for keeping row views in step with the rows list. Added, updated and removed
	 * are called from the edit dialog, and bound is called once per row from reloadRows.
	 */
	public abstract static class RowCallbacks {
		public abstract void onRowAdded(IdItem item);

		public abstract void onRowRemoved(IdItem item);

		public abstract void onRowUpdated(IdItem item);

		public abstract void onRowBound(ListField owner, IdItem item, Cursor cursor);
	}
}
