/*
 * Draws a list of bitmap markers on an osmdroid map and turns raw touch events into marker taps,
 * marker drags and map taps. A press hit-tests the markers and records where it started. While
 * dragging is true, a move more than 10 pixels from the press marks the gesture as moved and puts
 * any selected marker under the finger. The release then reports the drag end, shows a title and
 * snippet dialog for a still tap on a marker, or offers a still tap on empty map to the listener.
 * selectedIndex, moved, downX and downY carry state from one event to the next, so events must
 * arrive as press, moves, release.
 */
package app.map.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.velvonix.mobilesales2.map.MapView1;

import org.osmdroid.views.Projection;

import java.util.ArrayList;

import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Marker overlay with tap and drag support.
 */
public final class DraggableMarkerOverlay extends Overlay {
    public final ArrayList<MarkerItem> markers = new ArrayList();
    public final Context context;
    public Projection projection;
    public final Paint paint;
    public final float anchorX;
    public final float anchorY;
    public int selectedIndex;
    public boolean dragging;
    public boolean moved;
    public float downX;
    public float downY;
    public DragListener listener;

    public DraggableMarkerOverlay(Context context, MapView1 mapView) {
        super();
        this.context = context;
        projection = mapView.getProjection();
        paint = new Paint(1);
        // Anchors 0.5 and 1.0 place the bottom centre of the icon on the marker's location, both
        // when drawing and when hit-testing.
        anchorX = 0.5F;
        anchorY = 1.0F;
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        projection = mapView.getProjection();

        for (MarkerItem marker : markers) {
            Point point = new Point();
            projection.toPixels(marker.point, point);
            // For a 40 by 60 icon at pixel (200, 300), the bitmap is drawn from its top-left
            // corner at (180, 240).
            canvas.drawBitmap(marker.icon,
                    point.x - anchorX * marker.icon.getWidth(),
                    point.y - anchorY * marker.icon.getHeight(), paint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (projection == null) return false;
        Point point, point2;
        switch (event.getAction()) {
            case 0: {    //press
                float x = event.getX();
                float y = event.getY();

                point = new Point();
                // These are the map pixels of the geo point under view pixel (0, 0); subtracting
                // them turns each marker's map pixels into view coordinates that can be compared
                // with the touch.
                projection.toPixels(projection.fromPixels(0, 0), point);

                point2 = new Point();
                // The field itself is the loop counter, so after a full pass without a hit it
                // equals markers.size(), and the first hit in list order wins.
                for (selectedIndex = 0; selectedIndex < markers.size(); ++selectedIndex) {
                    MarkerItem marker = markers.get(selectedIndex);
                    projection.toPixels(marker.point, point2);
                    point2.x -= point.x;
                    point2.y -= point.y;

                    // Accepts touches within one icon size of the icon's top-left corner on each
                    // axis; for a 40 by 60 icon at view point (200, 300), that is x in (140, 220)
                    // and y in (180, 300).
                    if (Math.abs(point2.x - anchorX * marker.icon.getWidth() - x)
                            < marker.icon.getWidth() &&
                            Math.abs(point2.y - anchorY * marker.icon.getHeight() - y)
                                    < marker.icon.getHeight()) break;
                }

                // no marker was hit
                if (selectedIndex == markers.size()) selectedIndex = -1;
                moved = false;

                // A listener may refuse dragging; the refusal clears the selection, so no dialog
                // opens for that marker either.
                if (selectedIndex != -1 && listener != null) {
                    if (!listener.canDrag(markers.get(selectedIndex))) {
                        selectedIndex = -1;
                    }
                }

                downX = event.getX();
                downY = event.getY();
                if (selectedIndex != -1) return true;
                break;
            }
            case 1:  //release
            {
                if (selectedIndex != -1) {
                    if (moved) {
                        if (listener != null) listener
                                .onDragEnd(markers.get(selectedIndex));
                    } else {
                        MarkerItem marker = markers.get(selectedIndex);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(marker.title);
                        builder.setMessage(marker.snippet);
                        builder.setNegativeButton("Close", null);
                        builder.show();
                    }
                    return true;
                } else if (!moved) {
                    // With nothing selected and no movement, the view pixel becomes a geo point,
                    // and the event is consumed only if the listener returns true.
                    GeoPoint tapPoint = (GeoPoint) projection.fromPixels((int) event.getX(), (int) event.getY());
                    if (listener != null && listener.onMapTap(tapPoint)) {
                        return true;
                    }
                }
                break;
            }
            case 2: {  //move 
                // Distance in pixels from the press; for a press at (100, 100), a move to (106,
                // 108) gives exactly 10, which does not yet count as moved.
                if (dragging &&
                        (float) Math.sqrt(((downX - event.getX()) * (downX - event.getX())) +
                                ((downY - event.getY()) * (downY - event.getY()))) > 10) {
                    moved = true;
                    if (selectedIndex != -1) {
                        // Stores the geo point under the finger as the marker's new location, then
                        // invalidates the view so draw shows it there.
                        markers.get(selectedIndex).point =
                                (GeoPoint) projection.fromPixels((int) event.getX(), (int) event.getY());
                        mapView.invalidate();
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Data for one marker; point is mutable because dragging replaces it, and icon sets both the
     * drawn image and the hit box size.
     */
    public static final class MarkerItem {
        public GeoPoint point;
        public final Bitmap icon;
        public final String title;
        public final String snippet;
        public final String extra;

        public MarkerItem(GeoPoint position, Bitmap icon, String title, String snippet, String extra) {
            point = position;
            this.icon = icon;
            this.title = title;
            this.snippet = snippet;
            this.extra = extra;
        }
    }

    public static abstract class DragListener {
        public abstract boolean onMapTap(GeoPoint point);

        public abstract boolean canDrag(MarkerItem point);

        public abstract boolean onDragEnd(MarkerItem point);
    }
}
