/*
 * Lets the user pick one incident location on a map and returns it to the caller as lat and lon
 * result extras. The map view is wrapped in a full-screen RelativeLayout and carries a draggable
 * marker overlay. A marker is preloaded from the intent when its lat extra is nonzero; otherwise
 * the map starts at a fixed point and a tap that isn't short places the marker. Every placement
 * and every drag end sets RESULT_OK with the marker's coordinates, so leaving the screen returns
 * the latest position.
 */
package com.velvonix.mobilesales2.insurehero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.map.MapWithSettingsActivity;

import app.map.overlay.DraggableMarkerOverlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class Map1Activity extends MapWithSettingsActivity
{
	public DraggableMarkerOverlay overlay = null;
	public double latitude2;
	public double longitude2;
	public DraggableMarkerOverlay.MarkerItem selectedMarker = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// add draggable overlay
    	final ViewGroup l = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        l.addView(mapView, params);
        setContentView(l);
		overlay = new DraggableMarkerOverlay(this, mapView);
		overlay.dragging = true;
		overlays.add(overlay);
		GeoPoint p;
		final Intent createIntent = getIntent();
		// A latitude of exactly 0 counts as no location, so an incoming point on the equator is
		// ignored and the default center is used.
		if (createIntent.hasExtra("lat") && createIntent.hasExtra("lon") && createIntent.getDoubleExtra("lat", 0) != 0)
		{
			p = new GeoPoint(createIntent.getDoubleExtra("lat", 0), createIntent.getDoubleExtra("lon", 0));
			selectedMarker = new DraggableMarkerOverlay.MarkerItem(p, BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_green),
					getString(R.string.location), getString(R.string.incident), "");
			overlay.markers.add(selectedMarker);
			mapView.getController().setCenter(p);
			centered = true;
		}
		else
		{
			p = new GeoPoint(-0.19484892, -78.49203774);
			// start position
			mapView.getController().setCenter(p);
		}
		overlay.listener = new DraggableMarkerOverlay.DragListener()
        {
			@Override
			public final boolean canDrag(DraggableMarkerOverlay.MarkerItem marker)
			{
				return true;
			}

			@Override
			public final boolean onMapTap(GeoPoint point)
			{
				// Short taps are ignored, and once a marker exists, further taps do nothing; from
				// then on the marker can only be dragged.
				if (mapView.isShortTap)
				{
					return false;
				}
				if (selectedMarker != null)
				{
					return false;
				}
				
				// add marker
				latitude2 = ((double)point.getLatitudeE6()) / 1E6;
				longitude2 = ((double)point.getLongitudeE6()) / 1E6;
				GeoPoint placed = new GeoPoint(latitude2, longitude2);
				selectedMarker = new DraggableMarkerOverlay.MarkerItem(placed, BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_green),
						getString(R.string.location), getString(R.string.incident), "");
				overlay.markers.add(selectedMarker);
				mapView.getController().animateTo(point);
				setResult(Activity.RESULT_OK, new Intent().putExtra("lat", latitude2).putExtra("lon", longitude2));
				return true;
			}
			
			@Override
			public final boolean onDragEnd(DraggableMarkerOverlay.MarkerItem item)
			{
				// Uses the same microdegree conversion as onMapTap, so a drag replaces the
				// returned result with the marker's final position.
				latitude2 = ((double)item.point.getLatitudeE6()) / 1E6;
				longitude2 = ((double)item.point.getLongitudeE6()) / 1E6;
				setResult(Activity.RESULT_OK, new Intent().putExtra("lat", latitude2).putExtra("lon", longitude2));
				// center around new position
				mapView.getController().animateTo(item.point);
				return true;
			}
        };
	}
}
