// Stand-in for Google Play services maps: SupportStreetViewPanoramaFragment, a plain support-library fragment
// with an empty view that hands its StreetViewPanorama over on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xff202124);
        return view;
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
