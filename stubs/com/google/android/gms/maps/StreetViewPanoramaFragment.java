/*
 * Stand-in for Google Play services maps' StreetViewPanoramaFragment (play-services-maps is not served
 * here): a platform Fragment whose view is a text line with the panorama's position; the panorama is
 * handed to the callback as soon as it is asked for.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StreetViewPanoramaFragment extends Fragment {
	public TextView view;
	public StreetViewPanorama panorama;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new TextView(inflater.getContext());
		view.setGravity(Gravity.CENTER);
		panorama = null;
		return view;
	}

	public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
		if (panorama == null)
			panorama = new StreetViewPanorama(view);
		callback.onStreetViewPanoramaReady(panorama);
	}
}
