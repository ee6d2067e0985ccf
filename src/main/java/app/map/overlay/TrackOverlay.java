/*
 * Draws a red line through time-labelled geo points in list order. For points inside the visible
 * screen, it also draws a boxed time label beside each point. Labels are thinned: each candidate
 * is compared with the box of the last label drawn and skipped unless it clears that box by a
 * margin, but the final point's label is never skipped this way. One Paint serves the line, box
 * and text passes, so each pass sets its own style, colour and alpha.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import app.db.ApiClient;

import org.osmdroid.views.Projection;

import java.util.ArrayList;

import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Overlay drawing a track line with time labels at its points.
 */
public final class TrackOverlay extends Overlay {
    public final ArrayList<TimeLabel> points;
    public Projection projection;
    public final Paint paint;

    public TrackOverlay() {
        super();
        points = new ArrayList();
        paint = new Paint(1);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4.0F);
        paint.setAntiAlias(true);
        paint.setAlpha(50);
        paint.setTypeface(Typeface.create("Helvetica", 0));
        paint.setTextSize(24.0F);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        projection = mapView.getProjection();
        Path path = new Path();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);

        Point point;
        for (int index = 0; index < points.size(); ++index) {
            point = new Point();
            projection.toPixels(points.get(index).point, point);
            float x = point.x;
            float y = point.y;
            if (index == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        // Set after the setColor above, which would otherwise leave the line fully opaque.
        paint.setAlpha(80); // lines opacity
        canvas.drawPath(path, paint);

        String label;
        Rect bounds = new Rect();
        RectF bubble = null;
        Rect viewport = projection.getScreenRect();
        // Minimum gap between label boxes, twice the text size: 48 pixels at the default size of
        // 24.
        int padding = (int) (paint.getTextSize() * 2);

        for (int index = 0; index < points.size(); ++index) {
            TimeLabel label2 = points.get(index);
            point = new Point();
            projection.toPixels(label2.point, point);
            if (viewport.contains(point.x, point.y)) {
                label = label2.label;
                if (!ApiClient.isEmpty(label)) {
                    paint.getTextBounds(label, 0, label.length(), bounds);
                    // The baseline sits 10 pixels right of the point and half the text size below
                    // it; at size 24, a point at (100, 200) puts it at (110, 212).
                    point.x += 10;
                    point.y += (int) (paint.getTextSize() / 2);
                    // getTextBounds measures relative to a baseline at the origin, so offsetting
                    // by the baseline places the text box on screen, which is then widened by 5
                    // pixels per side.
                    bounds.offset(point.x, point.y);
                    bounds.left -= 5;
                    bounds.top -= 5;
                    bounds.right += 5;
                    bounds.bottom += 5;

                    boolean draw = true;
                    if (bubble != null && index != points.size() - 1) {
                        // The new box must lie more than padding beyond the last drawn box on at
                        // least one side; with bubble.right at 150 and padding 48, a box starting
                        // at x 210 is drawn, while one starting at 190 is drawn only if it is
                        // clear vertically.
                        draw = bounds.left > bubble.left && bounds.left > bubble.right + padding ||
                                bounds.left < bubble.left && bubble.left > bounds.right + padding ||
                                bounds.top > bubble.top && bounds.top > bubble.bottom + padding ||
                                bounds.top < bubble.top && bubble.top > bounds.bottom + padding;
                    }

                    if (draw) {
                        if (bubble == null) {
                            bubble = new RectF();
                        }
                        // The drawn box becomes the reference for the next label's spacing check;
                        // skipped labels leave it unchanged.
                        bubble.left = bounds.left;
                        bubble.right = bounds.right;
                        bubble.top = bounds.top;
                        bubble.bottom = bounds.bottom;
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.BLACK);
                        paint.setAlpha(80);
                        canvas.drawRoundRect(bubble, 3.0F, 3.0F, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.CYAN);
                        paint.setAlpha(80);
                        canvas.drawRoundRect(bubble, 3.0F, 3.0F, paint);
                        paint.setAlpha(255);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(label, point.x, point.y, paint);
                    }
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Returns false for every touch, so this overlay never takes a gesture from the map.
        return false;
    }

    public static final class TimeLabel {
        public final GeoPoint point;
        public String label;

        public TimeLabel(int beforeDate, int afterDate, GeoPoint point) {
            this.point = point;
            // Two zero timestamps give an empty label.
            if (beforeDate == 0 && afterDate == 0) {
                label = "";
                return;
            }

            // single time, or a time range when both times differ
            label = ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(beforeDate));
            // Formatting is skipped only when both are zero, so a single zero timestamp is still
            // formatted.
            String after = ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(afterDate));
            if (after.equals(label)) return;
            label = label + " - " + after;
        }
    }
}
