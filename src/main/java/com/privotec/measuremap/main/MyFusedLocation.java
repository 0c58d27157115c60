/*
 * Drives the map's location behaviour in one of three modes held in mMode, combining a fused
 * location GoogleApiClient with the rotation vector sensor. start connects the client, asking for
 * location permission first if needed. onConnected and setMode both call resetUpdater, which
 * removes the previous update request and installs the current mode's. Fixes and sensor events
 * then move app.mMap's camera and are forwarded to the constructor's listener, and stop
 * unregisters everything and disconnects. The shared state is mMode, isRunning and the App's map,
 * which must be set before resetUpdater does any work.
 */
package com.privotec.measuremap.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.shaji.android.custom.LatLngInterpolator;
import com.shaji.android.custom.MarkerAnimation;

public class MyFusedLocation implements
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
        LocationListener, ActivityCompat.OnRequestPermissionsResultCallback,
        SensorEventListener {

    GoogleApiClient mGoogleApiClient;
    float[] mGravity;
    float[] mGeomagnetic;
    LocationRequest mLocationRequest;
    Marker mLocationMarker;
    BaseMainActivity activity;
    App app;

    /**
     * Request code for the location permission prompt raised in start; onRequestPermissionsResult
     * ignores results with any other code.
     */
    static final int MY_LOCATION_REQUEST_CODE = 5;

    private static final String TAG = "FusedLocationAPI";

    /**
     * True while follow or driving mode has an update request installed; cleared by stop, normal
     * mode, and connection suspension or failure.
     */
    private boolean isRunning = false;
    private int mMode = MODE_NORMAL;

    private final SensorManager mSensorManager;

    /**
     * Builds the client without connecting it, so nothing runs until start is called. listener
     * receives fixes in follow and driving mode.
     */
    public MyFusedLocation(App app, BaseMainActivity activity, LocationListener listener) {
        this.app = app;
        this.activity = activity;
        mLocationListener = listener;
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        buildGoogleApiClient();
    }

    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        Logger.i(TAG, "Fused Location built");
    }

    LocationListener mLocationListener;

    /**
     * When not connected and fine location is held, connect leads to onConnected and then
     * resetUpdater. Without the permission, the prompt's result arrives at the activity, which has
     * to hand it to onRequestPermissionsResult here for the connection to be made. When already
     * connected, the mode's requests are reinstalled.
     */
    public synchronized void start() {

        if (!mGoogleApiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                connect();

            } else {
                ActivityCompat.requestPermissions(activity, permissionsLocation,
                        MY_LOCATION_REQUEST_CODE);
            }
        } else {
            resetUpdater();
        }
    }


    /**
     * The sensor is unregistered unconditionally. Updates are removed only from a connected client
     * (one still connecting has none), and it is disconnected either way. Failures while removing
     * updates or disconnecting are ignored.
     */
    public synchronized void stop() {
        mSensorManager.unregisterListener(this);
        isRunning = false;
        if (mGoogleApiClient != null) {
            try {
                if (mGoogleApiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Mode values for setMode. Any other value makes resetUpdater remove the old updates and match
     * no case, so no new request is made and isRunning and the sensor keep their previous state.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FOLLOW = 1;
    public static final int MODE_DRIVING = 2;

    /**
     * updateLocationIcon runs even when resetUpdater then does nothing because the client is not
     * connected or the map is null; the new mode still takes effect at the next onConnected.
     */
    public void setMode(int mode) {
        mMode = mode;
        activity.updateLocationIcon();
        resetUpdater();
    }

    /**
     * Exceptions from connect are swallowed and leave the client unconnected with no log; failures
     * reported later arrive in onConnectionFailed.
     */
    private void connect() {
        try {
            mGoogleApiClient.connect();
            Logger.i(TAG, "connecting to fused location");
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        resetUpdater();
    }

    /**
     * Can return null when no fix is known yet; every caller here checks for that before building
     * a camera position.
     */
    public Location getLastLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Existing updates are removed first, so switching modes never leaves two requests active.
     * Every mode re-applies the my-location layer from the app setting. Before the map is ready
     * nothing is done; the map applies the layer itself when it becomes ready.
     */
    public void resetUpdater() {
        if (mGoogleApiClient.isConnected() && app.mMap != null) {
            try {
                if (mGoogleApiClient != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
            } catch (Exception e) {

            }
            // Read once so the camera jumps to the last fix right away instead of waiting for the
            // first update.
            Location l = getLastLocation();
            switch (mMode) {
                case MODE_NORMAL:
                    app.mMap.setMyLocationEnabled(app.isUserLocationShown());
                    isRunning = false;
                    mSensorManager.unregisterListener(this);
                    break;

                // Camera at zoom 20, facing north with no tilt, animated over 200 ms. Updates come
                // every 2000 ms, at most every 1000 ms, at balanced accuracy. The sensor is
                // unregistered so a switch from driving mode stops heading-driven rotation.
                case MODE_FOLLOW:
                    app.mMap.setMyLocationEnabled(app.isUserLocationShown());
                    if (l != null) {
                        CameraUpdate cam = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(l.getLatitude(), l.getLongitude()), 20f, 0f, 0f));
                        app.mMap.animateCamera(cam, 200, null);
                    }
                    mLocationRequest = new LocationRequest()
                            .setInterval(2000)
                            .setFastestInterval(1000)
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    isRunning = true;

                    mSensorManager.unregisterListener(this);
                    break;

                // Zoom 22 with a 67 degree tilt, first turned to the last fix's bearing. Updates
                // then come every 500 ms (fastest 300 ms) at high accuracy, and rotation vector
                // events keep the camera turned to the device heading.
                case MODE_DRIVING:
                    app.mMap.setMyLocationEnabled(app.isUserLocationShown());
                    if (l != null) {
                        CameraUpdate cam = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(l.getLatitude(), l.getLongitude()), 22f, 67f, l.getBearing()));
                        app.mMap.animateCamera(cam, 200, null);
                    }
                    mLocationRequest = new LocationRequest()
                            .setInterval(500)
                            .setFastestInterval(300)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    isRunning = true;

                    mSensorManager.registerListener(this,
                            mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                            SensorManager.SENSOR_DELAY_NORMAL);

                    break;
            }
            Logger.i(TAG, "resetUpdater");
        }
    }

    /**
     * Clears the marker and isRunning but keeps mMode, so the next resetUpdater, from onConnected
     * or start, restores the same mode's requests.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (mLocationMarker != null)
            mLocationMarker.remove();
        mLocationMarker = null;
        isRunning = false;
        Logger.i(TAG, "connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mLocationMarker != null)
            mLocationMarker.remove();
        mLocationMarker = null;
        isRunning = false;
        Logger.i(TAG, "connection failed");
    }

    /**
     * Only follow mode moves the camera. Follow and driving mode (track mode) forward the fix to
     * the listener. In driving mode the sensor moves the camera, and normal mode ignores fixes.
     */
    @Override
    public void onLocationChanged(Location location) {
        CameraUpdate cam;
        LatLng me = new LatLng(location.getLatitude(), location.getLongitude());

        switch (mMode) {
            case MODE_NORMAL:

                break;
            case MODE_FOLLOW:

                // The 800 ms animation is shorter than follow mode's 1000 ms fastest interval, so
                // each move normally ends before the next fix arrives.
                cam = CameraUpdateFactory.newCameraPosition(new CameraPosition(me, 20f, 0f, 0f));
                app.mMap.animateCamera(cam, 800, null);

                if (mLocationListener != null)
                    mLocationListener.onLocationChanged(location);
                break;
            case MODE_DRIVING:
                if (mLocationListener != null)
                    mLocationListener.onLocationChanged(location);
                break;
        }
    }

    private void animateMarker(LatLng toPosition) {
        if (mLocationMarker != null) {
            MarkerAnimation.animateMarker(mLocationMarker, toPosition, new LatLngInterpolator.Linear(), 200);
        }
    }


    /**
     * Fine location must stay first: the result handler reads only index 0, so a grant of coarse
     * location alone never leads to connect.
     */
    String[] permissionsLocation = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // The length check covers an interrupted request, which delivers empty arrays. A denial
        // leaves the client unconnected until a later start prompts again.
        if (requestCode == MY_LOCATION_REQUEST_CODE) {
            // Connects when the first entry, fine location, is granted.
            if (permissions.length > 0 &&
                    permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connect();

            }
        }
    }


    public Marker getMarker() {
        return mLocationMarker;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Rotation matrix buffer reused by every onSensorChanged call, written and remapped in place.
     */
    float[] rotMat = new float[9];

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Unreliable readings are dropped so the camera does not swing on bad heading data.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }

        // In driving mode, turn the camera to the device's heading
        switch (mMode) {
            case MODE_DRIVING:
                if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    float[] vec = new float[3];

                    SensorManager.getRotationMatrixFromVector(rotMat, event.values);
                    SensorManager.remapCoordinateSystem(rotMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotMat);
                    SensorManager.getOrientation(rotMat, vec);
                    // getOrientation gives the azimuth in radians from -π to π. After conversion,
                    // negatives are wrapped, e.g. -90 becomes 270, so the bearing lies in 0 to
                    // 360.
                    float azimuthDegrees = (float) Math.toDegrees(vec[0]);

                    if (azimuthDegrees < 0.0f) {
                        azimuthDegrees += 360.0f;
                    }

                    // Position comes from the last known fix and heading from the sensor; with no
                    // fix the event is ignored. The 20 ms animation keeps the camera close behind
                    // each sensor event.
                    Location l = getLastLocation();
                    if (l != null) {
                        CameraUpdate cam = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(l.getLatitude(), l.getLongitude()), 22f, 67f, azimuthDegrees));
                        app.mMap.animateCamera(cam, 20, null);

                    }
                }

                break;

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
