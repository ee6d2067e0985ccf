/*
 * Map screen base class that builds an osmdroid map with a compass overlay and a marker overlay,
 * listens to GPS and network location, and shows the latest accepted fix as the only marker.
 * onCreate restores the saved view, tile source and compass mode from the "Settings" preferences,
 * and onDestroy writes them back. The keys for the view are prefixed by getPrefix, so each
 * subclass keeps its own saved position. The options menu lets the user toggle the compass and
 * pick one of four tile sources. Subclasses add their overlays to the shared overlays list after
 * calling super.onCreate.
 */
package com.velvonix.mobilesales2.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;

import compass.CompassOverlay;
import compass.OrientationProvider;

import org.osmdroid.config.Configuration;

import app.db.ApiClient;
import app.db.UiUtils;

import org.osmdroid.views.overlay.Overlay;

import model.MapMarker;

import app.invoice.OptionItem;
import app.invoice.UserSession;

import app.map.overlay.ItemizedMarkerOverlay;

import androidx.core.content.ContextCompat;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class MapWithSettingsActivity extends Activity implements LocationListener {
	/**
	 * Set once the restored center has been applied in onCreate.
	 */
	public boolean centered = false;
	public LocationManager locationManager = null;
	public ItemizedMarkerOverlay markerOverlay = null;
	/**
	 * Coordinates of the last location fix that passed the accuracy check in onLocationChanged.
	 */
	public double latitude, longitude;
	public MapView1 mapView;
	public CompassOverlay compassOverlay;
	/**
	 * Both are written to preferences in onDestroy; mapType uses setMapSource's numbering and
	 * compassMode is 1 for orientation on, 0 for off.
	 */
	public int mapType, compassMode;
	public BingMapTileSource bingTileSource;
	public List<Overlay> overlays;

	/**
	 * Type 0 is OSM Mapnik and 1 is Hike/Bike; any other value uses Bing, with 2 giving the
	 * aerial-with-labels style and every other value the road style.
	 */
	public final void setMapSource(int type) {
		boolean bingInitialized = true;
		if(type == 0) {
			mapView.setTileSource(TileSourceFactory.MAPNIK);
		} else if(type == 1) {
			mapView.setTileSource(TileSourceFactory.HIKEBIKEMAP);
		} else {
			// The Bing source is built only once; later calls reuse it and only change its style.
			if(bingTileSource == null) {
				try {
					// Stays false if anything below throws, so the error dialog is shown and no
					// tile source is switched.
					bingInitialized = false;
					PackageManager pm = getPackageManager();
					String bingKey = "";
					try {
						// The key comes from the manifest meta-data entry BING_KEY, trimmed; a
						// missing entry or a failed package lookup leaves the default key.
						ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
						if(appInfo.metaData != null) {
							bingKey = appInfo.metaData.getString("BING_KEY");
							if(bingKey != null) bingKey = bingKey.trim();
							else bingKey = "";
						}
					} catch(PackageManager.NameNotFoundException e) {
					}

					BingMapTileSource.setBingKey(bingKey);
					bingTileSource = new BingMapTileSource(null);
					// initMetaData runs on its own thread so the caller is not blocked. The
					// tile source is applied below without waiting for it to finish.
					Thread thread = new Thread(new Runnable() {
						@Override
						public final void run() {
							bingTileSource.initMetaData();
						}
					});
					thread.start();
					bingInitialized = true;
				} catch(Exception e) {
					UiUtils.showErrorDialog(this, e.getMessage());
				}
			}
			if(bingInitialized) {
				// For example, picking "Bing Road" from the menu gives type 3, so the style is
				// "Road".
				bingTileSource.setStyle(type==2 ? "AerialWithLabels" : "Road");
				mapView.setTileSource(bingTileSource);
			}
		}
	}
	
	/**
	 * Prefix for the saved lat, lon and zoom keys; subclasses override it so each screen restores
	 * its own view.
	 */
	public String getPrefix() {
		return "map";
	}

	/**
	 * Hook for subclasses; the base version ignores marker taps.
	 */
	public boolean onMarkerTapped(GeoPoint point) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// osmdroid's configuration is loaded from default preferences before the map view is
		// created.
		Configuration.getInstance().load(this.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()));

		mapView = new MapView1(this, null);
		mapView.setMultiTouchControls(true);
		mapView.setBuiltInZoomControls(false);
		// Shared with subclasses, which add their own overlays after super.onCreate.
		overlays = mapView.getOverlays();
		OrientationProvider orientationProvider = new OrientationProvider(this);
		compassOverlay = new CompassOverlay(this, orientationProvider, mapView);
		mapView.getOverlays().add(compassOverlay);
		
		ContextCompat.getDrawable(this, R.drawable.ic_launcher_2021);
		
		markerOverlay = new ItemizedMarkerOverlay(mapView, this);
		markerOverlay.listener = new ItemizedMarkerOverlay.ItemTapListener() {
			@Override
			public final boolean onMapTap(GeoPoint point) {
				return false;
			}
			@Override
			public final boolean onItemTap(int index) {
				// Item taps are handed to onMarkerTapped with the tapped marker's point.
				return onMarkerTapped((GeoPoint)((MapMarker)markerOverlay.getItem(index)).point);
			}
		};

		// Each provider is registered in its own try so a failure on one still lets the other
		// register; failures are ignored.
		if(locationManager == null) {
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			try {
				if(ApiClient.hasGps(this)) {
					// Updates come at most once a minute (60 * 1000 ms) and only after at least
					// 100 m of movement.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000, 100, this);
				}
			} catch(Exception e) {
			}
			try {
				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 100, this);
				}
			} catch(Exception e) {
			}
		}

		SharedPreferences prefs = getSharedPreferences("Settings", 0);
		// Values are stored as integer microdegrees, matching getLatitudeE6 and getLongitudeE6 in
		// onDestroy.
		int lat = prefs.getInt(getPrefix() + ".lat", 0);
		int lon = prefs.getInt(getPrefix() + ".lon", 0);
		int zoom = prefs.getInt(getPrefix() + ".zoom", 0);
		mapType = prefs.getInt("map.default.type", 0);
		compassMode = prefs.getInt("map.default.compass", 0);
		if(lat == 0 && lon == 0 && zoom == 0) {
			// Default position (microdegrees) when nothing was saved yet
			lat = -194848;
			lon = -78492037;
			zoom = 10;
		}
		// A saved position with exactly one zero value is not applied, and the map keeps
		// osmdroid's initial view.
		if(lat != 0 && lon != 0 && zoom != 0) {
			mapView.getController().setZoom((double) zoom);
			if(!centered) {
				mapView.getController().setCenter(new GeoPoint(lat, lon));
				centered = true;
			}
		}
		
		setMapSource(mapType);
		if(compassMode == 1) {
			compassOverlay.enableOrientation();
		} else {
			compassOverlay.disableOrientation();
		}
	}

	@Override
	public void onDestroy() {
		if(locationManager != null) {
			// Updates are removed before the view is saved so no fix arrives during teardown.
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		GeoPoint center = (GeoPoint)mapView.getMapCenter();
		SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
		editor.putInt(getPrefix() + ".lat", center.getLatitudeE6());
		editor.putInt(getPrefix() + ".lon", center.getLongitudeE6());
		editor.putInt(getPrefix() + ".zoom", mapView.getZoomLevel());
		editor.putInt("map.default.type", mapType);
		editor.putInt("map.default.compass", compassMode);
		// commit writes synchronously, so the values are stored before the activity is gone.
		editor.commit();
		super.onDestroy();
	}

	@Override
	public final void onLocationChanged(Location location) {
		// A fix is accepted if it has no accuracy, or its accuracy is below the
		// "tracking.location_accuracy" setting (default 125). For example, 80 is accepted and 200
		// is rejected.
		if(location.hasAccuracy()&&location.getAccuracy()<UserSession.getInstance(this).settings.getDouble("tracking.location_accuracy", 125.0)||!location.hasAccuracy()) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			MapMarker marker = new MapMarker(new GeoPoint(latitude, longitude), getString(R.string.location), UserSession.getInstance(this).userCode+" "+UserSession.getInstance(this).userName);
			// Earlier markers are cleared so only the current position is shown.
			if(markerOverlay.size()>0) {
				markerOverlay.removeAllItems();
				markerOverlay.refresh();
				markerOverlay.refresh();
			}
			markerOverlay.addItem(marker, ContextCompat.getDrawable(this, R.drawable.map_marker_current));
			mapView.invalidate();
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 9001, 0, R.string.compass);
		menu.add(Menu.NONE, 9002, 0, R.string.map_source_ell);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 9001:
			// The toggle follows the overlay's current state and records compassMode so it is
			// saved.
			if(compassOverlay.enabled) {
				compassMode = 0;
				compassOverlay.disableOrientation();
			} else {
				compassMode = 1;
				compassOverlay.enableOrientation();
			}
			mapView.invalidate();
			break;

		case 9002:
			// The list order must match setMapSource's numbering, because the chosen index is
			// stored directly as mapType.
			List<OptionItem> options = new ArrayList<OptionItem>();
			options.add(new OptionItem("","OSM"));
			options.add(new OptionItem("","OSM Bike"));
			options.add(new OptionItem("","Bing Aerial Road"));
			options.add(new OptionItem("","Bing Road"));
			
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int which) {
					mapType = which;
					setMapSource(mapType);
					dlg.dismiss();
				}
			};

			UiUtils.createChoiceDialog(this, getString(R.string.map_source), options, mapType, R.string.cancel, handler, new DismissListener()).show();
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
