/*
 * Abstract map point that keeps its coordinates, altitude, description label and marker options in
 * its own fields and mirrors them onto a Google Maps marker. Mutators change the MarkerOptions
 * first and then, if a marker exists, post a message to a shared main-looper handler that copies
 * the matching option value onto the marker. create() either adds the point to the app's cluster
 * manager or posts a direct marker creation, and removePoint() undoes whichever path applies
 * before deleting the point from storage. Moves shift the description label by the same distance
 * and heading, clear the address, can request altitude asynchronously, and save. Subclasses supply
 * the icon, the snippet, database deletion and ContentValues.
 */
package com.privotec.measuremap.model;

import android.content.ContentValues;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.imageutils.AddressWorker;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.AltitudeGetter;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;
import com.shaji.android.custom.LatLngInterpolator;
import com.shaji.android.custom.MarkerAnimation;

public abstract class BasePoint extends AwesomeGeometry implements ClusterItem {
    /**
     * Message codes read by AwesomeHandler, each naming the option value to copy onto the marker.
     * MSG_CREATE_MARKER is the only code that acts while the point has no marker.
     */
    static final int MSG_SET_SNIPPET = 0;
    static final int MSG_SET_POSITION = 1;
    static final int MSG_SET_VISIBLE = 2;
    static final int MSG_UPDATE_ICON = 3;
    static final int MSG_SHOW_INFO_WINDOW = 4;
    static final int MSG_CREATE_MARKER = 5;
    static final int MSG_REMOVE_MARKER = 6;
    static final int MSG_SET_ALPHA = 7;

    private static final String TAG = "BasePoint";
    /**
     * One static handler bound to the main looper serves every BasePoint. Each message carries its
     * point in obj, so handleMessage knows which marker to update.
     */
    private static final AwesomeHandler handler = new AwesomeHandler();
    /**
     * Sentinel altitude that tells the constructor and create() never to start an altitude lookup.
     * NO_ID makes the constructor ask the app for a fresh id.
     */
    public static final int NO_FIRST_ALTITUDE = -2;
    public static final int NO_ID = -2;

    protected int id;
    public String address;
    public double latitude;
    public double longitude;
    public double altitude = 0;
    public MarkerOptions options;
    protected BitmapDescriptor icon;
    protected boolean isSelected;
    public Marker marker;
    protected boolean isPointSet;
    public Label descriptionLabel;
    public boolean showDescription;
    public boolean showInReport;
    public AddressWorker.AwesomeAddressGetterTask addressWorker;
    public int index;
    public boolean animate;
    public String descriptionText = "";
    protected App app;
    protected boolean isCreated = false;
    /**
     * Defaults to true, so a point goes through the cluster manager unless setClustered(false) is
     * called before create().
     */
    private boolean isClustered = true;
    protected String markerId;

    public BasePoint(App app, int id, double latitude, double longitude, double altitude, String descriptionText,
                     boolean isPointSet, boolean initOptions) {
        this.app = app;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.isPointSet = isPointSet;
        this.descriptionText = descriptionText;

        if (id == NO_ID)
            this.id = app.newGeoId();
        else
            this.id = id;

        // An asynchronous lookup starts only for a placed point whose altitude is 0 or NaN. For
        // example, altitude 0 with isPointSet true starts one, while -2 (NO_FIRST_ALTITUDE) never
        // does.
        if (altitude != NO_FIRST_ALTITUDE && isPointSet) {
            if (altitude == 0 || Double.isNaN(altitude)) {
                getAltitude();
            }
        }

        // With initOptions false, options stays null until setDefaultOptions or setMarkerOptions
        // runs. move(), isVisible() and setIcon() use options directly, so one of them must run
        // first.
        if (initOptions)
            setDefaultOptions();
    }

    /**
     * Passes altitude 0 and isPointSet true, so this constructor always starts an altitude lookup.
     */
    public BasePoint(App _app, int _id, LatLng point, boolean initOptions) {
        this(_app, _id, point.latitude, point.longitude, 0, "", true, initOptions);
    }

    protected abstract BitmapDescriptor generateIcon();

    /**
     * Implement this method to define the snippet of this point.
     */
    protected abstract String getSnippet();

    @Override
    public abstract boolean deleteFromDB();

    public abstract ContentValues toContentValues(ContentValues values);


    protected void setDefaultOptions() {
        this.options = new MarkerOptions()
                .visible(true)
                .draggable(false)
                .position(new LatLng(latitude, longitude))
                .snippet(getSnippet());

        initDescriptionLabel(descriptionText);
    }

    protected void initDescriptionLabel(String text) {
        initDescriptionLabel(text, latitude, longitude);
    }

    /**
     * The label is built only once. Later calls just replace descriptionText and leave the label's
     * title and position as they are. Its alpha comes from the "distance-alpha" preference (0–255,
     * default 200), rescaled to 0–1. It starts visible only if showDescription is already set.
     */
    protected void initDescriptionLabel(String text, double latitude, double longitude) {
        this.descriptionText = text;

        if (this.descriptionLabel == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .draggable(true)
                    .title(text)
                    .alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0, 255, 0, 1))
                    .visible(showDescription)
                    .snippet(Label.TYPE_POINT_DESC_LABEL);

            this.descriptionLabel = new Label(app, this, options,
                    app.getPointDescriptionGenerator(), Label.TYPE_POINT_DESC_LABEL, true);
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Only a real change is applied. The icon is rebuilt only after creation, because create()
        // builds the icon itself.
        if (isSelected != this.isSelected) {
            Logger.d(TAG, "setSelected - " + isSelected);
            this.isSelected = isSelected;

            if (isCreated)
                updateIcon();
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    /**
     * The snippet is reapplied to the new options. setPosition moves the point only if it was
     * never placed.
     */
    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;
        this.options.snippet(getSnippet());
        setPosition(this.options.getPosition());
    }

    /**
     * Clearing animate means a later marker creation won't replay the drop animation.
     */
    public void onMarkerCreated(Marker marker) {
        this.marker = marker;
        if (marker != null)
            this.markerId = marker.getId();
        this.animate = false;
    }

    @Override
    public void onMarkerDestroyed() {
        this.marker = null;
    }

    @Override
    public BitmapDescriptor makeIcon() {
        // generateIcon comes from the subclass. The result is cached in icon and written into
        // options, where the handler reads it for MSG_UPDATE_ICON.
        BitmapDescriptor bd = generateIcon();
        icon = bd;
        options.icon(bd);

        return bd;
    }

    @Override
    public boolean isAnimateMarker() {
        return animate;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void updateSnippet() {
        if (options != null)
            options.snippet(getSnippet());

        if (marker != null)
            sendMessage(MSG_SET_SNIPPET);
    }

    /**
     * Only the first non-null position is applied, with an altitude update and an undo checkpoint.
     * Once isPointSet is true, later calls do nothing.
     */
    public void setPosition(LatLng point) {
        if (!isPointSet && point != null) {
            move(point, true);
            isPointSet = true;
        }
    }

    public void moveOffset(double latOffset, double lngOffset, boolean shouldUpdateAltitude, boolean addUndoCheckpoint) {
        LatLng loc = new LatLng(this.latitude + latOffset, this.longitude + lngOffset);
        move(loc, shouldUpdateAltitude, addUndoCheckpoint);
    }

    public void moveBy( double dist, double heading, boolean shouldUpdateAltitude, boolean addUndoCheckpoint) {
        LatLng loc = SphericalUtil.computeOffset(this.latitude, this.longitude, dist, heading);
        move(loc, shouldUpdateAltitude, addUndoCheckpoint);
    }

    public void move(LatLng to, boolean shouldUpdateAltitude) {
        move(to, shouldUpdateAltitude, true);
    }

    /**
     * The description label moves by the same distance and heading as the point, so its offset is
     * kept. For example, moving the point 10 m east moves the label 10 m east from wherever it was
     * dragged.
     */
    public void move(LatLng to, boolean shouldUpdateAltitude, boolean addUndoCheckpoint) {
        LatLng from = getPosition();

        if (descriptionLabel != null) {
            double dist = SphericalUtil.computeDistanceBetween(from, to);
            double heading = SphericalUtil.computeHeading360(from, to);
            LatLng descLabelPos = getDescriptionPosition();
            LatLng newDescPos = SphericalUtil.computeOffset(descLabelPos, dist, heading);

            descriptionLabel.setPosition(newDescPos);
        }

        // Options are updated before the message is posted, because the handler reads the position
        // from options when it runs.
        options.position(to);
        this.latitude = to.latitude;
        this.longitude = to.longitude;

        if (marker != null)
            sendMessage(MSG_SET_POSITION);

        if (shouldUpdateAltitude)
            getAltitude();

        // The cached address described the old position, so it is cleared before saving.
        address = null;
        saveToDB(addUndoCheckpoint);
    }

    @Override
    public boolean isVisible() {
        return options.isVisible();
    }

    /**
     * The visible flag is set before create() because create() checks isVisible(). Showing a
     * never-created point creates it without saving. Showing a created one rebuilds the icon and
     * reclusters. Hiding only reclusters clustered points.
     */
    public void setPointVisible(boolean show) {
        if (options != null)
            options.visible(show);

        if (marker != null)
            sendMessage(MSG_SET_VISIBLE);

        Logger.d(TAG, "setPointVisible - " + show);

        if (show) {
            if (!isCreated)
                create(true, false, false);
            else {
                updateIcon();
                if (isClustered())
                    app.cluster();
            }
        } else {
            if (isClustered())
                app.cluster();
        }
    }

    /**
     * Any exception from icon generation is caught and printed, so updateIcon never throws.
     */
    public void updateIcon() {
        try {
            Logger.d(TAG, "updateIcon");

            if (options != null)
                options.icon(makeIcon());

            if (marker != null)
                sendMessage(MSG_UPDATE_ICON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a label, this falls back to the point's own coordinates.
     */
    public LatLng getDescriptionPosition() {
        return this.descriptionLabel != null ? this.descriptionLabel.getPosition() : new LatLng(this.latitude, this.longitude);
    }

    public void setDescriptionLabelPosition(double latitude, double longitude) {
        if (this.descriptionLabel == null)
            initDescriptionLabel(this.descriptionText, latitude, longitude);
        else {
            this.descriptionLabel.setPosition(new LatLng(latitude, longitude));
        }

        saveToDB();
    }

    /**
     * The label is built on demand, so it can be shown even if it was never initialised.
     */
    public void setDescriptionVisible(boolean show) {
        this.showDescription = show;

        if (this.descriptionLabel == null)
            initDescriptionLabel(this.descriptionText, this.latitude, this.longitude);

        this.descriptionLabel.setVisible(show);

        saveToDB();
    }

    public void setDescription(String description) {
        setDescription(description, true);
    }

    /**
     * Saves with false where moves pass addUndoCheckpoint. makeIcon tells the label whether to
     * re-render its text icon.
     */
    public void setDescription(String description, boolean makeIcon) {
        this.descriptionText = description;

        if (this.descriptionLabel != null)
            this.descriptionLabel.setTitle(description, makeIcon);

        saveToDB(false);
    }

    public String getDescription() {
        return this.descriptionText;
    }

    public void showInfoWindow() {
        if (marker != null)
            sendMessage(MSG_SHOW_INFO_WINDOW);
    }

    /**
     * Overloads equals rather than overriding equals(Object). Coordinates are compared exactly, so
     * any rounding difference gives false.
     */
    public boolean equals(LatLng point) {
        return equals(point.latitude, point.longitude);
    }

    public boolean equals(double latitude, double longitude) {
        return this.latitude == latitude && this.longitude == longitude;
    }

    @Override
    public void create() {
        create(true, true, true);
    }

    public void create(boolean makeIcon) {
        create(makeIcon, true, true);
    }

    /**
     * Order matters: the icon and position go into options before the marker is added, because the
     * cluster renderer or the handler reads options.
     */
    public void create(boolean makeIcon, boolean save, boolean addUndoCheckpoint) {
        Logger.d(TAG, "create - makeIcon=" + makeIcon + "; save=" + save + "; addUndoCheckpoint=" + addUndoCheckpoint);

        if (makeIcon)
            updateIcon();

        if (options != null)
            options.position(getPosition());

        // Same altitude rule as the constructor, but without the isPointSet check.
        if (altitude != NO_FIRST_ALTITUDE) {
            if (altitude == 0 || Double.isNaN(altitude)) {
                getAltitude();
            }
        }

        initDescriptionLabel(this.descriptionText);

        if (this.descriptionLabel != null) {
            this.descriptionLabel.create();
        }

        // Runs at most once until the point is removed: skipped if a marker exists, the point is
        // already created, or it is hidden. isCreated is set right away even though the handler
        // runs later, so repeated calls don't post a second creation.
        if (marker == null && !isCreated && isVisible()) {
            if (isClustered() && app.mClusterManager != null) {
                app.mClusterManager.addItem(this);
                app.cluster();
            } else {
                sendMessage(MSG_CREATE_MARKER);
            }

            isCreated = true;
        }

        if (save)
            saveToDB(addUndoCheckpoint);
    }

    @Override
    public void remove() {
        if (descriptionLabel != null)
            this.descriptionLabel.remove();

        removePoint();
    }

    public void removePoint() {
        // Clustered points drop their marker reference up front. Their removal goes through the
        // cluster manager, not MSG_REMOVE_MARKER. Without a cluster manager, a clustered point
        // has the direct marker create() fell back to, and is removed as an unclustered one.
        if (isClustered() && app.mClusterManager != null)
            marker = null;

        Logger.d(TAG, "removePoint");

        if (isCreated) {
            if (isClustered() && app.mClusterManager != null) {
                app.mClusterManager.removeItem(this);
                app.cluster();
            } else
                sendMessage(MSG_REMOVE_MARKER);

            isCreated = false;
        }

        deleteFromDB();
    }

    /**
     * Runs on the main thread, so callers on any thread can change markers through sendMessage.
     */
    static class AwesomeHandler extends Handler {
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BasePoint p = (BasePoint) msg.obj;

            // Values are read from options when the message is handled, so several queued messages
            // all apply the latest state. Without a marker, every code except MSG_CREATE_MARKER is
            // dropped.
            if (p.marker != null) {
                switch (msg.what) {
                    case MSG_SET_SNIPPET:
                        p.marker.setSnippet(p.options.getSnippet());
                        break;
                    case MSG_SET_POSITION:
                        p.marker.setPosition(p.options.getPosition());
                        break;
                    case MSG_SET_VISIBLE:
                        p.marker.setVisible(p.options.isVisible());
                        break;
                    case MSG_UPDATE_ICON:
                        // A hidden marker keeps its old icon. The new one reaches it only via a
                        // later MSG_UPDATE_ICON.
                        if (p.marker.isVisible())
                            p.marker.setIcon(p.options.getIcon());
                        break;
                    case MSG_SHOW_INFO_WINDOW:
                        p.marker.showInfoWindow();
                        break;
                    case MSG_REMOVE_MARKER:
                        p.marker.remove();
                        break;
                    case MSG_SET_ALPHA:
                        p.marker.setAlpha(p.options.getAlpha());
                }
            } else {
                if (msg.what == MSG_CREATE_MARKER) {
                    Marker m = p.app.addMarker(p, p.options);
                    p.marker = m;

                    if (p.animate)
                        p.animateMarker(m);
                }
            }
        }
    }

    /**
     * Drop animation: the marker jumps to the top edge of the screen (y = 0) at the same x, then
     * slides back to its position linearly over 500 ms.
     */
    private void animateMarker(final Marker marker) {
        if (marker != null) {
            Projection proj = app.mMap.getProjection();
            LatLng pos = marker.getPosition();

            Point startPoint = proj.toScreenLocation(pos);
            LatLng startLatLng = proj.fromScreenLocation(new Point(startPoint.x, 0));
            marker.setPosition(startLatLng);

            MarkerAnimation.animateMarker(marker, pos, new LatLngInterpolator.Linear(), 500);
        }
    }

    public boolean isClustered() {
        return isClustered;
    }

    public void setClustered(boolean clustered) {
        isClustered = clustered;
    }

    protected void getAltitude() {
        AltitudeGetter.getAltitudeAsync(this);
    }

    public MarkerOptions getOptions() {
        return options;
    }

    /**
     * A null point gives a distance of 0 metres.
     */
    public double distanceTo(BasePoint point) {
        if (point != null)
            return SphericalUtil.computeDistanceBetween(latitude, longitude, point.latitude, point.longitude);
        else
            return 0;
    }

    /**
     * obtainMessage takes a pooled Message and puts this point in obj.
     */
    protected void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what, this));
    }

    /**
     * Sets an icon directly, bypassing generateIcon. A later updateIcon or makeIcon replaces it.
     */
    public void setIcon(BitmapDescriptor icon) {
        Logger.d(TAG, "setIcon");

        this.icon = icon;
        this.options.icon(icon);

        if (this.marker != null)
            sendMessage(MSG_UPDATE_ICON);
    }

    public void setAlpha(float alpha) {
        this.options.alpha(alpha);

        if (this.marker != null)
            sendMessage(MSG_SET_ALPHA);
    }

    @Override
    public String toString() {
        return "(" + this.latitude + "," + this.longitude + ")";
    }
}
