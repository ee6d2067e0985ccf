/*
 * Shows one user's recorded actions for one day, fetched from a remote service, as a list.
 * onCreate builds a date button and two filters, "user" and "history". refreshList sends a
 * getHistory request built from selectedDate and those filters, then fills a new HistoryAdapter
 * with one HistoryRecord per entry of the response's "records" array. Tapping a document row opens
 * its details, and long-pressing a row with coordinates offers a map entry. The date dialog shares
 * state through pickedDate and selectedDate, and the menu handlers share state through
 * selectedRecord.
 */
package com.velvonix.mobilesales2.supervising;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import app.db.ApiClient;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import com.velvonix.mobilesales2.DatabaseListActivity;
import com.velvonix.mobilesales2.InvoiceInfoActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.map.Map1Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionsActivity extends DatabaseListActivity {
	
	public Button dateButton;
	/**
	 * selectedDate is the day the request uses, in the form returned by ApiClient.epochSecondsOf;
	 * pickedDate holds the dialog's current choice until Select copies it over, so Cancel leaves
	 * selectedDate unchanged.
	 */
	public int selectedDate, pickedDate;
	/**
	 * Copied from the history filter at each refresh; HistoryAdapter reads it to decide whether
	 * zero amounts are printed.
	 */
	public String historyFilter;
	/**
	 * Set by onItemSelected and onCreateItemMenu and read by onContextItemSelected, so the menu
	 * must be built for a row before its item is handled.
	 */
	public HistoryRecord selectedRecord;
	public HistoryAdapter adapter;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTopRow();
		//date
		dateButton = addButton("date", getString(R.string.date), 0.34f, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(101);
			}
		});
		//user
		FilterOption opt = addFilterButton("user", getString(R.string.user), 0.33f);
		// The user filter starts on the logged-in user's own code and name.
		opt.selectedValue = UserSession.getInstance(this).userCode;
		opt.setDisplayText(UserSession.getInstance(this).userName);
		//history
		opt = addFilterButton("history", getString(R.string.history), 0.33f);
		// The default "summary" is the first entry loadOptions offers for this filter.
		opt.selectedValue = "summary";
		opt.setDisplayText(getString(R.string.summary));
		//date
		Calendar cal = Calendar.getInstance();
		// Both the request date and the button label start at today.
		selectedDate = ApiClient.epochSecondsOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
		dateButton.setText(ApiClient.dateFormatDayMonthYear.format(new Date()));
		// list
		addListTo(middleLayout);
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// on map
		if (item.getItemId() == 101) {
			Intent intent = new Intent(this, Map1Activity.class)
					.putExtra("name", getString(R.string.action))
					.putExtra("description", selectedRecord.action)
					.putExtra("lat", selectedRecord.latitude)
					.putExtra("lon", selectedRecord.longitude)
					.putExtra("location", true);
			startActivity(intent);
		}
		// The call reaches the superclass even after the map item is handled.
		return super.onContextItemSelected(item);
	}
	
	@Override @SuppressWarnings("deprecation")
	public final Dialog onCreateDialog(int id) {
		//date
		if (id == 101) {
			// Under the managed-dialog calls, this builds the dialog once, and onPrepareDialog
			// resets it before every showing.
			View layout = LayoutInflater.from(this).inflate(R.layout.date_dlg, null);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.select_date);
			dlg.setView(layout);
			
			DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// The today date set here is replaced by selectedDate in onPrepareDialog before the
			// dialog appears.
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 
					new DatePicker.OnDateChangedListener() {
			
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Turning the picker only updates pickedDate; nothing is requested until
					// Select.
					int date = ApiClient.epochSecondsOf(year, monthOfYear, dayOfMonth, false);
					pickedDate = date;
				}
			
			});
			
			dlg.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Commit the choice, relabel the button and reload. If the picker was not
					// touched, pickedDate still equals selectedDate from onPrepareDialog, so the
					// same day is reloaded.
					selectedDate = pickedDate;
					dateButton.setText(ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(selectedDate)));
					refreshList();
				}
			});
			dlg.setNegativeButton(R.string.cancel, null);
			return dlg.create();
		}

		return super.onCreateDialog(id);
	}
	
	@Override
	public final void onPrepareDialog(int id, Dialog dlg) {
		//date
		if (id == 101) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(ApiClient.dateFromTimestamp(selectedDate));
			DatePicker datePicker = (DatePicker) dlg.findViewById(R.id.datePicker);
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// Discards any choice left from an earlier cancelled dialog, so Select without changes
			// keeps the current day.
			pickedDate = selectedDate;
		}

		super.onPrepareDialog(id, dlg);
	}
	
	@Override
	public final void refreshList() {
		HashMap<String, FilterOption> filters = this.filters;
		// Stored before the request so the rows rendered for this response use the same filter
		// that was sent.
		historyFilter = filters.get("history").getSelectedValue();
		try {
			JSONObject r = new JSONObject().put("action", "getHistory");
			r.put("date", selectedDate);
			r.put("user_code", filters.get("user").getSelectedValue());
			r.put("filter", historyFilter);
			
			// The request is asynchronous; the list is only replaced when showErrorIfAny returns
			// false, and each response builds a fresh adapter instead of appending to the old one.
			ApiClient.sendRequest(r, R.string.receiving_data_ell, this, new ApiClient.ResponseCallback() {
				public void onResult(JSONObject r) throws JSONException {
					if (!ApiClient.showErrorIfAny(ActionsActivity.this, r, 1)) {
						adapter = new HistoryAdapter(ActionsActivity.this);
						JSONArray actions = r.getJSONArray("records");
						for (int i = 0; i < actions.length(); i++) {
							HistoryRecord a = new HistoryRecord(actions.getJSONObject(i));
							adapter.add(a);
						}
						
						listView.setAdapter(adapter);
						// An empty "records" array still installs the empty adapter, clearing
						// earlier rows, and adds a short notice.
						if (adapter.getCount() == 0) {
							Toast.makeText(ActionsActivity.this, R.string.no_history, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} catch (JSONException e) {}
		
	}

	/**
	 * Rows come from HistoryAdapter rather than a cursor, so nothing is bound here.
	 */
	@Override
	public final void bindItem(View v, Cursor cursor) {
	}

	@Override
	public final List<OptionItem> loadOptions(String name) {
		//user
		if ("user".equals(name)) {
			// Offers the logged-in user plus every user whose supervisor_code is that user's code,
			// labelled "code name" and sorted by name; both placeholders take the same code.
			return OptionItem.queryItems("select code,code || ' ' || name from users " +
					"where code=? or supervisor_code=? order by name", new String[]{UserSession.getInstance(this).userCode, UserSession.getInstance(this).userCode});
		}
		//history
		else if ("history".equals(name)) {
			// These codes are sent unchanged as the request's "filter" value.
			List<OptionItem> items = new ArrayList<OptionItem>();
			items.add(new OptionItem("summary", getString(R.string.summary)));
			items.add(new OptionItem("all", getString(R.string.all_actions)));
			items.add(new OptionItem("invoice", getString(R.string.invoices)));
			items.add(new OptionItem("order", getString(R.string.orders)));
			items.add(new OptionItem("transfer", getString(R.string.transfers)));
			items.add(new OptionItem("refund", getString(R.string.refunds)));
			items.add(new OptionItem("payment", getString(R.string.payments)));
			items.add(new OptionItem("other", getString(R.string.other_actions)));
			return items;
		}
		return super.loadOptions(name);
	}
	@Override
	public final void onItemSelected(int pos) {
		// Only invoice, order, transfer and refund rows open InvoiceInfoActivity, with "remote"
		// set to true; tapping any other action does nothing.
		selectedRecord = adapter.getItem(pos);
		//show invoice
		if ("invoice".equals(selectedRecord.action) || "order".equals(selectedRecord.action) ||
				"transfer".equals(selectedRecord.action) || "refund".equals(selectedRecord.action)) {
			startActivity(new Intent(this, InvoiceInfoActivity.class).putExtra("code", selectedRecord.code).putExtra("remote", true));
		}
	}
	@Override
	public final void onCreateItemMenu(int pos, ContextMenu menu) {
		selectedRecord = adapter.getItem(pos);
		//map
		if ((selectedRecord.latitude != 0.0) && (selectedRecord.longitude != 0.0)) {
			menu.add(0, 101, 0, R.string.show_on_map);
		}
	}
	
	public final class HistoryAdapter extends ArrayAdapter<HistoryRecord> {
		
		public HistoryAdapter(ActionsActivity activity) {
			super(activity, R.layout.user_history_item);
		}
		
		@Override
		public final long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			HistoryRecord a = getItem(position);
			RowHolder holder;
			
			// New rows inflate the layout and cache their four text views in a RowHolder tag;
			// recycled rows reuse the tag without looking the views up again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.user_history_item, null);
				holder = new RowHolder();
				holder.routeText = (TextView) convertView.findViewById(R.id.routeView);
				holder.customerText = (TextView) convertView.findViewById(R.id.customerView);
				holder.codeText = (TextView) convertView.findViewById(R.id.codeView);
				holder.commentText = (TextView) convertView.findViewById(R.id.commentView);
				
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}
			
			// The first line joins time, route, week and day, skipping parts that are empty or
			// zero. Route "R1", week 2 and day 3 give the time, then " R1", then the week label
			// and 2, then the day label, 3 and weekday name 3.
			StringBuilder s = new StringBuilder();
			//time
			Date time = a.date;
			if (time != null) {
				s.append(ApiClient.timeFormat.format(time));
			}
			String code = a.routeCode;
			//route
			if (!ApiClient.isEmpty(code)) {
				s.append(" ").append(code);
			}
			//week
			int week = a.week;
			if (week != 0) {
				s.append(" ").append(getString(R.string.week)).append(" ").append(week);
			}
			//day
			int day = a.day;
			if (day != 0) {
				s.append(" ").append(getString(R.string.day)).append(" ").append(day).append(" ").append(ApiClient.weekdayName(day));
			}
			//action
			String action = a.action, actionName = action;
			// Known action codes map to localized labels; an unknown code is shown as its raw
			// text, because actionName starts as action.
			if ("invoice".equals(action)) 
				actionName = getString(R.string.invoice);
			else if ("order".equals(action)) 
				actionName = getString(R.string.order);
			else if ("payment".equals(action)) 
				actionName = getString(R.string.payment);
			else if ("transfer".equals(action)) 
				actionName = getString(R.string.transfer);
			else if ("refund".equals(action))
				actionName = getString(R.string.refund);
			else if ("merch_install".equals(action))
				actionName = getString(R.string.install);
			else if ("merch_inventory".equals(action))
				actionName = getString(R.string.inventory);
			else if ("form".equals(action))
				actionName = getString(R.string.form);
			else if ("quiz".equals(action))
				actionName = getString(R.string.quiz);
			else if ("status".equals(action))
				actionName = getString(R.string.status);
			else if ("comment".equals(action))
				actionName = getString(R.string.comment);
			else if ("temperature".equals(action))
				actionName = getString(R.string.temperature);
			else if ("new_customer".equals(action))
				actionName = getString(R.string.new_customer);
			else if ("day_start".equals(action))
				actionName = getString(R.string.day_start);
			else if ("day_end".equals(action))
				actionName = getString(R.string.day_end);
			
			holder.routeText.setText(s.toString());
			
			holder.customerText.setText(ApiClient.isEmpty(a.customerCode) ? "" : a.customerCode);
			s = new StringBuilder();
			if (actionName != null)
				s.append(actionName);
			// Payments show only the label and comment; every other action appends its code when
			// present.
			if ((a.code != null) && !("payment".equals(action)))
				s.append(" ").append(a.code);
			if (a.comment != null) {
				s.append(" ").append(a.comment);
			}
			// Day start and end rows are blue, status rows red and all others black. The colour is
			// set on every call because recycled rows keep their previous colour.
			if ("day_start".equals(action) || "day_end".equals(action)) {
				holder.codeText.setTextColor(Color.BLUE);
			} else if ("status".equals(action)) {
				holder.codeText.setTextColor(Color.RED);
			} else {
				holder.codeText.setTextColor(Color.BLACK);
			}
			holder.codeText.setText(s.toString());
			//amount
			double amount = a.amount;
			// A zero amount prints as blank, except in summary mode, where it is formatted as
			// well.
			holder.commentText.setText(amount != 0.0 || "summary".equals(historyFilter) ? 
					ApiClient.currencyFormat.format(amount) : "");
			return convertView;
		}
		
		public final class RowHolder {
			public TextView routeText, customerText, codeText, commentText;
		}
	}
	
	/**
	 * Holds one parsed entry of the "records" array. Optional text fields become null and numeric
	 * fields become 0 when they are missing or JSON null.
	 */
	public final class HistoryRecord {
		
		public final String action;
		public final Date date;
		public final String code, routeCode, comment, customerCode;
		public final double amount, latitude, longitude;
		public final int week, day;
		
		public HistoryRecord(JSONObject r) throws JSONException {
			// "action" is required; if it is absent, getString throws JSONException out of
			// onResult before listView.setAdapter runs.
			this.action = r.getString("action");
			this.code = r.has("code") && !r.isNull("code") ? r.getString("code") : null;
			this.routeCode = r.has("route_code") && !r.isNull("route_code") ? r.getString("route_code") : null;
			this.customerCode = r.has("customer_code") && !r.isNull("customer_code") ? r.getString("customer_code") : null;
			this.comment = r.has("comment") && !r.isNull("comment") ? r.getString("comment") : null;
			// isNull is also true for a missing key, so an absent amount becomes 0.0.
			this.amount = r.isNull("amount") ? 0.0 : r.getDouble("amount");
			this.latitude = r.has("lat") && !r.isNull("lat") ? r.getDouble("lat") : 0.0;
			this.longitude = r.has("lon") && !r.isNull("lon") ? r.getDouble("lon") : 0.0;
			this.week = r.has("week") && !r.isNull("week") ? r.getInt("week") : 0;
			this.day = r.has("day") && !r.isNull("day") ? r.getInt("day") : 0;
			// "date" is read as an int timestamp; when it is absent the date stays null and the
			// row shows no time.
			this.date = r.has("date") ? ApiClient.dateFromTimestamp(r.getInt("date")) : null;
		}
	}
	
	
}
