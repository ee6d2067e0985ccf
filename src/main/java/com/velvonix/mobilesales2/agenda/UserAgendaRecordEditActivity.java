/*
 * Creates a new user_agenda row or edits an existing one, depending on the id extra, where 0 means
 * new. onCreate wires the form widgets and then either fills default times or loads the existing
 * row. Picking a customer goes out to CustomersActivity and comes back through onActivityResult,
 * which reloads the address spinner. The save action validates the fields, converts dates and
 * times to epoch seconds, writes the row inside a transaction and returns its id to the caller.
 * customerCode and customerAddressCode are shared between the load, the picker result and the
 * save.
 */
package com.velvonix.mobilesales2.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.CustomerUtil;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.CustomersActivity;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.DateEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserAgendaRecordEditActivity extends DatabaseViewActivity {

	/**
	 * 0 for a new record; replaced by the inserted row id after the first save.
	 */
	public int agendaId;
	public DateEditText startDateEdit, endDateEdit;
	public TimePicker startTimePicker, endTimePicker;
	public EditText titleEdit, descriptionEdit;
	public Spinner typeSpinner, customerAddressSpinner;
	public Button customerButton;
	/**
	 * Hold the chosen customer from the picker result until the save; customerAddressCode also
	 * drives which address the spinner preselects.
	 */
	public String customerCode, customerAddressCode;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agenda_edit);
		agendaId = getIntent().getIntExtra("id", 0);
		startDateEdit = (DateEditText)findViewById(R.id.startDateEdit);
		startTimePicker = (TimePicker)findViewById(R.id.startTimePicker);
		// 24-hour pickers, so their hours map directly to HOUR_OF_DAY values.
		startTimePicker.setIs24HourView(true);
		endDateEdit = (DateEditText)findViewById(R.id.endDateEdit);
		endTimePicker = (TimePicker)findViewById(R.id.endTimePicker);
		endTimePicker.setIs24HourView(true);
		titleEdit = (EditText)findViewById(R.id.titleEdit);
		titleEdit.setText("");
		// Input filters cap titles at 100 characters and, below, descriptions at 250.
		titleEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		descriptionEdit = (EditText)findViewById(R.id.descriptionEdit);
		descriptionEdit.setText("");
		descriptionEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(250) });
		// Spinner positions 0 and 1 carry codes 0 and 1, so a stored type can be used directly as
		// a selection index when a row is loaded.
		List<OptionItem> options = new ArrayList<OptionItem>();
		options.add(new OptionItem("0", getString(R.string.agenda)));
		options.add(new OptionItem("1", getString(R.string.visit)));
		ArrayAdapter<OptionItem> optionsAdapter = OptionItem.createSpinnerAdapter(
				android.R.layout.simple_spinner_item,
				this,
                options);
		typeSpinner = (Spinner)findViewById(R.id.typeSpinner);
		typeSpinner.setAdapter(optionsAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Only type 1, a visit, shows the customer section; type 0 hides it.
				OptionItem selectedItem = (OptionItem)typeSpinner.getSelectedItem();
				findViewById(R.id.customerLayout).setVisibility(
						Integer.parseInt(selectedItem.code) == 1 ? View.VISIBLE : View.GONE);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		customerButton = (Button)findViewById(R.id.customerBtn);
		customerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Request code 1001 is matched in onActivityResult, which reads the picked
				// customer's code and name.
				startActivityForResult(new Intent(UserAgendaRecordEditActivity.this, CustomersActivity.class).putExtra("select", true), 
						1001);
				
			}
		});
		customerAddressSpinner = (Spinner)findViewById(R.id.customerAddressSpinner);
		
		// For a new record, the start takes its day from the date extra and its time of day from
		// now, and the end is one hour later.
		if (agendaId == 0) {
			setTitle(R.string.new_agenda);
			Calendar calStart = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			calEnd.setTime(ApiClient.dateFromTimestamp(getIntent().getIntExtra("date", 0)));
			// Copies the current hour and minute onto the chosen day; leftover seconds do not
			// matter because the save sets them to zero.
			calEnd.set(Calendar.HOUR_OF_DAY, calStart.get(Calendar.HOUR_OF_DAY));
			calEnd.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE));
			Calendar calEndPlus = Calendar.getInstance();
			calEndPlus.setTime(calEnd.getTime());
			// Adding 60 minutes can cross midnight: a start at 23:30 gives an end at 00:30, and
			// the end date field then shows the next day.
			calEndPlus.add(Calendar.MINUTE, 60);
			startDateEdit.setText(ApiClient.dateFormatIso.format(calEnd.getTime()));
			startTimePicker.setCurrentHour(calEnd.get(Calendar.HOUR_OF_DAY));
			startTimePicker.setCurrentMinute(calEnd.get(Calendar.MINUTE));
			endDateEdit.setText(ApiClient.dateFormatIso.format(calEndPlus.getTime()));
			endTimePicker.setCurrentHour(calEndPlus.get(Calendar.HOUR_OF_DAY));
			endTimePicker.setCurrentMinute(calEndPlus.get(Calendar.MINUTE));
		} else {
			setTitle(R.string.edit_agenda);
			// The same joined query as the record screen, so column names such as
			// agenda_description and customer_name match.
			Cursor cr = ApiClient.database.rawQuery("select a.*,a.description as agenda_description,b."+UserSession.getInstance(this).settings.getCustomerNameColumn()+" as customer_name,c.* "
					+ "from user_agenda a "
					+ "left join customers b on b.code=a.customer_code "
					+ "left join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code where a._id=?",
					new String[] { String.valueOf(agendaId) });
			if (cr.moveToNext()) {
				int type = cr.getInt(cr.getColumnIndex("type"));
				titleEdit.setText(cr.getString(cr.getColumnIndex("title")));
				descriptionEdit.setText(cr.getString(cr.getColumnIndex("agenda_description")));
				typeSpinner.setSelection(type);
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(ApiClient.dateFromTimestamp(cr.getInt(cr.getColumnIndex("start_date"))));
				startDateEdit.setText(ApiClient.dateFormatIso.format(calStart.getTime()));
				startTimePicker.setCurrentHour(calStart.get(Calendar.HOUR_OF_DAY));
				startTimePicker.setCurrentMinute(calStart.get(Calendar.MINUTE));
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(ApiClient.dateFromTimestamp(cr.getInt(cr.getColumnIndex("end_date"))));
				endDateEdit.setText(ApiClient.dateFormatIso.format(calEnd.getTime()));
				endTimePicker.setCurrentHour(calEnd.get(Calendar.HOUR_OF_DAY));
				endTimePicker.setCurrentMinute(calEnd.get(Calendar.MINUTE));
				// Customer fields are loaded only for visits; customerAddressCode is set before
				// loadAddresses so the spinner can preselect it.
				if (type == 1) {
					customerCode = cr.getString(cr.getColumnIndex("customer_code"));
					customerAddressCode = cr.getString(cr.getColumnIndex("customer_address_code"));
					customerButton.setText(cr.getString(cr.getColumnIndex("customer_name")));
					loadAddresses(customerCode);
				}
			}
			cr.close();
		}
		
	}
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a successful pick with request 1001 changes the customer, and then the address list
		// is reloaded for the new customer.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			customerCode = data.getStringExtra("code");
			String customerName = data.getStringExtra("name");
			customerButton.setText(customerName);
			loadAddresses(customerCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case 101:
			UserSession session = UserSession.getInstance(this);
			try {
				
				String title = titleEdit.getText().toString();
				// Each failed check throws an exception with a field-specific message; the catch
				// below shows it in an error dialog and the screen stays open.
				if (ApiClient.isEmpty(title))
					throw new Exception(getString(R.string.title)+": "+getString(R.string.invalid_value));
				String description = descriptionEdit.getText().toString();
				OptionItem selectedItem = (OptionItem)typeSpinner.getSelectedItem();
				int type = Integer.parseInt(selectedItem.code);
				if (type == 1) {
					if (ApiClient.isEmpty(customerCode))
						throw new Exception(getString(R.string.customer)+": "+getString(R.string.invalid_value));
					// For a visit, the address is taken from the spinner at save time; an empty
					// spinner yields null and fails the check.
					selectedItem = (OptionItem)customerAddressSpinner.getSelectedItem();
					customerAddressCode = selectedItem == null ? null : selectedItem.code;
					if (ApiClient.isEmpty(customerAddressCode))
						throw new Exception(getString(R.string.address)+": "+getString(R.string.invalid_value));
				}
				Calendar calStart = Calendar.getInstance();
				// Date and time come from separate widgets and are joined here, with seconds and
				// milliseconds set to zero so stored values fall on whole minutes.
				calStart.setTime(UiUtils.parseDate(startDateEdit.getText().toString()));
				calStart.set(Calendar.HOUR_OF_DAY, startTimePicker.getCurrentHour());
				calStart.set(Calendar.MINUTE, startTimePicker.getCurrentMinute());
				calStart.set(Calendar.SECOND, 0);
				calStart.set(Calendar.MILLISECOND, 0);
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(UiUtils.parseDate(endDateEdit.getText().toString()));
				calEnd.set(Calendar.HOUR_OF_DAY, endTimePicker.getCurrentHour());
				calEnd.set(Calendar.MINUTE, endTimePicker.getCurrentMinute());
				calEnd.set(Calendar.SECOND, 0);
				calEnd.set(Calendar.MILLISECOND, 0);
				// If the insert or update throws, endTransaction runs without
				// setTransactionSuccessful and the write is rolled back; the exception then
				// reaches the outer catch.
				ApiClient.database.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					if (agendaId == 0)
						cv.put("_id", DatabaseHelper.minTempId("user_agenda"));
					cv.put("start_date", ApiClient.toEpochSeconds(calStart.getTime()));
					cv.put("end_date", ApiClient.toEpochSeconds(calEnd.getTime()));
					cv.put("title", title);
					cv.put("description", description);
					cv.put("user_code", session.userCode);
					// The customer codes are written as the fields hold them, including null.
					cv.put("customer_code", customerCode);
					cv.put("customer_address_code", customerAddressCode);
					cv.put("type", type);
					// Every save sets status back to 0 and stamps changed with the current time in
					// seconds.
					cv.put("status", 0);
					cv.put("changed", (int)(new Date().getTime() / 1000L));
					if (agendaId == 0)
						agendaId = (int)ApiClient.database.insertOrThrow("user_agenda", null, cv);
					else
						ApiClient.database.update("user_agenda", cv, "_id="+agendaId, null);
					ApiClient.database.setTransactionSuccessful();
				} finally {
					ApiClient.database.endTransaction();
				}
				
				setResult(RESULT_OK, new Intent().putExtra("id", agendaId));
				finish();
				
			} catch (Exception ex) {
				UiUtils.showErrorDialog(this, ex.getMessage());
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		
		// The only action item, id 101, is the save handled in onOptionsItemSelected.
		menu.add(0, 101, 0, R.string.visit_customer).setIcon(R.drawable.accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	public final void loadAddresses(String customerCode) {
		
		// Null becomes an empty string because Android's rawQuery does not accept null bind
		// arguments.
		if (customerCode == null)
			customerCode = "";
		List<OptionItem> addresses = new ArrayList<OptionItem>();
		Cursor cr = ApiClient.database.rawQuery("select * from customer_addresses where customer_code=?", new String[] { customerCode });
		while (cr.moveToNext()) {
			addresses.add(new OptionItem(cr.getString(cr.getColumnIndex("code")), CustomerUtil.formatAddress(this, cr)));
		}
		cr.close();
		ArrayAdapter<OptionItem> addressAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, addresses);
		customerAddressSpinner.setAdapter(addressAdapter);
		// Preselects the address whose code equals the customerAddressCode field, not the
		// parameter.
		customerAddressSpinner.setSelection(OptionItem.indexOfCodeInAdapter(addressAdapter, customerAddressCode));
		
	}
}
