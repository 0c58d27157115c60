// Stand-in for Google Play services maps: GoogleMap. Keeps what the code adds and its state, holds the camera
// (camera moves and animations take effect at once; the camera-change listener and the callbacks run on the
// main looper afterwards), answers taps and drags on its view with the listeners the code sets, runs the
// my-location layer on Android's LocationManager, and snapshots its view (tile overlays included).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real GoogleMap, nothing here draws map data: the map type only picks a flat
 * background colour under the objects the code adds.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    /**
     * One fixed zoom range of 2 to 21 for every map type and place, whereas the real map reports
     * type- and place-dependent limits through getMinZoomLevel and getMaxZoomLevel.
     */
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Lacks the onCancel method of the real CancelableCallback; since camera changes here finish
     * at once, nothing is ever cancelled.
     */
    public interface CancelableCallback {
        void onFinish();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /** Markers, polygons, polylines, ground and tile overlays, in the order added. */
    final List<Object> objects = new ArrayList<>();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled;
    private boolean indoorEnabled = true;
    private boolean cameraChangePosted;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    Bitmap infoWindowImage;

    private boolean myLocationEnabled;
    Location myLocation;
    private android.location.LocationListener myLocationUpdates;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The fragment hands its view over (null when the view goes). */
    void attach(View view) {
        this.view = view;
        updateMyLocationUpdates();
    }

    Context context() {
        return context;
    }

    int width() {
        return view != null ? view.getWidth() : 0;
    }

    int height() {
        return view != null ? view.getHeight() : 0;
    }

    int[] padding() {
        return padding;
    }

    float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    // ---- what the code adds

    public final Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public final Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(this, options));
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return add(new GroundOverlay(this, options));
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(this, options));
    }

    private <T> T add(T object) {
        objects.add(object);
        objectChanged();
        return object;
    }

    public final void clear() {
        objects.clear();
        showInfoWindowOf(null);
    }

    /** Called by the map's objects on remove() (not part of the real API). */
    public void removeObject(Object object) {
        objects.remove(object);
        if (object == infoWindowMarker) showInfoWindowOf(null);
        objectChanged();
    }

    /** Called by the map's objects when their state changes (not part of the real API). */
    public void objectChanged() {
        if (view != null) view.invalidate();
    }

    /** Called by Marker.showInfoWindow / hideInfoWindow (not part of the real API). */
    public void showInfoWindowOf(Marker marker) {
        infoWindowMarker = marker;
        infoWindowImage = marker != null && objects.contains(marker) ? renderInfoWindow(marker) : null;
        if (infoWindowImage == null) infoWindowMarker = null;
        objectChanged();
    }

    /** The marker whose info window is shown, or null (not part of the real API). */
    public Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * With an adapter, a view from getInfoContents is drawn bare here, while the real map places
     * it inside its default window frame; the default window here is plain black text on white.
     */
    private Bitmap renderInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            if (marker.getTitle() == null) return null;
            TextView text = new TextView(context);
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            int p = Math.round(8 * density());
            text.setPadding(p, p, p, p);
            window = text;
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(spec, spec);
        int w = Math.max(1, window.getMeasuredWidth()), h = Math.max(1, window.getMeasuredHeight());
        window.layout(0, 0, w, h);
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        return image;
    }

    // ---- camera

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * durationMs is ignored: the camera jumps at once and onFinish is posted to the main looper,
     * whereas the real map animates over the duration and can cancel.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        setCamera(update.apply(this));
        if (callback != null) handler.post(new Runnable() {
            public void run() {
                callback.onFinish();
            }
        });
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        objectChanged();
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            handler.post(new Runnable() {
                public void run() {
                    cameraChangePosted = false;
                    if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }

    public final Projection getProjection() {
        return new Projection(camera, width(), height(), padding, density());
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        objectChanged();
    }

    // ---- settings

    public final void setMapType(int type) {
        mapType = type;
        objectChanged();
    }

    int mapType() {
        return mapType;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        // The flag is only stored; no 3D buildings are ever drawn.
        buildingsEnabled = enabled;
    }

    /**
     * Always returns true and only stores the flag, while the real call can report that indoor
     * maps could not be turned on.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public final void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    // ---- taps and drags on the map view

    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker shown = infoWindowMarker;
        if (shown != null && infoWindowRect(shown, projection).contains((int) x, (int) y)) {
            if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(shown);
            return;
        }
        Marker marker = markerAt(x, y, projection);
        if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            return;
        }
        showInfoWindowOf(null);
        Object shape = MapSurface.shapeAt(this, x, y, projection);
        if (shape instanceof Polygon && onPolygonClickListener != null) {
            onPolygonClickListener.onPolygonClick((Polygon) shape);
        } else if (shape instanceof Polyline && onPolylineClickListener != null) {
            onPolylineClickListener.onPolylineClick((Polyline) shape);
        } else if (shape == null && onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    /** A long press on a draggable marker starts its drag; returns the marker or null. */
    Marker startDrag(float x, float y) {
        Marker marker = markerAt(x, y, getProjection());
        if (marker == null || !marker.isDraggable()) return null;
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(marker);
        return marker;
    }

    void drag(Marker marker, float x, float y, boolean end) {
        marker.setPosition(getProjection().fromScreen(x, y));
        if (onMarkerDragListener == null) return;
        if (end) onMarkerDragListener.onMarkerDragEnd(marker);
        else onMarkerDragListener.onMarkerDrag(marker);
    }

    void panBy(float dx, float dy) {
        if (!uiSettings.isScrollGesturesEnabled()) return;
        Projection projection = getProjection();
        Point center = projection.toScreenLocation(camera.target);
        setCamera(new CameraPosition(projection.fromScreen(center.x + dx, center.y + dy), camera.zoom, camera.tilt, camera.bearing));
    }

    void zoomBy(float amount) {
        if (!uiSettings.isZoomGesturesEnabled()) return;
        setCamera(new CameraPosition(camera.target, camera.zoom + amount, camera.tilt, camera.bearing));
    }

    private Marker markerAt(float x, float y, Projection projection) {
        Marker hit = null;
        for (Object o : objects) {
            if (o instanceof Marker && ((Marker) o).isVisible()
                    && MapSurface.markerRect(this, (Marker) o, projection).contains((int) x, (int) y)
                    && (hit == null || ((Marker) o).getZIndex() >= hit.getZIndex())) hit = (Marker) o;
        }
        return hit;
    }

    Rect infoWindowRect(Marker marker, Projection projection) {
        Rect icon = MapSurface.markerRect(this, marker, projection);
        int w = infoWindowImage.getWidth(), h = infoWindowImage.getHeight();
        return new Rect(icon.centerX() - w / 2, icon.top - h, icon.centerX() - w / 2 + w, icon.top);
    }

    // ---- my-location layer

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
        updateMyLocationUpdates();
    }

    /** Location updates run while the layer is on and the map has a view. */
    private void updateMyLocationUpdates() {
        // The layer reads the GPS and network providers of LocationManager once a second instead
        // of the real map's fused location source, and there is no setLocationSource to replace
        // it.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean wanted = myLocationEnabled && view != null && manager != null;
        if (wanted == (myLocationUpdates != null)) return;
        if (!wanted) {
            if (manager != null) manager.removeUpdates(myLocationUpdates);
            myLocationUpdates = null;
            myLocation = null;
            objectChanged();
            return;
        }
        myLocationUpdates = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                myLocation = location;
                objectChanged();
                if (onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        Location last = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.getAllProviders().contains(provider)) continue;
                manager.requestLocationUpdates(provider, 1000L, 0f, myLocationUpdates, Looper.getMainLooper());
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
        } catch (SecurityException e) {
            myLocationUpdates = null;
            return;
        }
        if (last != null) {
            final Location first = last;
            final android.location.LocationListener updates = myLocationUpdates;
            handler.post(new Runnable() {
                public void run() {
                    if (myLocationUpdates == updates && myLocation == null) updates.onLocationChanged(first);
                }
            });
        }
    }

    // ---- snapshot

    public final void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = width() > 0 && height() > 0 ? Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888) : null;
        if (bitmap != null) view.draw(new Canvas(bitmap));
        handler.post(new Runnable() {
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
