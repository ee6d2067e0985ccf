/*
 * Tests whether a coordinate lies inside a stored area: the bounding box from areas rejects points
 * quickly, then each ring of area_points is tested by ray casting.
 */
package app.invoice;

import android.database.Cursor;

import java.util.ArrayList;

import app.db.ApiClient;

public final class GeoPoint {
	
	public final double lat;
	public final double lon;

	public GeoPoint(final double lat, final double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Returns false for an empty code, an unknown area, or a point on or outside the bounding box.
	 * Points are grouped into rings by index_. The point counts as inside if any ring of at least
	 * three points contains it, so rings add area and do not cut holes.
	 */
	public static boolean isInsideArea(final double lat, final double lon, final String code) {
		if(ApiClient.isEmpty(code)) return false;
		Cursor cursor;
		boolean result = false;
		final ArrayList<GeoPoint> ring = new ArrayList<>();
		double min_lat, min_lon, max_lat, max_lon;
		
		cursor = ApiClient.database.rawQuery("select min_lat,min_lon,max_lat,max_lon from areas where code=?", new String[] { code });
		if(cursor.moveToNext()) {
			min_lat = cursor.getDouble(0); min_lon = cursor.getDouble(1);
			max_lat = cursor.getDouble(2); max_lon = cursor.getDouble(3);
			result = true;
		} else {
			min_lat = 0.0; min_lon = 0.0;
			max_lat = 0.0; max_lon = 0.0;
		}
		cursor.close();
		
		if((!result) || (lat <= min_lat) || (lat >= max_lat) || (lon <= min_lon) || (lon >= max_lon)) return false;
		result = false;
		
		cursor = ApiClient.database.rawQuery("select index_,lat,lon from area_points where area_code=? order by index_,_id", new String[] { code });
		
		for(int i, j = -1; cursor.moveToNext();) {
			i = cursor.getInt(0);
			// A new index_ closes the previous ring and tests it; the last ring is tested after
			// the loop.
			if(i != j) {
				if(ring.size() >= 3) {
					if(isInsidePolygon(lat, lon, ring)) {
						ring.clear();
						result = true;
						break;
					}
				}
				ring.clear();
				j = i;
			}
			ring.add(new GeoPoint(cursor.getDouble(1), cursor.getDouble(2)));
		}
		cursor.close();
		
		if(ring.size() >= 3) {
			if(isInsidePolygon(lat, lon, ring)) result = true;
		}
		
		ring.clear();
		return result;
	}
	
	// Even-odd ray casting test against the polygon edges
	public static boolean isInsidePolygon(final double lat, final double lon, final ArrayList<GeoPoint> area) {
		boolean oddNodes = false;
		final int size = area.size();
		
		// j trails i and starts at the last point, so the closing edge from last to first is
		// included.
		for(int j = size - 1, i = 0; i < size; j = i++) {
			final GeoPoint pi = area.get(i);			
			final GeoPoint pj = area.get(j);
			
			double dy = pj.lon - pi.lon;
			
			if(dy == 0.0D) dy = 1E-07D;
			
			// Counts edges that the line of constant longitude through the point crosses at a
			// latitude greater than the point's.
			if(((pi.lon > lon) != (pj.lon > lon)) && lat < (lon - pi.lon) * (pj.lat - pi.lat) / dy + pi.lat) oddNodes = !oddNodes;
		}
		
		return oddNodes;
	}
}
