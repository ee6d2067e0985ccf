/*
 * Stand-in for Google Play services maps' StreetViewPanorama (play-services-maps is not served here).
 * No imagery is fetched: it keeps the position it is given and shows it as text in the fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public final class StreetViewPanorama {
	public final TextView view;
	public LatLng position;

	public StreetViewPanorama(TextView view) {
		this.view = view;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		if (view != null)
			view.setText("Street View " + position.latitude + ", " + position.longitude);
	}
}
