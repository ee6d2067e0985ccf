/*
 * Holds a mutable latitude and longitude pair as two doubles.
 */
package app.invoice;

public final class GeoPoint2 {
    public double latitude;
    public double longitude;

    public GeoPoint2(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }
}
