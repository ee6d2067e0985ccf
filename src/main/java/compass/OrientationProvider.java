/*
 * Relays orientation sensor readings to the overlay that attached itself through the public
 * overlay field. Each TYPE_ORIENTATION event copies values[0], the azimuth in degrees, onto that
 * overlay and asks it to redraw. Accuracy changes and other sensor types are ignored, and events
 * are dropped while no overlay is attached.
 */
package compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationProvider implements SensorEventListener {
    public OrientationListener overlay;
    public final SensorManager sensorManager;
    public OrientationProvider(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }
    @Override
    public void onSensorChanged(final SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                if (event.values != null) {
                    final float azimuth = event.values[0];
                    if (overlay != null) {
                        // The cast assumes the attached listener is a CompassOverlay; any other
                        // OrientationListener would throw ClassCastException here.
                        final CompassOverlay compassOverlay = (CompassOverlay) overlay;
                        compassOverlay.azimuth = azimuth;
                        compassOverlay.invalidateArea();
                    }
                }
                break;
        }
    }
}
