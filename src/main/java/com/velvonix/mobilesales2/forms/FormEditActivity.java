/*
 * Edits one stored form result. onCreate reads the header row from form_results, builds one
 * FormItem view per form that has detail rows, and restores saved answers, visibility, images and
 * display conditions from the database. Each answer change goes through formChangeListener, which
 * recomputes which dependent forms are visible and writes that back to form_result_details. When
 * the list enables it, visibilityUpdater disables options already chosen in earlier forms.
 * Confirming may fetch a previous result from the server and open a second FormEditActivity for a
 * follow-up comment form. Static pending listeners route activity results back to the field that
 * asked for them.
 */
package com.velvonix.mobilesales2.forms;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.form.field.CheckListItem;
import app.form.field.EditTextItem;
import app.form.field.FormItem;
import app.form.field.LookupField;
import app.form.field.RadioField;
import app.form.field.SpinnerItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.ImageList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEditActivity extends DatabaseViewActivity {
	/**
	 * Menu item ids. They share the values 201 and 202 with the dialog ids below, but menu ids and
	 * showDialog ids are separate namespaces, so the two sets never clash.
	 */
	private static final int CONFIRM_ID = 201;
	private static final int REMOVE_ID = 202;

	private static final int CONFIRM_DIALOG_ID = 201;
	private static final int REMOVE_DIALOG_ID = 202;

	/**
	 * Compared against the request_id extra of scan broadcasts. A broadcast with no request_id
	 * reads as 0 through getLongExtra, so it matches while this field is still 0.
	 */
	public long requestId;
	/**
	 * Row id in form_results, taken from the "id" extra. When the extra is absent it stays 0, the
	 * header query finds no row, and the header fields keep their defaults.
	 */
	public int formResultId = 0;
	/**
	 * Read from form_results. The value 6 adds the editable start and end time rows in onCreate.
	 */
	public int type;
	/**
	 * Timestamps in epoch seconds, converted with ApiClient.dateFromTimestamp. showTimePicker
	 * clamps them so that createDate never ends up after storeDate.
	 */
	public int createDate;
	public int storeDate;

	public String formListCode;
	public String commentFormListCode;
	public String customerCode;
	public String customerAddressCode;
	public double latitude;
	public double longitude;
	public boolean newCustomer;
	public boolean fastAction;
	public String documentCode;
	public TextView startTimeView;
	public TextView endTimeView;

	/**
	 * Set when any loaded form has an empty category code. It adds a leading "none" entry to the
	 * category spinner.
	 */
	public boolean hasEmptyCategory;
	/**
	 * True when form_lists.selected_options_control is 1. It turns on the posting of
	 * visibilityUpdater.
	 */
	public boolean selectedOptionsControl;
	/**
	 * Set by ConfirmClickListener once confirmation succeeds. onResume then finishes with a
	 * confirmed result, including after a follow-up comment form returns.
	 */
	public boolean confirmed;

	/**
	 * Both hold the same FormItems. formsByCode serves lookups by form code from conditions and
	 * image rows. formList keeps the query order (weight, then form_code), and visibilityUpdater
	 * relies on that order to decide which form keeps a shared option.
	 */
	public final HashMap formsByCode = new HashMap<String, FormItem>();
	public final ArrayList formList = new ArrayList();
	public Spinner categorySpinner;

	/**
	 * Stores each form's images in form_result_images, keyed by this result and by the form code
	 * that onCreate puts in the ImageList tag before attaching this listener.
	 */
	public final ImageList.ActionListener imageCallbacks = new ImageList.ActionListener() {
		@Override
		public int registerImage(ImageList imageList, String fileName) {
			// The id comes from DatabaseHelper.minTempId for the table. It is returned to
			// ImageList, which later passes it back to onImageRemoved.
			int imageId = DatabaseHelper.minTempId("form_result_images");
			final ContentValues values = new ContentValues();
			values.put("_id", imageId);
			values.put("file_name", fileName);
			values.put("form_code", (String) imageList.getTag());
			values.put("form_result_id", formResultId);
			ApiClient.database.insert("form_result_images", null, values);
			return imageId;
		}

		@Override
		public void onImagesChanged() {
		}

		@Override
		public void onImageRemoved(int imageId) {
			// Only the database row is deleted here.
			ApiClient.database.delete("form_result_images", "_id=?", new String[]{ String.valueOf(imageId) } );
		}

		@Override
		public boolean canEdit(ImageList imageList) {
			return true;
		}
	};
	
	public final Handler handler = new Handler();

	@Override
	public final void onBackPressed() {
		// For documents not made for a new customer, with DOCUMENT.REMOVE_ON_LEAVE on (the default
		// is true), back offers "continue" or "remove". Remove opens the REMOVE_DIALOG_ID
		// confirmation, so leaving takes a second confirmation and the activity stays open if it
		// is cancelled.
		if (!newCustomer && UserSession.getInstance(this).settings.getBoolean("DOCUMENT.REMOVE_ON_LEAVE", true)) {
			UiUtils.createSimpleDialog(this, getString(R.string.editing), getString(R.string.continue_to_edit_or_remove_document_fmt, documentCode), R.string.continue_to_edit, R.string.remove, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(REMOVE_DIALOG_ID);
				}
			}, true).show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the whole screen in one pass: header, category spinner, form views, images,
	 * conditions, scan receiver. The order matters: forms must be in formsByCode before images and
	 * conditions are attached to them.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fastAction = getIntent().getBooleanExtra("fast_action", false);
		formResultId = getIntent().getIntExtra("id", 0);
		formListCode = "";
		documentCode = "";
		newCustomer = getIntent().getBooleanExtra("new_customer", false);

		// One row by _id: form_results joined to customers, with the name column appended by
		// CommonHelpers.appendCustomerNameColumn as customer_name, and to form_lists for the
		// comment list code, the list comment and the option-control flag.
		Cursor cursor = ApiClient.database.rawQuery(androidx.fragment.app.CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, new StringBuilder("select a.*,b."), " as customer_name,c.comment_form_list_code,c.comment as lcomment,c.selected_options_control from form_results a left join customers b on b.code=a.customer_code left join form_lists c on c.code=a.form_list_code where a._id=?"), new String[]{ String.valueOf(formResultId) } );
		if (cursor.moveToNext()) {
			setTitle(cursor.getString(cursor.getColumnIndex("code")));
			// A 3 dp padding on each side of the header block.
			final int p = ApiClient.dpToPx(this, 3.0f);
			LinearLayout layout = addPaddedLayout(p, p, p, p, R.drawable.gradient_1);
			addDetailRowFromCursor(layout, R.string.list, cursor, "form_list_code");
			if (!androidx.fragment.app.CommonHelpers.isColumnEmpty(cursor, "lcomment")) {
				addDetailRowFromCursor(layout, R.string.comment, cursor, "lcomment");
			}
			if (!androidx.fragment.app.CommonHelpers.isColumnEmpty(cursor, "customer_code")) {
				addDetailRowFromCursor(layout, R.string.customer, cursor, "customer_name");
			}
			type = cursor.getInt(cursor.getColumnIndex("type"));
			createDate = cursor.getInt(cursor.getColumnIndex("create_date"));
			storeDate = cursor.getInt(cursor.getColumnIndex("store_date"));
			addDetailRow(layout, R.string.date, ApiClient.dateFormat.format(ApiClient.dateFromTimestamp(createDate)));
			formListCode = cursor.getString(cursor.getColumnIndex("form_list_code"));
			documentCode = cursor.getString(cursor.getColumnIndex("code"));
			commentFormListCode = cursor.getString(cursor.getColumnIndex("comment_form_list_code"));
			selectedOptionsControl = cursor.getInt(cursor.getColumnIndex("selected_options_control")) == 1;
			// Customer, address and coordinates are kept for SubmitResponseCallback, which uses
			// them to create the follow-up comment result.
			customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
			customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
			latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
			longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
			
			// For type 6, start and end times are shown in blue and underlined as tappable rows,
			// and each opens showTimePicker for its own field.
			if (type == 6) {
				final DateFormat sdf = ApiClient.timeFormat;
				startTimeView = addDetailRow(layout, R.string.start_time, sdf.format(ApiClient.dateFromTimestamp(createDate)));
				startTimeView.setTextColor(Color.BLUE);
				startTimeView.setPaintFlags(startTimeView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
				endTimeView = addDetailRow(layout, R.string.end_time, sdf.format(ApiClient.dateFromTimestamp(storeDate)));
				endTimeView.setTextColor(Color.BLUE);
				endTimeView.setPaintFlags(endTimeView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
				
				startTimeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTimePicker(startTimeView, "start_date");
					}
				});
				endTimeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTimePicker(endTimeView, "end_date");
					}
				});
			}
		}
		cursor.close();
		
		// Added before the forms so the spinner sits above them in the content.
		categorySpinner = addSpinner(getString(R.string.category));

		ArrayList categoryList = new ArrayList();
		final HashMap dataByCode = new HashMap();


		HashMap formVisibility = new HashMap();
		// Saved answers: checked rows go into dataByCode under the form code, or under
		// "formCode;optionCode" for option rows; for example form F1 with option O2 and value "3"
		// gives the key "F1;O2". Visibility is recorded for every row, checked or not, and a later
		// row for the same form overwrites an earlier one.
		cursor = ApiClient.database.rawQuery("select form_code,form_option_code,checked,value,visible from form_result_details where form_result_id=?", new String[]{ String.valueOf(formResultId) } );
		while (cursor.moveToNext()) {
			final String formCode = cursor.getString(0);
			final String optionCode = cursor.getString(1);
			final int checked = cursor.getInt(2);
			final boolean visible = cursor.getInt(4)!=0;
			final String value = cursor.getString(3);
			if (checked==1) {
				if (ApiClient.isEmpty(optionCode)) {
					dataByCode.put(formCode, value);
				} else {
					// multi option
					dataByCode.put(new StringBuilder().append(formCode).append(';').append(optionCode).toString(), value);
				}
			}
			formVisibility.put(formCode, visible);
		}
		cursor.close();

		// Only forms of this list with at least one detail row for this result, each with its
		// category, image count, limits and comment, in weight order with form_code breaking ties.
		cursor = ApiClient.database.rawQuery("select distinct b.code,b.description,b.validation,b.type,a.required,a.images_importance,a.form_category_code,d.description as form_category_description, (select count(e._id) from images e where e.record_code=b.code and e.type='forms') as images_cnt,b.min_value,b.max_value,a.comment from forms_in_form_lists a inner join forms b on b.code=a.form_code left join form_categories d on d.code=a.form_category_code where a.form_list_code=? and exists(select c._id from form_result_details c where c.form_result_id=? and c.form_code=b.code) order by a.weight,a.form_code", new String[]{ formListCode, String.valueOf(formResultId) } );
		while (cursor.moveToNext()) {
			// FormItem.create builds the item from the row, and createView fills its view from
			// dataByCode.
			final FormItem formItem = FormItem.create(cursor, formResultId, null);
			formItem.listener = formChangeListener;
			final ViewGroup layout = formItem.createView(this, dataByCode);
			formItem.imageList.setTag(cursor.getString(cursor.getColumnIndex("code")));
			formItem.imageList.setActionListener(imageCallbacks);
			addToContent(layout);
			final String formCode = formItem.code;
			formsByCode.put(formCode, formItem);
			formList.add(formItem);

			// A form with no visibility entry counts as hidden. It is shown only when it is both
			// enabled and loaded, the flag the category filter controls.
			final boolean visible = formVisibility.containsKey(formCode) && ((Boolean)formVisibility.get(formCode)).booleanValue();
			formItem.enabled = visible;
			if (formItem.layout != null) {
				formItem.layout.setVisibility(visible&&formItem.loaded ? View.VISIBLE : View.GONE);
			}

			final String categoryCode = formItem.categoryCode;
			// Each category code is added once, in the order it first appears.
			if (!ApiClient.isEmpty(categoryCode) && OptionItem.indexOfCode(categoryCode, categoryList)==-1) {
				categoryList.add(new OptionItem(categoryCode, cursor.getString(cursor.getColumnIndex("form_category_description"))));
			}
			if (ApiClient.isEmpty(categoryCode)) {
				hasEmptyCategory = true;
			}
		}
		cursor.close();
		if (categoryList.size()>0) {
			// The "none" entry goes to index 0. Selecting it loads the forms whose category code
			// equals the empty string.
			if (hasEmptyCategory) {
				categoryList.add(0, new OptionItem("", getString(R.string.none)));
			}
			// On each selection every form's loaded flag becomes whether its category matches the
			// chosen code, and only forms that are enabled as well stay visible. Forms without a
			// layout are skipped.
			categorySpinner.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, categoryList));
			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					final OptionItem item = (OptionItem) categorySpinner.getSelectedItem();
					final Iterator iter = formsByCode.entrySet().iterator();
					while (iter.hasNext()) {
						final Map.Entry entry = (Map.Entry) iter.next();
						final FormItem formItem = (FormItem) entry.getValue();
						if (formItem.layout==null) {
							continue;
						}
						final boolean loaded = formItem.loaded = item.code.equals(formItem.categoryCode);
						if (formItem.layout!=null) {
							formItem.layout.setVisibility(formItem.enabled&&loaded ? View.VISIBLE : View.GONE);
						}
					}
				}
			});
		} else {
			((LinearLayout) categorySpinner.getParent()).setVisibility(View.GONE);
		}
		
		// Images are attached to their form's ImageList. Rows whose form was not loaded above are
		// skipped.
		cursor = ApiClient.database.rawQuery("select * from form_result_images where form_result_id=?", new String[]{ String.valueOf(formResultId) } );
		while (cursor.moveToNext()) {
			final int imageId = cursor.getInt(cursor.getColumnIndex("_id"));
			final String formCode = cursor.getString(cursor.getColumnIndex("form_code"));
			final String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
			if (formsByCode.get(formCode)!=null) {
				((FormItem) formsByCode.get(formCode)).imageList.addImage(imageId, fileName);
			}
		}
		cursor.close();

		// Each condition row means that option parent_form_option_code of the parent form shows
		// visible_form_code. It is stored on the parent as an Option whose description holds the
		// target form code, and formChangeListener reads it.
		cursor = ApiClient.database.rawQuery("select * from form_list_conditions where form_list_code=?", new String[]{ formListCode } );
		while (cursor.moveToNext()) {
			final String parentFormCode = cursor.getString(cursor.getColumnIndex("parent_form_code"));
			if (formsByCode.containsKey(parentFormCode)) {
				((FormItem) formsByCode.get(parentFormCode)).pendingItems.add(
					new FormItem.Option(
						cursor.getString(cursor.getColumnIndex("parent_form_option_code")),
						cursor.getString(cursor.getColumnIndex("visible_form_code"))
					)
				);
			}
			
		}
		cursor.close();

		IntentFilter intfilter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
		// Unregistered in onDestroy.
		ApiClient.registerReceiverCompat(this, scanReceiver, intfilter);

		// Runs a first pass of option exclusion 150 ms later on the handler.
		if (selectedOptionsControl) {
			handler.postDelayed(visibilityUpdater, 150L);
		}
	}
	
	/**
	 * Changes only the hour and minute of the stored timestamp and saves it right away. Start is
	 * clamped to at most the end, and end to at least the start: with 09:00 to 10:00, picking
	 * 11:00 as start stores 10:00.
	 */
	public final void showTimePicker(final TextView v, final String field) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.time_dlg, null);
		final Calendar calendar = Calendar.getInstance();
		// The field string picks both the timestamp to edit and the dialog title.
		calendar.setTime(ApiClient.dateFromTimestamp("start_date".equals(field) ? createDate : storeDate));
		final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(Boolean.TRUE);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		UiUtils.createViewDialog(this, getString("start_date".equals(field) ? R.string.start_time : R.string.end_time), layout, R.string.update, R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
				calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());
				if ("start_date".equals(field)) {
					createDate = Math.min(ApiClient.toEpochSeconds(calendar.getTime()), storeDate);
					DatabaseHelper.updateField("form_results", "create_date", createDate, formResultId);
					v.setText(ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(createDate)));
				} else {
					storeDate = Math.max(ApiClient.toEpochSeconds(calendar.getTime()), createDate);
					DatabaseHelper.updateField("form_results", "store_date", storeDate, formResultId);
					v.setText(ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(storeDate)));
				}
			}
		}, null, true).show();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A pending lookup field takes the result before a pending image list. Each is cleared
		// after one result, so a later result cannot reach a stale field.
		if (pendingResultListener!=null) {
			pendingResultListener.onLookupResult(requestCode, resultCode, data);
			pendingResultListener = null;
		} else if (ImageList.pendingList!=null) {
			ImageList.pendingList.onActivityResult(requestCode, resultCode, data);
			ImageList.pendingList = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		if (id==CONFIRM_DIALOG_ID) {
			return UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), getString(R.string.confirm_document_confirm), R.string.confirm, R.string.cancel, new ConfirmClickListener(this), null, true);
		} else if (id==REMOVE_DIALOG_ID) {
			return UiUtils.createSimpleDialog(this, getString(R.string.remove), getString(R.string.remove_confirm), R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removal goes ahead only when deleteFormResult reports success. In
					// fast-action mode it also ends the visit: it logs "visit_end", copies the
					// session's customer and address codes into visitSequence and visitStatus,
					// then calls clearVisit.
					if (SoundPlayer.deleteFormResult(FormEditActivity.this, formResultId)) {
						if (fastAction) {
							SoundPlayer.addHistory(FormEditActivity.this, "visit_end", null, null, null, 0.0, null, null);
							final UserSession session = UserSession.getInstance(FormEditActivity.this);
							session.visitSequence = session.customerCode;
							session.visitStatus = session.customerAddressCode;
							session.clearVisit(FormEditActivity.this);
							setResult(RESULT_OK, new Intent().putExtra("id", formResultId).putExtra("confirmed", true));
						}
						setResult(RESULT_OK, new Intent().putExtra("id", formResultId).putExtra("updated", true));
						finish();
					}
				}
			}, null, true);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Documents for a new customer get no confirm or remove items.
		if (newCustomer) {
			return super.onCreateOptionsMenu(menu);
		}
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, CONFIRM_ID, Menu.NONE, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, REMOVE_ID, Menu.NONE, R.string.remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public final void onDestroy() {
		// Balances the registration in onCreate. The static references are cleared so they no
		// longer point at this activity's fields.
		unregisterReceiver(scanReceiver);
		pendingResultListener = null;
		ImageList.pendingList = null;
		EditTextItem.lastItem = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONFIRM_ID:
			showDialog(CONFIRM_DIALOG_ID);
			break;

		case REMOVE_ID:
			showDialog(REMOVE_DIALOG_ID);
			break;

		default:
			break;
		}
		// Both items open a dialog, and the result of super decides whether the selection counts
		// as handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onResume() {
		// Android delivers onActivityResult before onResume, so clearing here only drops listeners
		// whose launched activity returned no result.
		pendingResultListener = null;
		ImageList.pendingList = null;
		// Reached after a follow-up form started from SubmitResponseCallback returns. The activity
		// then finishes with the confirmed result.
		if (confirmed) {
			setResult(RESULT_OK, new Intent().putExtra("id", formResultId).putExtra("confirmed", true));
			finish();
		}
		super.onResume();
	}

	// an option already selected in one form is disabled (and unselected) in the following forms
	public final Runnable visibilityUpdater = new Runnable() {
		// Walks the forms in list order, collecting in sel the option codes chosen so far. An
		// option whose code is already in sel is disabled, and if it is selected in a later form
		// it is cleared in the view and in form_result_details. For example, if form A picks X,
		// form B's X is disabled and B's selection of X is reset. Codes are compared across forms
		// by value alone.
		@Override
		public void run() {
			final ArrayList sel = new ArrayList();
			for (int i=0; i<formList.size(); i++) {
				final FormItem item = (FormItem) formList.get(i);
				if (item instanceof SpinnerItem) {
					final Spinner spinner = ((SpinnerItem) item).spinner;
					final SpinnerItem.OptionAdapter adapter = (SpinnerItem.OptionAdapter) spinner.getAdapter();
					final OptionItem selected = (OptionItem) spinner.getSelectedItem();
					for (int j=0; j<adapter.getCount(); j++) {
						final OptionItem option = (OptionItem) adapter.getItem(j);
						final String code = option.code;
						final boolean enabled = sel.indexOf(code)==-1;
						// For spinners the enabled state lives in option.value, 1.0 for enabled
						// and 0.0 for disabled, for the adapter to use.
						if (enabled!=(option.value!=0.0)) {
							option.value = enabled ? 1.0 : 0.0;
						}
						if (selected!=null && code.equals(selected.code)) {
							if (enabled) {
								sel.add(code);
							} else {
								// The spinner drops back to its first entry, and the matching
								// detail row is unchecked so the stored answer agrees with the
								// view.
								spinner.setSelection(0);
								ApiClient.database.execSQL("update form_result_details set checked=0 where form_result_id=? and form_code=? and form_option_code=?", new Object[]{ formResultId, item.code, code } );
							}
						}
					}
				} else if (item instanceof RadioField) {
					final ArrayList list = new ArrayList();
					((RadioField)item).collectRadios(item.layout, list);
					for (int j=0; j<list.size(); j++) {
						final RadioButton rb = (RadioButton) list.get(j);
						// Each radio button's tag holds its option code, and the check-box branch
						// below uses the same convention.
						final String code = (String)rb.getTag();
						final boolean enabled = sel.indexOf(code)==-1;
						if (enabled!=rb.isEnabled()) {
							rb.setEnabled(enabled);
						}
						if (rb.isChecked()) {
							if (enabled) {
								sel.add(code);
							} else {
								rb.setChecked(false);
								ApiClient.database.execSQL("update form_result_details set checked=0 where form_result_id=? and form_code=? and form_option_code=?", new Object[]{ formResultId, item.code, code } );
							}
						}
					}
				} else if (item instanceof CheckListItem) {
					final ArrayList list = new ArrayList();
					((CheckListItem)item).collectCheckBoxes(item.layout, list);
					for (int j=0; j<list.size(); j++) {
						final CheckBox cb = (CheckBox) list.get(j);
						final String code = (String)cb.getTag();
						final boolean enabled = sel.indexOf(code)==-1;
						if (enabled!=cb.isEnabled()) {
							cb.setEnabled(enabled);
						}
						if (cb.isChecked()) {
							if (enabled) {
								sel.add(code);
							} else {
								cb.setChecked(false);
								ApiClient.database.execSQL("update form_result_details set checked=0 where form_result_id=? and form_code=? and form_option_code=?", new Object[]{ formResultId, item.code, code } );
							}
						}
						
					}
				}
			}
		}
	};
	
	public final FormItem.SelectionListener formChangeListener = new FormItem.SelectionListener() {
		// Rebuilds the visibility of every form that is a condition target. Each condition adds +1
		// to its target when the parent's option is checked in form_result_details and -1
		// otherwise, and a target is enabled only if its sum is above 0. So a target with one
		// checked and one unchecked condition sums to 0 and is hidden.
		@Override
		public void onValueChanged(FormItem formItem, String code, String description) {
			final HashMap list = new HashMap();
			final Set entries = formsByCode.keySet();
			for (Iterator it=formList.iterator(); it.hasNext(); ) {
				final FormItem item = (FormItem) it.next();
				final String formCode = item.code;
				if (item==null) {
					continue;
				}
				for (int i=0; i<item.pendingItems.size(); i++) {
					final FormItem.Option o = (FormItem.Option) item.pendingItems.get(i);
					final FormItem validateItem = (FormItem)formsByCode.get(o.description);
					if (validateItem==null) {
						continue;
					}
					// The checked state comes from the database, not from the view, so it reflects
					// what the form item has already saved.
					int itemSelected = DatabaseHelper.queryInt("select checked from form_result_details where form_result_id=? and form_code=? and form_option_code=?", new String[]{ String.valueOf(formResultId), formCode, o.code } );
					// multiple step visibility control check
					if (itemSelected==1 && list.containsKey(item) && ((Integer)list.get(item)).intValue()<=0) {
						itemSelected = 0;
					}
					int value = list.containsKey(validateItem) ? ((Integer)list.get(validateItem)).intValue() : 0;
					value += (itemSelected==1) ? 1 : -1;
					list.put(validateItem, value);
				}
			}
			
			if (selectedOptionsControl) {
				// Removing before posting means rapid changes trigger a single visibilityUpdater
				// run, 150 ms after the last change.
				handler.removeCallbacks(visibilityUpdater);
				handler.postDelayed(visibilityUpdater, 150L);
			}

			// All visibility writes commit together. If setTransactionSuccessful is not reached,
			// endTransaction in finally rolls them back.
			ApiClient.database.beginTransaction();
			try {
				final Set items = list.keySet();
				for (Iterator it=items.iterator(); it.hasNext(); ) {
					final FormItem item = (FormItem) it.next();
					// Only forms that appear as condition targets are changed, and all others keep
					// their current visibility.
					item.enabled = ((Integer)list.get(item)).intValue()>0;
					if (item.layout!=null) {
						item.layout.setVisibility(item.enabled&&item.loaded ? View.VISIBLE : View.GONE);
					}
					
					// update visibility
					ApiClient.database.execSQL("update form_result_details set visible=? where form_result_id=? and form_code=?", new Object[]{ ((Integer)list.get(item)).intValue()>0 ? 1 : 0, formResultId, item.code } );
				}
				ApiClient.database.setTransactionSuccessful();
			} finally {
				ApiClient.database.endTransaction();
			}
		}
	};
	
	/**
	 * Static, so it is read across activity results. onActivityResult consumes it, and onResume
	 * and onDestroy reset it.
	 */
	public static LookupField pendingResultListener;
	
	public final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getStringExtra("action");
			if (!"scan".equals(action)) {
				return;
			}
			final long requestId = intent.getLongExtra("request_id", 0);
			if (requestId != FormEditActivity.this.requestId) {
				return;
			}
			final String code = intent.getStringExtra("code");
			intent.getStringExtra("type");
			if (EditTextItem.lastItem!=null) {
				try {
					EditTextItem.lastItem.applyScan(FormEditActivity.this, code);
				} catch (Exception e) {
				}
			} else {
				// close scan session
				final Intent i = new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish");
				sendBroadcast(i);
			}
		}
	};

	/**
	 * Static class that holds the activity explicitly.
	 */
	public static final class ConfirmClickListener implements DialogInterface.OnClickListener {
		public final FormEditActivity activity;
		public ConfirmClickListener(FormEditActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// If confirmFormResult fails, nothing changes. The confirmed flag is set before either
			// branch, so onResume can finish after a follow-up form returns.
			if (!SoundPlayer.confirmFormResult(activity, activity.formResultId)) {
				return;
			}
			activity.confirmed = true;
			// With no comment form list, the activity finishes at once with a confirmed result,
			// ending the visit first in fast-action mode.
			if (ApiClient.isEmpty(activity.commentFormListCode)) {
				if (activity.fastAction) {
					SoundPlayer.addHistory(activity, "visit_end", null, null, null, 0.0, null, null);
					final UserSession session = UserSession.getInstance(activity);
					session.visitSequence = session.customerCode;
					session.visitStatus = session.customerAddressCode;
					session.clearVisit(activity);
				}
				activity.setResult(RESULT_OK, new Intent().putExtra("id", activity.formResultId).putExtra("confirmed", true));
				activity.finish();
				return;
			}
			// With a comment form list, the server is asked (getFormResult) for that list's
			// previous result for this customer and address, while a progress message shows.
			// SubmitResponseCallback continues the flow.
			final JSONObject json = new JSONObject();
			try {
				json.put("action", "getFormResult");
				json.put("form_list_code", activity.commentFormListCode);
				json.put("customer_code", activity.customerCode);
				json.put("customer_address_code", activity.customerAddressCode);
				ApiClient.sendRequest(json, R.string.receiving_data_ell, activity, new SubmitResponseCallback(this));
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Turns the server reply into prefilled answers and creates the follow-up comment result.
	 */
	public static final class SubmitResponseCallback extends ApiClient.ResponseCallback {
		public final ConfirmClickListener listener;
		public SubmitResponseCallback(ConfirmClickListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public void onResult(JSONObject json) throws JSONException {
			// On an error reply nothing is created and this activity stays open, with confirmed
			// already true.
			if (ApiClient.showErrorIfAny(listener.activity, json, 2)) {
				return;
			}
			// Maps form code to its value, or for option details to the option codes joined with
			// ';': the details F1/O1 and F1/O2 give "O1;O2;". A null record leaves the map empty.
			final HashMap map = new HashMap();
			final JSONObject record = json.isNull("record") ? null : json.getJSONObject("record");
			if (record!=null) {
				final JSONArray details = record.getJSONArray("details");
				for (int i=0; i<details.length(); i++) {
					final JSONObject detail = details.getJSONObject(i);
					final String formCode = detail.getString("form_code");
					final String formOptionCode = detail.getString("form_option_code");
					map.put(formCode, detail.isNull("form_option_code") ? detail.getString("value") : ((map.containsKey(formCode) ? (String)map.get(formCode) : "") + formOptionCode + ';'));
				}
			}
			final FormEditActivity a = listener.activity;
			// The new result is created for the comment list with this result's customer, address
			// and coordinates, and also gets this result's id. An id of 0 means none was created,
			// so the activity finishes confirmed. Otherwise the new result opens in another editor
			// with request 1001, and onResume finishes this one when it returns.
			final int formResultId = SoundPlayer.createFormResult(a, a.commentFormListCode, a.customerCode, a.customerAddressCode, a.latitude, a.longitude, a.formResultId, 0, false, map);
			if (formResultId==0) {
				a.setResult(RESULT_OK, new Intent().putExtra("id", a.formResultId).putExtra("confirmed", true));
				a.finish();
			} else {
				a.startActivityForResult(new Intent(a, FormEditActivity.class)
				.putExtra("id", formResultId), 1001);
			}
		}
	}
}
