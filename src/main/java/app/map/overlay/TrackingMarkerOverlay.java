/*
 * Shows every tracked point as the same green marker bitmap and turns a still tap on a marker into
 * a dialog request on the tracking activity. Points are built from JSON objects and drawn only
 * when their location projects inside the visible screen. A press hit-tests the markers, a move of
 * more than 10 pixels cancels the tap, and a release on a still-selected marker hands it to
 * TrackingActivity through the listener. Press and move always return false, so only that release
 * consumes an event.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import app.db.ApiClient;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.map.TrackingActivity;

import org.osmdroid.views.Projection;

import java.util.ArrayList;

import org.osmdroid.views.overlay.Overlay;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Draw marker location when tracking activity.
 */
public final class TrackingMarkerOverlay extends Overlay {
    public final ArrayList<TrackingPoint> markers = new ArrayList();
    public final Bitmap icon;
    /**
     * 0.5 and 1.0 put the bottom centre of the icon on the location, in draw and in the hit test
     * alike.
     */
    public final float anchorX;
    public final float anchorY;
    public int selectedIndex;
    public boolean moved;
    public float downX;
    public float downY;
    public Projection projection;
    public MarkerSelectListener listener = null;
    public final Paint paint;

    public TrackingMarkerOverlay(Context context) {
        super();
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_marker_green);
        anchorX = 0.5F;
        anchorY = 1.0F;
        paint = new Paint(1);
        paint.setDither(true);
        paint.setColor(-16711936);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3.0F);
        paint.setAntiAlias(true);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        projection = mapView.getProjection();
        Rect rect = projection.getScreenRect();
        Point point = new Point();

        for (TrackingPoint marker : markers) {
            if (marker.location == null) continue;
            projection.toPixels(marker.location, point);
            // Only the projected location is tested, so a marker whose point is just off screen is
            // not drawn even if part of its icon would be visible.
            if (!rect.contains(point.x, point.y)) continue;
            try {
                canvas.drawBitmap(icon, point.x - anchorX * icon.getWidth(),
                        point.y - anchorY * icon.getHeight(), paint);
            } catch (Exception err) {
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (projection == null) return false;
        Point point, point2;
        switch (event.getAction()) {
            case 0: {  //press
                float x = event.getX();
                float y = event.getY();
                point = new Point();
                // These are the map pixels of the geo point at view pixel (0, 0); subtracting them
                // gives view coordinates comparable with the touch.
                projection.toPixels(projection.fromPixels(0, 0), point);
                point2 = new Point();

                selectedIndex = -1;
                for (int index = 0; index < markers.size(); ++index) {
                    GeoPoint point3 = markers.get(index).location;
                    if (point3 == null) continue;
                    projection.toPixels(point3, point2);
                    point2.x -= point.x;
                    point2.y -= point.y;
                    // A press counts within one icon size of the icon's top-left corner on each
                    // axis; for a 40 by 60 icon at view point (200, 300), that is x in (140, 220)
                    // and y in (180, 300).
                    if (Math.abs(point2.x - anchorX * icon.getWidth() - x) < icon.getWidth() &&
                            Math.abs(point2.y - anchorY * icon.getHeight() - y) < icon.getHeight()) {
                        selectedIndex = index;
                        break;
                    }
                }

                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            }
            case 1:  //release
            {
                if (selectedIndex != -1 && !moved) {
                    if (listener != null) {
                        TrackingPoint marker = markers.get(selectedIndex);
                        // the listener belongs to the tracking activity, which shows the point dialog
                        TrackingActivity activity = ((TrackingActivity.MarkerSelectHandler) listener).activity;
                        activity.selectedUser = marker;
                        activity.showDialog(102);
                    }
                    // A still tap on a marker is consumed even when no listener is set.
                    return true;
                }
                break;
            }
            case 2: {  //move
                // Movement only counts once a marker was hit; for a press at (100, 100), a move to
                // (107, 108) is about 10.6 pixels and cancels the tap.
                if (selectedIndex != -1) {
                    if ((float) Math.sqrt(((downX - event.getX()) * (downX - event.getX())) +
                            ((downY - event.getY()) * (downY - event.getY()))) > 10)
                        moved = true;
                }
                break;
            }
        }
        return false;
    }

    public static final class TrackingPoint {
        public final GeoPoint location;
        public final String code;
        public final String name;
        public final int date;

        /**
         * Reads code, name, location_lat, location_lon and location_date; org.json throws
         * JSONException when any of them is missing or cannot be converted.
         */
        public TrackingPoint(JSONObject object) throws JSONException {
            code = object.getString("code");
            name = object.getString("name");
            double lat = object.getDouble("location_lat");
            double lng = object.getDouble("location_lon");
            String baseUrl = ApiClient.baseUrl;
            location = new GeoPoint(lat, lng);
            date = object.getInt("location_date");
        }
    }

    /**
     * Declares no methods; onTouchEvent only works with the TrackingActivity.MarkerSelectHandler
     * subclass and reads its activity field.
     */
    public static abstract class MarkerSelectListener {
    }
}
