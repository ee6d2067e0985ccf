package model;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A marker of ItemizedMarkerOverlay: point, title and snippet, drawn with drawable placed by
 * alignment (an OverlayItem.HotspotPlace ordinal).
 */
public class MapMarker extends OverlayItem {
	public final GeoPoint point;
	public final String title;
	public final String snippet;
	public Drawable drawable;
	public int alignment;

	public MapMarker(GeoPoint point, String title, String snippet) {
		super(title, snippet, point);
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		if (drawable != null)
			setState(drawable, stateBitset);
		return drawable;
	}

	@Override
	public HotspotPlace getMarkerHotspot() {
		return HotspotPlace.values()[alignment];
	}
}
