/*
 * Shows a Street View panorama at coordinates passed in the launching intent, using the intent's
 * title as the window title. onCreate reads the coordinates and finds the fragment, onStart
 * requests the panorama asynchronously, and the ready callback moves it to the stored point.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class PanoramaActivity extends FragmentActivity implements OnStreetViewPanoramaReadyCallback {

    public double latitude;
    public double longitude;
    public StreetViewPanoramaFragment panoramaFragment;

    @SuppressLint("NewApi")
    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.panorama);
        setTitle(getIntent().getStringExtra("title"));

        // Missing extras default to latitude and longitude 0.
        latitude = getIntent().getDoubleExtra("lat", 0D);
        longitude = getIntent().getDoubleExtra("lon", 0D);
        panoramaFragment = (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.streetViewPanorama);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The panorama arrives later through the callback, so the position relies on fields
        // already set in onCreate.
        panoramaFragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public final void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        panorama.setPosition(new LatLng(latitude, longitude));
    }
}
