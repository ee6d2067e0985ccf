/*
 * A started Android service takes one location fix, stores it in the user session and writes it
 * onto queued database rows. onStartCommand registers GPS and network listeners and queues
 * table/id pairs from the intent. onLocationChanged either accepts a fix that meets the configured
 * accuracy or keeps the most accurate fix seen so far. A five-minute handler task falls back to
 * that best fix, and either path goes through saveLocation before the service stops itself. A
 * receiver on ACTION_FILTER renumbers queued ids, and saveLocation broadcasts its result on that
 * same action.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.CustomerUtil;
import app.invoice.GeoPoint2;
import app.invoice.IdItem;
import app.invoice.UserSession;

import java.util.ArrayList;

public class LocationService extends Service implements LocationListener {

	public final Handler handler = new Handler();

	public LocationManager locationManager;

	/**
	 * These flags stop requestLocationUpdates from registering a provider twice when
	 * onStartCommand or onProviderEnabled run again; onDestroy clears them after removing the
	 * listener.
	 */
	public boolean gpsRequested, networkRequested;

	/**
	 * Best fix held for the timeout fallback. A latitude or longitude of zero means no fix has
	 * been kept yet.
	 */
	public double lastLatitude, lastLongitude, bestAccuracy;

	/**
	 * Each IdItem pairs a row id with its table name in label; all of them get the coordinates
	 * once a fix is saved.
	 */
	public final ArrayList<IdItem> pendingRecords = new ArrayList();

	public final LocationTimeoutTask timeoutTask    = new LocationTimeoutTask();
	public final LocationUpdateReceiver receiver    = new LocationUpdateReceiver();

	public boolean newCustomer;

	public LocationService() {
	}

	@Override
	public final IBinder onBind(Intent paramIntent) {
		return null;
	}
	
	@Override
	public final void onCreate() {
		super.onCreate();

		lastLatitude = lastLongitude = 0;
		bestAccuracy = 10000d;

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// After 300000 ms (five minutes) the timeout task saves the best fix, if there is one, and
		// stops the service.
		handler.postDelayed(timeoutTask, 300000);

		IntentFilter filter = new IntentFilter(ACTION_FILTER);

		ApiClient.registerReceiverCompat(this, receiver, filter);
	}

	@Override
	public final void onDestroy() {
		unregisterReceiver(receiver);

		handler.removeCallbacksAndMessages(null);

		locationManager.removeUpdates(this);

		gpsRequested = networkRequested = false;

		super.onDestroy();
	}

	@Override
	public final int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		requestLocationUpdates();

		// The intent can be null when the system restarts a START_STICKY service.
		if (paramIntent != null) {
			String refTable = paramIntent.getStringExtra("table");
			int refId = paramIntent.getIntExtra("id", 0);

			// Rows with an empty table or id 0 are not queued; the same pair can be queued twice.
			if (!ApiClient.isEmpty(refTable) && refId!=0) pendingRecords.add(new IdItem(refId, refTable));

			// once set, the flag stays on for the lifetime of the service
			if (paramIntent.getBooleanExtra("new_customer",false)) newCustomer = true;
		}

		return Service.START_STICKY;
	}

	@Override
	public final void onLocationChanged(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.getAccuracy();

		// Fixes without an accuracy value are accepted at once. With the default threshold of 125,
		// a fix of 40 m is saved and ends the service, while a fix of 300 m only competes for the
		// best fix.
		if ((location.hasAccuracy() && location.getAccuracy() < UserSession.getInstance(this).settings.getDouble("tracking.location_accuracy",125d)) || !location.hasAccuracy()) {
			saveLocation(location.getLatitude(), location.getLongitude());
			stopSelf();
		} else {
            double acc = 10000;
		    if (location.hasAccuracy()) {
		        acc = location.getAccuracy();
            }
            // The comparison uses <=, so a later fix with equal accuracy replaces the earlier one.
            if (acc <= bestAccuracy) {
                lastLatitude = location.getLatitude();
                lastLongitude = location.getLongitude();
                bestAccuracy = acc;
            }
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
		requestLocationUpdates();
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public final void requestLocationUpdates() {
		try {
			if (!gpsRequested && ApiClient.hasGps(this)) {
				gpsRequested = true;

				// GPS reports at most every 5 s and 25 m; the network provider every 30 s and 100
				// m.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 25, this);
			}

			if (!networkRequested && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				networkRequested = true;

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, this);
			}
		} catch (Exception e) {
			String s = e.getMessage();
		}
	}

	@SuppressLint("NewApi")
	public static void recordLocation(Context context, int id, String table) {
		UserSession us = UserSession.getInstance(context);

		// A nonzero session latitude means a fix is already known, so the row is updated directly.
		// Otherwise the service is started so the row waits in pendingRecords.
		if (us.latitude != 0d) {
			if (table != null)
				ApiClient.database.execSQL("update " + table + " set lat=?, lon=? where _id=?", new Object[]{	us.latitude, us.longitude, id });
		} else
			context.startService(new Intent(context, LocationService.class).putExtra("table", table).putExtra("id", id));
	}

	public final void saveLocation(double latitude, double longitude) {
		UserSession us = UserSession.getInstance(this);

		us.latitude = latitude;
		us.longitude = longitude;

		// The customer address is updated only with the UpdateCustomerLocation right and a current
		// customer and address code.
		if (us.hasRight("UpdateCustomerLocation") && !ApiClient.isEmpty(us.customerCode) && !ApiClient.isEmpty(us.customerAddressCode)) {
			String customerCode = us.customerCode;
			String addressCode = us.customerAddressCode;

			// the address already has coordinates when both stored values are non-zero
			GeoPoint2 point;
			// Because of short-circuiting, the query runs only when both codes are non-null. The
			// result counts as set only when latitude and longitude are both nonzero.
			boolean coordinatesSet = customerCode != null && addressCode != null
					&& (point = DatabaseHelper.queryDoublePair("select lat,lon from customer_addresses where code=? and customer_code=?", new String[]{addressCode, customerCode})).latitude != 0d
					&& point.longitude != 0d;

		    if (!coordinatesSet)
                CustomerUtil.updateAddressCoordinates(us.customerCode,us.customerAddressCode,latitude,longitude,2);
        }

		Toast.makeText(this, R.string.location_detected, Toast.LENGTH_LONG).show();

		// Listeners tell the two cases apart by the action extra; both carry lat and lon.
		if (newCustomer) {
			sendBroadcast(new Intent(ACTION_FILTER).putExtra("action", ACTION_new_customer).putExtra("lat", latitude).putExtra("lon", longitude));
		} else {
			sendBroadcast(new Intent(ACTION_FILTER).putExtra("action", ACTION_location).putExtra("lat", latitude).putExtra("lon", longitude));
		}

		// Without queued rows the database is not opened.
		if (pendingRecords.size() == 0) return;

		ApiClient.openDatabase(this);

		ApiClient.database.beginTransaction();

		// All row updates are committed together; if any statement throws, endTransaction runs
		// without the success mark and the transaction rolls back.
		try {
			for (int i = 0, cnt = pendingRecords.size(); i < cnt; i++) {
				IdItem item = pendingRecords.get(i);

				ApiClient.database.execSQL("update " + item.label + " set lat=?,lon=? where _id=?", new Object[]{	latitude, longitude, item.id });

				int rid = item.id;

				// Only positive ids get a post_locations entry; rows with other ids still get
				// their coordinates.
				if (rid > 0) {
					ApiClient.database.execSQL("insert into post_locations (table_, record_id, lat, lon, user_code) values(?,?, ?, ?, ?)", new Object[]{	item.label, rid, latitude, longitude, us.userCode });
				}
			}

			ApiClient.database.setTransactionSuccessful();
		} finally {
			ApiClient.database.endTransaction();
		}

		// Clearing stops a later save from rewriting these rows.
		pendingRecords.clear();

		ApiClient.closeDatabase();
	}

	public  static final String ACTION_FILTER 		  = "com.velvonix.mobilesales2.BACKGROUND_LOCATION";

	public  static final String ACTION_location 	  = "location";

	public  static final String ACTION_new_customer = "newCustomerLocation";

	private final class LocationTimeoutTask implements Runnable {
		@Override
		public void run() {
			// When no fix was kept, nothing is saved, but the service still stops.
			if (lastLatitude != 0 && lastLongitude != 0)
			  saveLocation(lastLatitude,lastLongitude);
			stopSelf();
		}
	}

	public class LocationUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");

			// updateSingle remaps one id. updateMulti pairs old_ids and new_ids by index.
			if ("updateSingle".equals(action)) {
				String refTable =  intent.getStringExtra("table");
				int refId = intent.getIntExtra("old_id", 0);
				int newId = intent.getIntExtra("new_id", 0);

				updateRecordId(LocationService.this, refTable, refId, newId);
			} else if ("updateMulti".equals(action)) {
				String refTable =  intent.getStringExtra("table");
				int[] refOldIds = intent.getIntArrayExtra("old_ids");
				int[] refNewIds = intent.getIntArrayExtra("new_ids");

				for (int i = 0 ; i < refOldIds.length; i++)
						updateRecordId(LocationService.this, refTable, refOldIds[i], refNewIds[i]);
			}
		}
	}

	/**
	 * Only the first matching entry is changed. For example, with (orders, -3) queued twice,
	 * updating -3 to 120 changes the first entry and leaves the second at -3.
	 */
	public static void updateRecordId(LocationService service, String refTable, int refId, int newId) {
		int cnt = service.pendingRecords.size();

		IdItem item;

		for (int i = 0 ; i < cnt; i++) {
		  item = service.pendingRecords.get(i);
		  if (refTable.equals(item.label) && refId == item.id) {
				item.id = newId;
				break;
			}
		};
	}

}
