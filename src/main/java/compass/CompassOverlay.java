/*
 * Draws a compass dial with a rotating needle in a fixed corner of an osmdroid map. The
 * constructor pre-renders both images into bitmaps sized by screen density. enableOrientation()
 * registers the OrientationProvider for orientation sensor events and links it back to this
 * overlay, and the provider then sets azimuth and requests redraws. draw() rotates the needle by
 * azimuth plus screen rotation, and invalidateArea() asks the map to redraw only the dial's
 * rectangle, at most once per 500 ms. disableOrientation() and onDetach() undo the registration,
 * and onDetach() also recycles the bitmaps.
 */
package compass;

import org.osmdroid.views.Projection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.osmdroid.views.overlay.Overlay;

import com.velvonix.mobilesales2.map.MapView1;

import org.osmdroid.views.MapView;

public final class CompassOverlay extends Overlay implements OrientationListener {
    public Bitmap arrowBitmap, dialBitmap;
    public Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final float density;
    public final Display display;
    public boolean enabled;
    public final float dialCenterX, dialCenterY, arrowCenterX, arrowCenterY;
    public final Matrix matrix = new Matrix();
    public OrientationProvider orientationProvider;
    /**
     * NaN means no reading yet; draw() skips while it holds.
     */
    public float azimuth = Float.NaN;
    /**
     * Dial position from the top-left of the screen in dp; multiplied by density before use.
     */
    public final float anchorX = 35, anchorY = 35;
    public MapView mapView;
    public final int scale = 1;
    /**
     * Time of the last accepted redraw request in ms; zero lets the next request through at once.
     */
    public long lastUpdate = 0;

    static {
        getSafeMenuId();
    }

    @SuppressWarnings("deprecation")
    public CompassOverlay(final Context context, final OrientationProvider aOrientationProvider,
                          final MapView1 aMapView) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.mapView = aMapView;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setAlpha(200);
        final Paint outlinePaint = new Paint();
        outlinePaint.setColor(Color.GRAY);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Style.STROKE);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setAlpha(200);
        // Named radius but used as the bitmap side: with density 2 it is 100 px, center is 50 and
        // the dial circle has radius 40 px.
        final int radius = (int) (25 * 2 * density);
        final int center = radius / 2;
        if (dialBitmap != null) {
            dialBitmap.recycle();
        }
        dialBitmap = Bitmap.createBitmap(radius,
                radius, Config.ARGB_8888);
        Canvas dialCanvas = new Canvas(dialBitmap);
        dialCanvas.drawCircle(center, center, 20 * density, fillPaint);
        dialCanvas.drawCircle(center, center, 20 * density,
                outlinePaint);
        drawTick(dialCanvas, center, center, 20 * density, 0,
                outlinePaint); // north
        drawTick(dialCanvas, center, center, 20 * density, 90,
                outlinePaint); // east
        drawTick(dialCanvas, center, center, 20 * density, 180,
                outlinePaint); // south
        drawTick(dialCanvas, center, center, 20 * density, 270,
                outlinePaint); // west
        final Paint redPaint = new Paint();
        redPaint.setColor(Color.rgb(160, 0, 0));
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Style.FILL);
        redPaint.setAlpha(220);
        final Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Style.FILL);
        blackPaint.setAlpha(220);
        final Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Style.FILL);
        whitePaint.setAlpha(220);
        if (arrowBitmap != null) {
            arrowBitmap.recycle();
        }
        arrowBitmap = Bitmap.createBitmap(radius,
                radius, Config.ARGB_8888);
        Canvas arrowCanvas = new Canvas(arrowBitmap);
        // The needle is a red triangle reaching 17 dp up from the center and a black one reaching
        // 17 dp down, both 8 dp wide at the center; the dot's radius of 2 is in raw pixels.
        final Path redPath = new Path();
        redPath.moveTo(center, center - 17 * density);
        redPath.lineTo(center + 4 * density, center);
        redPath.lineTo(center - 4 * density, center);
        redPath.lineTo(center, center - 17 * density);
        redPath.close();
        arrowCanvas.drawPath(redPath, redPaint);
        final Path blackPath = new Path();
        blackPath.moveTo(center, center + 17 * density);
        blackPath.lineTo(center + 4 * density, center);
        blackPath.lineTo(center - 4 * density, center);
        blackPath.lineTo(center, center + 17 * density);
        blackPath.close();
        arrowCanvas.drawPath(blackPath, blackPaint);
        // center dot
        arrowCanvas.drawCircle(center, center, 2, whitePaint);
        // Integer halving then minus 0.5 gives the pixel center: a 100 px bitmap yields 49.5.
        dialCenterX = dialBitmap.getWidth() / 2 - 0.5f;
        dialCenterY = dialBitmap.getHeight() / 2 - 0.5f;
        arrowCenterX = arrowBitmap.getWidth() / 2 - 0.5f;
        arrowCenterY = arrowBitmap.getHeight() / 2 - 0.5f;
        if (enabled) {
            // detach the previous provider from the sensor
            orientationProvider.overlay = null;
            orientationProvider.sensorManager.unregisterListener(orientationProvider);
        }
        // Only stores the provider; no sensor is registered until enableOrientation() is called.
        this.orientationProvider = aOrientationProvider;
    }
    /**
     * Clearing the provider's back-reference stops sensor callbacks from reaching this overlay,
     * the NaN azimuth makes draw() skip, and zeroing lastUpdate lets the final redraw past the 500
     * ms throttle.
     */
    public final void disableOrientation() {
        enabled = false;
        if (orientationProvider != null) {
            orientationProvider.overlay = null;
            orientationProvider.sensorManager.unregisterListener(orientationProvider);
        }
        azimuth = Float.NaN;
        if (mapView != null) {
            lastUpdate = 0;
            invalidateArea();
        }
    }
    /**
     * Finds the point on the circle for a compass bearing by turning it into an angle
     * counterclockwise from east, with y flipped for screen coordinates: bearing 0 gives (pivotX,
     * pivotY - length) and bearing 90 gives (pivotX + length, pivotY). Rotating the canvas by the
     * bearing around that point turns the small triangle, whose apex lies 5 dp above its base, to
     * point away from the center; save/restore keeps the rotation out of later drawing.
     */
    public final void drawTick(Canvas dialCanvas, float pivotX, float pivotY, float length, float bearing,
                          Paint color) {
        dialCanvas.save();
        final float angle = 90 - bearing;
        double angleRadians = Math.toRadians(angle);
        Point tmpPoint = new Point((int) pivotX + (int) (length * Math.cos(angleRadians)),
                (int) pivotY - (int) (length * Math.sin(angleRadians)));
        dialCanvas.rotate(bearing, tmpPoint.x, tmpPoint.y);
        final Path tickPath = new Path();
        tickPath.moveTo(tmpPoint.x - 2 * density, tmpPoint.y);
        tickPath.lineTo(tmpPoint.x + 2 * density, tmpPoint.y);
        tickPath.lineTo(tmpPoint.x, tmpPoint.y - 5 * density);
        tickPath.close();
        dialCanvas.drawPath(tickPath, color);
        dialCanvas.restore();
    }
    /**
     * Throws unless a provider was given to the constructor. An earlier registration is dropped
     * first, so the provider is not registered twice.
     */
    public final void enableOrientation() {
        final OrientationProvider aOrientationProvider = orientationProvider;
        if (aOrientationProvider == null) {
            throw new RuntimeException("You must pass an IOrientationProvider to setOrientationProvider()");
        }
        if (enabled) {
            aOrientationProvider.overlay = null;
            aOrientationProvider.sensorManager.unregisterListener(aOrientationProvider);
        }
        this.orientationProvider = aOrientationProvider;
        aOrientationProvider.overlay = this;
        final SensorManager sensorManager = aOrientationProvider.sensorManager;
        final Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // enabled ends up true only when the device has an orientation sensor and registration
        // succeeds; otherwise draw() keeps returning early.
        enabled = orientationSensor != null
                ? sensorManager.registerListener(aOrientationProvider, orientationSensor, SensorManager.SENSOR_DELAY_UI)
                : false;
        if (mapView != null) {
            invalidateArea();
        }
    }
    /**
     * mapView must be non-null. Calls within 500 ms of the last accepted one are dropped, so the
     * newest reading may wait for the next sensor event. Example with density 2, dialCenterX 49.5
     * and a screen rect whose left is 0: xMin = ceil((35 - 49.5) * 2) - 2 = -31 and xMax =
     * ceil((35 + 49.5) * 2) + 2 = 171.
     */
    public final void invalidateArea() {
        if (lastUpdate + 500 > System.currentTimeMillis()) {
            return;
        }
        lastUpdate = System.currentTimeMillis();
        final Projection projection = mapView.getProjection();
        final Rect targetArea = projection.getScreenRect();
        int xMin = targetArea.left + (int) Math.ceil((anchorX - dialCenterX) * density);
        int yMin = targetArea.top + (int) Math.ceil((anchorY - dialCenterY) * density);
        int xMax = targetArea.left + (int) Math.ceil((anchorX + dialCenterX) * density);
        int yMax = targetArea.top + (int) Math.ceil((anchorY + dialCenterY) * density);
        final int margin = 2;
        xMax += margin; yMax += margin;
        xMin -= margin; yMin -= margin;
        mapView.postInvalidateMapCoordinates(xMin, yMin, xMax, yMax);
    }
    @Override
    public final void onDetach(MapView aMapView) {
        // mapView is cleared first so disableOrientation() skips its redraw, and the provider is
        // cleared only after disableOrientation() has used it to unregister. With enabled now
        // false, draw() returns before reaching the recycled bitmaps.
        mapView = null;
        bitmapPaint = null;
        disableOrientation();
        orientationProvider = null;
        dialBitmap.recycle();
        arrowBitmap.recycle();
    }
    @Override
    public final void draw(Canvas canvas, Projection mapTarget) {
        if (!enabled || Float.isNaN(azimuth)) {
            return;
        }
        // The sensor azimuth is measured in the device's own axes, so the screen rotation is
        // added: azimuth 30 on a display rotated by 90 gives bearing 120.
        float bearing = azimuth + 0;
        final int degrees;
        switch (display.getOrientation()) {
            case Surface.ROTATION_90:
                degrees = 90; break;
            case Surface.ROTATION_180:
                degrees = 180; break;
            case Surface.ROTATION_270:
                degrees = 270; break;
            case Surface.ROTATION_0 :
            default:
                degrees = 0; break;
        }
        bearing = (bearing + degrees) * scale;
        final Rect canvasRect = mapTarget.getScreenRect();
        final Projection projection = mapView.getProjection();
        final float canvasX = (float) (anchorX * density) ;
        final float canvasY = (float) (anchorY * density) ;
        // Translating by minus the dial center and then by the anchor puts the dial's center at
        // (35 dp, 35 dp).
        matrix.setTranslate(-dialCenterX, -dialCenterY);
        matrix.postTranslate(canvasX, canvasY);
        projection.save(canvas, false, true);
        canvas.concat(matrix);
        canvas.drawBitmap(dialBitmap, 0, 0, bitmapPaint);
        final float orientation = projection.getOrientation();
        final int dialOrientationSign = orientation > 0.0f ? 1 : orientation == 0.0f ? 0 : -1;
        canvas.restore();
        // The needle turns by minus the bearing about its own center and then moves to the same
        // anchor, so a bearing of 120 turns it 120 degrees counterclockwise.
        matrix.setRotate(-bearing, arrowCenterX, arrowCenterY);
        matrix.postTranslate(-arrowCenterX, -arrowCenterY);
        matrix.postTranslate(canvasX, canvasY);
        projection.save(canvas, false, true);
        canvas.concat(matrix);
        canvas.drawBitmap(arrowBitmap, 0, 0, bitmapPaint);
        final int arrowOrientationSign = orientation > 0.0f ? 1 : orientation == 0.0f ? 0 : -1;
        canvas.restore();
    }
}
