/*
 * Shows one user's recorded path for a chosen day on the inherited map. loadPath requests the path
 * for userCode and selectedDate, then fills the TrackOverlay with time-labelled points and moves
 * the map to the first record. The date dialog writes picker changes to pendingDate. Only the
 * Select button copies pendingDate into selectedDate and reloads the path, so Cancel leaves the
 * shown day unchanged.
 */
package com.velvonix.mobilesales2.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.map.overlay.TrackOverlay;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class PathActivity extends MapWithSettingsActivity {
	private static final int DATE_DIALOG_ID = 101;
	public String userCode;
	/**
	 * Both hold values from ApiClient.epochSecondsOf; pendingDate follows the picker until it is
	 * confirmed.
	 */
	public int selectedDate, pendingDate;
	public Button dateButton;
	public TrackOverlay pathOverlay;
	
	/**
	 * If the request JSON cannot be built, the exception is swallowed and no request is sent.
	 */
	public final void loadPath() {
		try {
			JSONObject jo = new JSONObject().put("action", "getUserPath");
			jo.put("user_code", userCode).put("date", selectedDate);
			ApiClient.useCache = true;
			final PathActivity activity = this;
			ApiClient.sendRequest(jo
				, R.string.receiving_data_ell
				, this
				, new ApiClient.ResponseCallback() {
					@Override
					public final void onResult(JSONObject jsonResponse) throws JSONException {
						// On an error response the old points are kept, because the return comes
						// before the clear.
						if(ApiClient.showErrorIfAny(activity, jsonResponse, 1)) return;
						pathOverlay.points.clear();
						JSONArray records = jsonResponse.getJSONArray("records");
						GeoPoint lastPosition = null;
						for(int i=0; i<records.length(); i++) {
							JSONObject rec = records.getJSONObject(i);
							double lat = rec.getDouble("lat");
							double lon = rec.getDouble("lon");
							GeoPoint pos = new GeoPoint(lat, lon);
							// Assigned only while still null, so this ends up as the first
							// record's position, which the map then animates to.
							if(lastPosition==null) lastPosition=pos;
							// Each record supplies lat, lon, start_date and end_date; a missing
							// key throws JSONException out of onResult.
							pathOverlay.points.add(new TrackOverlay.TimeLabel(rec.getInt("start_date"), rec.getInt("end_date"), pos));
						}
						// With no records the map is only redrawn, so the now empty track
						// disappears, and the no-history toast is shown.
						if(lastPosition==null) mapView.invalidate(); else mapView.getController().animateTo(lastPosition);
						if(records.length()==0) Toast.makeText(activity, R.string.no_history, Toast.LENGTH_SHORT).show();
					}
				});
		} catch (JSONException e) {
		}
	}
	
	@Override
	public final String getPrefix() {
		return "path";
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The superclass creates mapView and overlays, so they exist before the path overlay and
		// layout are added below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_location_history);
		ApiClient.openDatabase(this.getApplicationContext());
		dateButton = (Button) findViewById(R.id.dateBtn);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		pathOverlay = new TrackOverlay();
		overlays.add(pathOverlay);
		((FrameLayout)findViewById(R.id.mainLayout)).addView(mapView);
		// The "code" and "name" extras are the ones TrackingActivity puts when it opens this
		// screen.
		userCode = getIntent().getStringExtra("code");
		setTitle(getString(R.string.path)+": "+getIntent().getStringExtra("code")+" "+getIntent().getStringExtra("name"));
		Calendar calendar = Calendar.getInstance();
		// Starts on today, and the first load runs right away.
		selectedDate = ApiClient.epochSecondsOf(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		dateButton.setText(ApiClient.dateFormatDayMonthYear.format(new Date()));
		loadPath();
	}

	@Override
	public final void onDestroy() {
		ApiClient.closeDatabase();
		super.onDestroy();
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		switch(id) {
		case DATE_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			View dlgView = inflater.inflate(R.layout.date_dlg, null);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.select_date);
			dlg.setView(dlgView);
			DatePicker datePicker = (DatePicker)dlgView.findViewById(R.id.datePicker);
			Calendar defDate = Calendar.getInstance();
			defDate.setTime(new Date());
			// The picker's month is zero-based, like Calendar.MONTH, so both pass the same month
			// numbering to epochSecondsOf.
			datePicker.init(defDate.get(Calendar.YEAR), defDate.get(Calendar.MONTH), defDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					int date = ApiClient.epochSecondsOf(year, monthOfYear, dayOfMonth, false);
					pendingDate = date;
				}
			});
			dlg.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int which) {
					// Only Select commits the pending date; the negative button does nothing, so
					// the previous day stays shown.
					selectedDate = pendingDate;
					dateButton.setText(ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(selectedDate)));
					loadPath();
				}
			});
			dlg.setNegativeButton(R.string.cancel, null);
			return dlg.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DATE_DIALOG_ID:
			Calendar cal = Calendar.getInstance();
			// Runs before every showing of the date dialog, so the picker is reset to the
			// committed date. pendingDate is reset too, so pressing Select without changing the
			// date reloads the same day.
			cal.setTime(ApiClient.dateFromTimestamp(selectedDate));
			((DatePicker)dialog.findViewById(R.id.datePicker)).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			pendingDate = selectedDate;
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
}
