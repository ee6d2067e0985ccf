/*
 * Draws one closed polygon through the geo points in list order, as a faint blue fill with a
 * slightly stronger blue outline, and reprojects every vertex on each draw. Callers fill points;
 * with an empty list the path stays empty and nothing shows.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.velvonix.mobilesales2.map.MapView1;

import org.osmdroid.views.Projection;

import java.util.ArrayList;

import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map overlay with polygon support.
 */
public final class PolygonOverlay extends Overlay {
    public Projection projection;
    public final ArrayList<GeoPoint> points;
    public final Paint paint;

    public PolygonOverlay(MapView1 mapView) {
        super();
        points = new ArrayList();
        projection = mapView.getProjection();
        paint = new Paint(1);
        paint.setDither(true);
        paint.setColor(0xff0080ff); // polygon color
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3.0F);
        paint.setAntiAlias(true);
        paint.setAlpha(10); // polygon opacity.
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        projection = mapView.getProjection();
        Path path = new Path();
        Point point = new Point();

        // Each vertex is projected to current screen pixels; the first one starts the path and
        // each later one adds a straight edge.
        for (int i = 0; i < points.size(); ++i) {
            projection.toPixels(points.get(i), point);
            float x = point.x;
            float y = point.y;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // close() adds the edge from the last vertex back to the first, so the outline stroke
        // forms a complete ring.
        path.close();

        // setColor also sets alpha from the colour's own alpha byte, so each pass sets its alpha
        // after the colour.
        paint.setColor(0xff0080ff); // polygon color
        paint.setAlpha(30); // polygon area opacity.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);

        paint.setColor(0xff0080ff); // polygon color
        paint.setAlpha(50); // outer line opacity.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0F);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);

        paint.setAlpha(255);
    }
}
