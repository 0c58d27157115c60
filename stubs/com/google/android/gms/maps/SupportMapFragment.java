// Stand-in for Google Play services maps: SupportMapFragment, a plain support-library fragment whose view is
// the stand-in map's view. It keeps one GoogleMap for its whole life and hands it over on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext().getApplicationContext());
        View view = new MapSurface(inflater.getContext(), map);
        map.attach(view);
        for (OnMapReadyCallback callback : pending) handOver(callback);
        pending.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) map.attach(null);
    }

    /** The map, or null until the fragment's view has been made. */
    @Deprecated
    public final GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) pending.add(callback);
        else handOver(callback);
    }

    private void handOver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
