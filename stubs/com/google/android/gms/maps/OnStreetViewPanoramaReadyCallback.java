/*
 * Stand-in for Google Play services maps' OnStreetViewPanoramaReadyCallback (play-services-maps is
 * not served here): told when the panorama of a StreetViewPanoramaFragment can be used.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
