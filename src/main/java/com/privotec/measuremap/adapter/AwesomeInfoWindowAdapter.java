/*
 * Builds a custom info window for a map marker by resolving the marker to a geometry through the
 * application's marker registry. It then fills one shared layout with either polygon measures or
 * point data, hides the buttons that do not apply, and wires the rest with touch listeners instead
 * of click listeners. The built view is registered with the map wrapper layout before it is
 * returned, so the wrapper can route touches to the window that the map draws from it.
 */
package com.privotec.measuremap.adapter;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.main.ElevationProfileActivity;
import com.privotec.measuremap.main.StreetViewActivity;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants;

/**
 * Info window of a geometry's marker: a polygon's (through its title label) measures, with its
 * elevation profile and a buffer to open; a point's or spot's position, altitude and address,
 * with Street View to open. The map wrapper hands the window the touches on its buttons. Markers
 * of no geometry get the map's default window.
 */
public class AwesomeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Supplies the layout inflater and strings, starts the activities the buttons open, and
     * receives polygon buffer requests.
     */
    private final BaseMainActivity mActivity;
    private final MapWrapperLayout mMapWrapperLayout;
    /**
     * Application object holding the marker-to-item mapping and the unit-aware formatters for area
     * and distance.
     */
    private final App app;

    public AwesomeInfoWindowAdapter(BaseMainActivity activity, MapWrapperLayout mapWrapperLayout) {
        mActivity = activity;
        mMapWrapperLayout = mapWrapperLayout;
        app = (App) activity.getApplication();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The item the application associates with this marker; when it is neither a label nor a
        // geometry, geo below ends up null.
        ClusterItem item = app.getMarkerWrapper(marker);
        // A label stands for its parent geometry, so tapping a polygon's title label opens the
        // polygon's window.
        AwesomeGeometry geo = item instanceof Label ? ((Label) item).getParent()
                : (item instanceof AwesomeGeometry ? (AwesomeGeometry) item : null);
        // Returning null makes the map call getInfoContents, which also returns null, so the map's
        // default window is used.
        if (!(geo instanceof AwesomePolygon) && !(geo instanceof BasePoint)) {
            return null;
        }

        View v = mActivity.getLayoutInflater().inflate(R.layout.info_window, null, false);
        TextView tvTitle = (TextView) v.findViewById(R.id.info_window_title_tv);
        TextView tvText = (TextView) v.findViewById(R.id.info_window_text_tv);
        View btnElevation = v.findViewById(R.id.info_window_elevation_btn);
        View btnBuffer = v.findViewById(R.id.info_window_buffer_btn);
        View btnStreetView = v.findViewById(R.id.info_window_streetview_btn);
        StringBuilder text = new StringBuilder();

        if (geo instanceof AwesomePolygon) {
            final AwesomePolygon poly = (AwesomePolygon) geo;
            tvTitle.setText(poly.title);
            // Area is left out for polygons flagged noSurface, while the perimeter line is always
            // written.
            if (!poly.noSurface) {
                text.append(mActivity.getString(R.string.area)).append(": ").append(app.getAreaString(poly.area)).append('\n');
            }
            text.append(mActivity.getString(R.string.perimeter)).append(": ")
                    .append(app.getIntermediateDistanceString((float) poly.getPerimeter()));
            // Blank or null descriptions add nothing, so the text never ends with an empty line.
            appendLine(text, poly.description);
            btnStreetView.setVisibility(View.GONE);
            btnElevation.setOnTouchListener(new OnButtonTouchListener() {
                @Override
                void onClick() {
                    Intent i = new Intent(mActivity, ElevationProfileActivity.class);
                    // The polygon is passed by id only; the elevation screen has to look it up
                    // again from that id.
                    i.putExtra(Constants.IntentExtraKey.KEY_POLYGON_ID, poly.getId());
                    mActivity.startActivity(i);
                }
            });
            btnBuffer.setOnTouchListener(new OnButtonTouchListener() {
                @Override
                void onClick() {
                    mActivity.onShowBufferDialog(poly.getId());
                }
            });
        } else {
            final BasePoint point = (BasePoint) geo;
            String name = point instanceof Spot ? ((Spot) point).name : null;
            // Only a spot can carry a name; an unnamed spot gets the generic spot title and any
            // other point gets the generic point title.
            tvTitle.setText(name != null ? name : mActivity.getString(point instanceof Spot ? R.string.spot : R.string.point));
            text.append(mActivity.getString(R.string.latitude)).append(": ").append(point.latitude).append('\n')
                    .append(mActivity.getString(R.string.longitude)).append(": ").append(point.longitude);
            // An altitude of exactly 0 is skipped like NaN; for example, 12.5 adds a line
            // formatted with the app's distance formatter.
            if (point.altitude != 0 && !Double.isNaN(point.altitude)) {
                text.append('\n').append(mActivity.getString(R.string.altitude)).append(": ")
                        .append(app.getIntermediateDistanceString((float) point.altitude));
            }
            appendLine(text, point.address);
            appendLine(text, point.descriptionText);
            btnElevation.setVisibility(View.GONE);
            btnBuffer.setVisibility(View.GONE);
            btnStreetView.setOnTouchListener(new OnButtonTouchListener() {
                @Override
                void onClick() {
                    Intent i = new Intent(mActivity, StreetViewActivity.class);
                    // These extra keys are plain strings rather than Constants keys, so
                    // StreetViewActivity must read exactly these names.
                    i.putExtra("latitude", point.latitude);
                    i.putExtra("longitude", point.longitude);
                    mActivity.startActivity(i);
                }
            });
        }
        tvText.setText(text);

        // The window is drawn as a picture; the wrapper passes it the touches so the buttons work.
        mMapWrapperLayout.setMarkerWithInfoWindow(marker, v);
        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private static void appendLine(StringBuilder text, String line) {
        // A line of only whitespace, such as "  ", is dropped; any other line goes on a new line
        // after the existing text.
        if (line != null && !line.trim().isEmpty()) {
            text.append('\n').append(line);
        }
    }

    /**
     * Click handling for a button of the info window. The window is not attached to the screen,
     * so a plain click listener never fires: a release inside the button counts as the click.
     */
    abstract static class OnButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Event coordinates are relative to the view, so the view's own size at the origin is
            // its hit box, and lifting the finger after sliding off the button is not a click.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && new Rect(0, 0, v.getWidth(), v.getHeight()).contains((int) event.getX(), (int) event.getY())) {
                onClick();
            }
            // Every event is consumed, the down included, so the view keeps getting the gesture up
            // to its up event.
            return true;
        }

        abstract void onClick();
    }
}
