/*
 * Shows a Street View panorama at a point passed in by intent. onCreate reads the "latitude" and
 * "longitude" extras into position and asks the layout's panorama fragment for its panorama
 * asynchronously. onStreetViewPanoramaReady then places it at that point and turns on panning,
 * zoom, street names and user navigation.
 */
package com.privotec.measuremap.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewActivity extends BaseActivity implements
        OnStreetViewPanoramaReadyCallback {

    final static String TAG = "StreetViewActivity";
    private View mRootView;
    private LatLng position;
    private SupportStreetViewPanoramaFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streetview);

        mRootView = findViewById(R.id.streetviewpanorama);
        mFragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);

        // The extras bundle must be present because it is used without a check; a missing key
        // reads as 0.0.
        Bundle b = getIntent().getExtras();

        position = new LatLng(b.getDouble("latitude"), b.getDouble("longitude"));
        mFragment.getStreetViewPanoramaAsync(this);
    }

    StreetViewPanorama mStreetViewPanorama;

    /**
     * position is set in onCreate before the async request, so it is ready when this callback
     * runs.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        mStreetViewPanorama = panorama;
        mStreetViewPanorama.setPosition(position);

        panorama.setPanningGesturesEnabled(true);
        panorama.setStreetNamesEnabled(true);
        // User navigation lets the viewer move away from position along the street.
        panorama.setUserNavigationEnabled(true);
        panorama.setZoomGesturesEnabled(true);
        panorama
                .setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {

                    @Override
                    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation panoramaLocation) {

                    }
                });
    }

    boolean first = true;

    /**
     * Panorama fragment that skips its first draw: the pre-draw listener removes itself and
     * returns false, which cancels only that one drawing pass, so later frames draw normally.
     */
    public static class AwesomeStreetViewFragment extends SupportStreetViewPanoramaFragment {
        private View mRootView;
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            mRootView = super.onCreateView(layoutInflater, viewGroup, bundle);
            mRootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    mRootView.getViewTreeObserver().removeOnPreDrawListener(this);

                    return false;
                }
            });
            return mRootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }
}
