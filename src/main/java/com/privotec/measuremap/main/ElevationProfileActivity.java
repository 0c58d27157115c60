/*
 * Shows the elevation profile of a stored polygon, both as a chart and as a route on a map.
 * onCreate reads the polygon id from the intent, fills the title and perimeter labels, asks for
 * the map asynchronously and starts ElevationLoader, which fetches elevation samples off the main
 * thread. The two asynchronous results meet in updateMap: onMapReady calls it once mMap is set,
 * and onPostExecute calls it only when mMap is non-null, so whichever finishes second draws the
 * route. Touch selections in the profile chart come back through onElevationSelectionChanged,
 * which places or moves one gray marker. A segmented radio group switches the map between normal
 * and satellite types.
 */
package com.privotec.measuremap.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.ElevationProfileView;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.RawPoint;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.ElevationApi;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.shaji.android.custom.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as both the map-ready callback and the chart's selection listener, so both
 * kinds of event reach the same fields.
 */
public class ElevationProfileActivity extends BaseActivity implements OnMapReadyCallback, ElevationProfileView.OnElevationSelectionChanged {

    private static final String TAG = "ElevationProfileActivity";
    private CardView mCard;
    private Toolbar mToolbar;
    private TextView tvTitle;
    private TextView tvLength;
    private TextView tvSamples;
    private TextView tvAverage;
    private TextView tvAscend;
    private TextView tvDescend;
    private ElevationProfileView mElevationView;
    /**
     * Null until onMapReady runs; the map-type listener and the selection handler both check it
     * before touching the map.
     */
    private GoogleMap mMap;

    private App app;
    private AwesomeMapFragment mMapFragment;
    /**
     * Null until the loader delivers, and stays null if the elevation lookup returns null;
     * updateMap draws nothing while it is null.
     */
    private List<RawPoint> mPoints;
    /**
     * Created on the first chart selection and moved on later ones, so selections share one
     * marker.
     */
    private Marker mElevationMarker;
    private AwesomeSegmentedGroup mMapType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();

        setContentView(R.layout.activity_elevation_profile);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mCard = (CardView) findViewById(R.id.elevation_card);
        mElevationView = (ElevationProfileView) findViewById(R.id.elevation_profile);
        tvTitle = (TextView) findViewById(R.id.elevation_title_tv);
        tvLength = (TextView) findViewById(R.id.elevation_length_tv);
        tvSamples = (TextView) findViewById(R.id.elevation_samples_tv);
        tvAverage = (TextView) findViewById(R.id.elevation_avg_tv);
        tvAscend = (TextView) findViewById(R.id.elevation_ascend_tv);
        tvDescend = (TextView) findViewById(R.id.elevation_descend_tv);
        mMapType = (AwesomeSegmentedGroup) findViewById(R.id.main_map_type_srg);

        // Does nothing before the map exists; the checked button is applied to the map later, in
        // onMapReady.
        mMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mMap != null) {
                    if (checkedId == R.id.btn_satellite) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            }
        });

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        // Pushes the toolbar down by the top inset the tint manager reports, so it sits below the
        // status bar.
        params.topMargin = tintManager.getConfig().getPixelInsetTop(false);
        mToolbar.setLayoutParams(params);

        // Stays hidden until the loader returns a non-null list of points.
        mCard.setVisibility(View.GONE);

        setSupportActionBar(mToolbar);
        mToolbar.setTitle(Utils.getColoredString(getString(R.string.elevation_profile), "#ffffff"));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowHomeEnabled(false);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the map fragment, so it is reused
        // instead of a second one being added.
        Fragment fMap = fm.findFragmentById(R.id.map_fragment);
        if (fMap == null) {
            mMapFragment = AwesomeMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_fragment, mMapFragment, "map-fragment").commit();
        } else {
            mMapFragment = (AwesomeMapFragment) fMap;
        }

        mElevationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mElevationView.setLineColor(app.themeColor);
        mElevationView.setOnElevationSelectionChanged(this);

        // Without the extra the id is -1 and the activity finishes at once.
        int pid = getIntent().getIntExtra("/polygonId", -1);
        if (pid != -1) {
            // The analytics event is sent only on first creation, not when the activity is
            // restored after a rotation.
            if (savedInstanceState == null) {
                Map<String, String> dimensions = new HashMap<>();
                dimensions.put("appName", app.appNameEng);
                ParseAnalytics.trackEventInBackground("ElevationProfile", dimensions, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Logger.e(TAG, e.getMessage() + " - code=" + e.getCode());
                        } else {
                            Logger.i(TAG, "Event saved");
                        }
                    }
                });
            }

            AwesomePolygon poly = app.getPolygonById(pid);
            tvTitle.setText(poly.title);
            tvLength.setText(app.getIntermediateDistanceString((float) poly.getPerimeter(), 2));
            // Matches the loader's minimum sample count; replaced with the real list size once
            // results arrive.
            tvSamples.setText("Samples: 250");

            mMapFragment.getMapAsync(this);

            // A new loader runs on every creation, including after rotation, because no result is
            // kept across instances.
            new ElevationLoader().execute(poly);


        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // The up button closes this screen and returns to whatever is below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            b = true;
        } else {
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        UiSettings ui = mMap.getUiSettings();
        ui.setAllGesturesEnabled(true);
        ui.setCompassEnabled(false);

        ui.setIndoorLevelPickerEnabled(false);
        ui.setZoomControlsEnabled(false);
        ui.setMapToolbarEnabled(false);
        ui.setMyLocationButtonEnabled(false);

        // The 30 dp bottom padding is the same value used as camera padding in updateMap.
        googleMap.setPadding(0, 0, 0, Utils.convertDipToPixels(app, 30));
        // Stored types 0 and 3 select the map button, 1 and 2 satellite; any other value leaves
        // the current selection as it is. A button that is already checked (as restored after a
        // rotation) fires no listener, so the map type is set from the selection below.
        switch (app.mMapType) {
            case Constants.MapType.TYPE_MAP:
            case Constants.MapType.TYPE_TERRAIN: {
                mMapType.check(R.id.btn_map);
                break;
            }

            case Constants.MapType.TYPE_SATELLITE:
            case Constants.MapType.TYPE_HYBRID: {
                mMapType.check(R.id.btn_satellite);
                break;
            }
        }
        mMap.setMapType(mMapType.getCheckedRadioButtonId() == R.id.btn_satellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);

        // Draws the route now if the loader has already finished; otherwise onPostExecute draws it
        // later.
        updateMap();
    }

    @Override
    public void onElevationSelectionChanged(ElevationProfileView elevationProfileView, RawPoint elevationPoint, int index) {
        if (mMap != null) {
            if (mElevationMarker == null) {
                // The marker title is the altitude, formatted with the same helper used for
                // distances.
                mElevationMarker = mMap.addMarker(new MarkerOptions()
                        .draggable(false)
                        .icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_GRAY))
                        .title(app.getIntermediateDistanceString((float) elevationPoint.altitude))
                        .position(elevationPoint.toLatLng())
                        .visible(true));
            } else {
                mElevationMarker.setPosition(elevationPoint.toLatLng());
                mElevationMarker.setTitle(app.getIntermediateDistanceString((float) elevationPoint.altitude));
            }
        }
    }

    /**
     * Walks the points once, adding rises to the gain, drops to the loss and every altitude to the
     * sum. The first step compares the first point with itself and adds nothing. Altitudes 100,
     * 120, 110, 130 give a gain of 40, a loss of 10 and an average of 115. A null list leaves the
     * labels unchanged, and at least one point is expected because get(0) is read.
     */
    private void updateValues(List<RawPoint> points) {
        if (points != null) {
            double prev = points.get(0).altitude, ele = 0, eleGain = 0, eleLoss = 0, sum = 0;
            for (RawPoint p : points) {
                ele = p.altitude;
                if (ele > prev) {
                    eleGain += (ele - prev);
                } else if (ele < prev) {
                    eleLoss += (prev - ele);
                }

                prev = ele;
                sum += ele;
            }

            // The trailing separator lets ascent and descent read as one line of text.
            tvAscend.setText(app.getIntermediateDistanceString((float) eleGain, 2) + "   ·  ");
            tvDescend.setText(app.getIntermediateDistanceString((float) eleLoss, 2));
            // The cast applies to sum, so the division is done in float.
            tvAverage.setText("Avg. " + app.getIntermediateDistanceString((float) sum / points.size(), 2));
        }
    }

    /**
     * Uses the same walk as updateValues but returns only the total rise; altitudes 100, 120, 110,
     * 130 return 40.
     */
    static double calculateAscend(List<RawPoint> points) {
        double prev = points.get(0).altitude, ele, eleGain = 0, eleLoss = 0;
        for (RawPoint p : points) {
            ele = p.altitude;
            if (ele > prev) {
                eleGain += (ele - prev);
            } else if (ele < prev) {
                eleLoss += (prev - ele);
            }
            prev = ele;
        }

        return eleGain;
    }

    /**
     * Returns the mean altitude; an empty list yields NaN, since a double zero is divided by zero.
     */
    static double calculateAverage(List<RawPoint> points) {
        double sum = 0;
        for (RawPoint p : points)
            sum += p.altitude;

        return sum / points.size();
    }

    private void updateMap() {
        if (mPoints != null) {
            // Removes everything drawn before, including any selection marker, so the route is
            // never drawn twice.
            mMap.clear();

            // The first and last samples get green and purple pins, each titled with its altitude.
            RawPoint first = mPoints.get(0), last = mPoints.get(mPoints.size() - 1);
            String firstEle = app.getIntermediateDistanceString((float) first.altitude);
            String lastEle = app.getIntermediateDistanceString((float) last.altitude);

            PolylineOptions polyOptions = new PolylineOptions()
                    .visible(true)
                    .color(0xffff0000)
                    .geodesic(true)
                    .width(10.0f);

            // Every sample is included in the bounds, so the camera fits the whole route.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (RawPoint p : mPoints) {
                LatLng point = p.toLatLng();
                polyOptions.add(point);
                builder.include(point);
            }

            mMap.addPolyline(polyOptions);
            mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_GREEN))
                    .position(first.toLatLng())
                    .title(firstEle)
                    .visible(true));
            mMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_PURPLE))
                    .position(last.toLatLng())
                    .title(lastEle)
                    .visible(true));

            LatLngBounds bounds = builder.build();
            // The 30 dp padding keeps the end pins off the edges of the map.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Utils.convertDipToPixels(app, 30)));
        }
    }

    /**
     * Fetches elevations in the background and applies them on the main thread in onPostExecute.
     */
    class ElevationLoader extends AsyncTask<AwesomePolygon, Integer, ArrayList<RawPoint>> {

        @Override
        protected ArrayList<RawPoint> doInBackground(AwesomePolygon... params) {
            List<LatLng> points = params[0].getPoints();
            // Requests at least 250 samples, or one per vertex if the polygon has more: 10
            // vertices request 250 samples, 400 vertices request 400.
            int samples = 250;
            if (points.size() > samples)
                samples = points.size();

            return ElevationApi.getElevationPath(points, samples);
        }

        @Override
        protected void onPostExecute(ArrayList<RawPoint> rawPoints) {
            super.onPostExecute(rawPoints);

            // A null result leaves the statistics unchanged, the card hidden and the map undrawn.
            updateValues(rawPoints);

            mPoints = rawPoints;
            if (rawPoints != null) {
                mCard.setVisibility(View.VISIBLE);
                tvSamples.setText("Samples: " + rawPoints.size());
            }

            if (mMap != null)
                updateMap();

            // The chart is given the list even when it is null.
            mElevationView.setValues(rawPoints);
        }
    }

    /**
     * Adds only a factory on top of SupportMapFragment; onCreate casts a fragment it finds to this
     * type.
     */
    public static class AwesomeMapFragment extends SupportMapFragment {

        public static AwesomeMapFragment newInstance() {
            return new AwesomeMapFragment();
        }
    }
}
