/*
 * Shows MapMarker items through osmdroid's ItemizedIconOverlay and handles confirmed single taps
 * on them. addItem gives each item its drawable and alignment, then populate() rebuilds the
 * overlay's item cache, which drawing and hit tests read. A tap first runs a manual hit test, and
 * a miss is offered to the listener as a map tap. Unless that handles it, the first item that
 * isEventOnItem places under the tap goes to onItemTap, or, when not handled, to a title and
 * snippet dialog.
 */
package app.map.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velvonix.mobilesales2.map.MapView1;

import org.osmdroid.views.Projection;

import java.util.ArrayList;

import org.osmdroid.views.overlay.ItemizedIconOverlay;

import model.MapMarker;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Overlay with multiple markers support
 */
public final class ItemizedMarkerOverlay extends ItemizedIconOverlay<MapMarker> {
    public final Context context;
    public Projection projection;
    public ItemTapListener listener;

    public ItemizedMarkerOverlay(MapView1 mapView, Context context) {
        // The blank ColorDrawable is only the default marker; every item added through addItem
        // carries its own drawable.
        super(new ArrayList(), new android.graphics.drawable.ColorDrawable(), new MarkerItemFactory(), context.getApplicationContext());
        this.context = context;
        projection = mapView.getProjection();
        populate();
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        projection = mapView.getProjection();
        draw(canvas, mapView.getProjection());
    }

    public final void addItem(MapMarker marker, Drawable marker2) {
        marker.drawable = marker2;
        marker.alignment = 3;
        mItemList.add(marker);
        // populate() must follow any change to mItemList, or the new item is neither drawn nor
        // hit-tested.
        populate();
        populate();
    }

    public final void refresh() {
        populate();
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        Projection projection = mapView.getProjection();
        // This first pass tests against view coordinates; the second pass below also uses view
        // coordinates through hitTest.
        final float touchX = event.getX();
        final float touchY = event.getY();
        int selectedIndex = -1;
        Point point = new Point();
        this.projection.toPixels(this.projection.fromPixels(0, 0), point);
        Point point2 = new Point();
        for (int i = 0; i < size(); ++i) {
            MapMarker item = getItem(i);
            this.projection.toPixels(item.point, point2);
            point2.x -= point.x;
            point2.y -= point.y;
            int width = item.drawable.getIntrinsicWidth();
            int height = item.drawable.getIntrinsicHeight();
            // For a 40 by 60 drawable at view point (200, 300), this accepts x in (140, 220) and y
            // in (300, 420).
            if (Math.abs(point2.x - 0.5F * width - touchX) < width &&
                    Math.abs(point2.y + 1.0F * height - touchY) < height) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex == -1) {
            GeoPoint point3 = (GeoPoint) projection.fromPixels((int) event.getX(), (int) event.getY());
            // A map tap the listener handles returns false at once, skipping both item passes.
            if (listener != null && listener.onMapTap(point3)) return false;
        }
        // Offers each item under the tap to the gesture listener given in the constructor and
        // stops at the first that returns true; the outcome does not change this method's result.
        for (int i = 0; i < size(); ++i) if (isEventOnItem(getItem(i), Math.round(event.getX()), Math.round(event.getY()), mapView) && onSingleTapUpHelper(i, getItem(i), mapView)) break;
        int mc = size();
        int tap_x = Math.round(event.getX());
        int tap_y = Math.round(event.getY());
        for (int m = 0; m < mc; ++m) {
            if (!isEventOnItem(getItem(m), tap_x, tap_y, mapView)) continue;
            boolean handle = false;
            // onItemTap gets the index into this overlay's item list; returning true suppresses
            // the default dialog.
            if (listener != null) handle = listener.onItemTap(m);
            if (!handle) {
                MapMarker item = getItem(m);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(item.title);
                builder.setMessage(item.snippet);
                builder.setNegativeButton("Close", null);
                builder.show();
            }
            // The first item under the tap consumes it, whether or not the dialog was shown.
            return true;
        }
        return false;
    }

    public static abstract class ItemTapListener {
        public abstract boolean onMapTap(GeoPoint point);

        public abstract boolean onItemTap(int idx);
    }
}
