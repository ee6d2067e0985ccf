/*
 * Shows the latest known positions of users on the inherited map, loaded with a getUsersLocations
 * request whose response is handled by UsersLocationsCallback. The TrackingMarkerOverlay holds the
 * markers that the "focus to" dialog lists. The options menu opens that list or sends the request
 * again. Dialog 102 shows the details of selectedUser and can open PathActivity for that user's
 * code and name.
 */
package com.velvonix.mobilesales2.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import markers.UsersLocationsCallback;
import app.map.overlay.TrackingMarkerOverlay;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapController;

public class TrackingActivity extends MapWithSettingsActivity {
	/**
	 * Read by dialog 102; it must be non-null with a location before that dialog is shown, or
	 * onPrepareDialog throws.
	 */
	public TrackingMarkerOverlay.TrackingPoint selectedUser = null;
	public TrackingMarkerOverlay usersOverlay;

	/**
	 * Holds the activity for the overlay's marker selection callback.
	 */
	public static final class MarkerSelectHandler extends TrackingMarkerOverlay.MarkerSelectListener {
		public final TrackingActivity activity;

		public MarkerSelectHandler(TrackingActivity activity) {
			this.activity = activity;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiClient.openDatabase(this.getApplicationContext());
		usersOverlay = new TrackingMarkerOverlay(this);
		// overlays comes from super.onCreate, which has already built the map.
		overlays.add(usersOverlay);
		setContentView(mapView);
		
		try {
			JSONObject jo = new JSONObject().put("action", "getUsersLocations");
			// The same request is sent again by the refresh menu item.
			ApiClient.useCache = true;
			ApiClient.sendRequest(jo
					, R.string.receiving_data_ell
					, this
					, new UsersLocationsCallback(this));
		} catch (JSONException e) {
		}
		
		usersOverlay.listener = new MarkerSelectHandler(this);
	}

	@Override
	public final void onDestroy() {
		ApiClient.closeDatabase();
		super.onDestroy();
	}

	@Override
	public final String getPrefix() {
		return "tracking";
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu ids are separate from dialog ids: menu 101 opens dialog 101, but menu 102 refreshes
		// and does not open dialog 102.
		menu.add(Menu.NONE, 101, 0, R.string.focus_to_ell);
		menu.add(Menu.NONE, 102, 0, R.string.refresh);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 101:
			showDialog(101);
			break;

		case 102:
			try {
				JSONObject jo = new JSONObject().put("action", "getUsersLocations");
				ApiClient.useCache = true;
				ApiClient.sendRequest(jo
					, R.string.receiving_data_ell
					, this
					, new UsersLocationsCallback(this));
			} catch (JSONException e) {
			}
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		// Android creates a managed dialog once per id and reuses it. Since onPrepareDialog does
		// not update case 101, the list keeps the markers present when it was first built.
		final ArrayList markers = usersOverlay.markers;
		switch(id) {
		case 101:
			// With no markers nothing is built here, and the superclass result is returned.
			if(markers.size()>0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.focus_to_ell);
				CharSequence items[] = new CharSequence[markers.size()];
				for(int i=0; i<markers.size(); i++) {
					items[i] = (((TrackingMarkerOverlay.TrackingPoint)markers.get(i)).code+" "+((TrackingMarkerOverlay.TrackingPoint)markers.get(i)).name);
				}
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						dialog.dismiss();
						// Markers without a location are listed but do not move the map.
						if(((TrackingMarkerOverlay.TrackingPoint)markers.get(index)).location!=null) mapView.getController().animateTo(((TrackingMarkerOverlay.TrackingPoint)markers.get(index)).location);
					}
				});
				builder.setNegativeButton(R.string.close, null);
				return builder.create();
			}
			break;
		
		case 102:
			LayoutInflater inflater = LayoutInflater.from(this);
			View dlgView = inflater.inflate(R.layout.user_location_dlg, null);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.user);
			dlg.setView(dlgView);
			dlg.setPositiveButton(R.string.path, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Passes the "code" and "name" extras that PathActivity reads for its request
					// and title.
					startActivity(new Intent(TrackingActivity.this, PathActivity.class)
						.putExtra("code", selectedUser.code)
						.putExtra("name", selectedUser.name)
					);
				}
			});
			dlg.setNegativeButton(R.string.close, null);
			return dlg.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case 102:
			// Refreshes the reused dialog with the current selectedUser each time it is shown.
			dialog.setTitle(selectedUser.code+" "+selectedUser.name);
			Date updated = ApiClient.dateFromTimestamp(selectedUser.date);
			((TextView)dialog.findViewById(R.id.descriptionView)).setText(getString(R.string.updated)+": "+ApiClient.dateFormatDayMonthYear.format(updated)+" "+ApiClient.timeFormat.format(updated));
			((TextView)dialog.findViewById(R.id.latView)).setText(getString(R.string.latitude)+": "+selectedUser.location.getLatitude());
			((TextView)dialog.findViewById(R.id.lonView)).setText(getString(R.string.longitude)+": "+selectedUser.location.getLongitude());

			break;
		}
		super.onPrepareDialog(id, dialog);
	}
}
