/*
 * Text label drawn as a map marker whose icon TextIconGenerator renders from the title. Like
 * BasePoint, it keeps its state in MarkerOptions, and a static main-looper handler copies values
 * onto the marker when one exists. Visibility drives its lifetime: setVisible(true) calls
 * create(), which adds the label to the cluster manager or posts a direct marker creation, and
 * setVisible(false) calls remove(). The rendered icon is cached by title and text size.
 * Persistence methods do nothing, and the id is taken from the parent when there is one.
 */
package com.privotec.measuremap.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.ui.TextIconGenerator;

public class Label extends AwesomeGeometry implements ClusterItem {
    private static final String TAG = "Label";
    /**
     * The type string is written into the marker snippet by the constructor.
     */
    public static final String TYPE_POINT_DESC_LABEL ="point-description";
    public static final String TYPE_TITLE_LABEL = "isTitleLabel";
    public static final String TYPE_NORMAL_LABEL = "isNormalLabel";

    /**
     * These codes overlap BasePoint's values, but each class posts only to its own handler.
     */
    static final int MSG_SET_POSITION = 0;
    static final int MSG_SET_DRAGGABLE = 1;
    static final int MSG_SET_VISIBILITY = 2;
    static final int MSG_SET_ALPHA = 3;
    static final int MSG_UPDATE_ICON = 4;
    static final int MSG_CREATE_MARKER = 5;
    static final int MSG_REMOVE_MARKER = 6;
    static final int MSG_SHOW_INFO_WINDOW= 7;

    private static final AwesomeHandler handler = new AwesomeHandler();

    private int id;
    private float distanceArea;
    private final MarkerOptions options;
    private TextIconGenerator iconGenerator;
    private BitmapDescriptor icon;
    private Marker marker;
    private App app;
    private AwesomeGeometry parent;
    public int index;
    private boolean isSelected = false;
    private boolean isCreated = false;
    /**
     * -1 and a null text mean nothing is cached yet, so the first visible makeIcon always renders.
     */
    private float mCurrentTextSize = -1;
    private String mCurrentCreatedText;
    private boolean isClustered;

    /**
     * setTitle at the end renders the icon only if the options are already visible.
     */
    public Label(App app, AwesomeGeometry parent, MarkerOptions options, TextIconGenerator iconGenerator, String type, boolean isClustered) {
        this.app = app;
        if (parent != null)
            this.id = parent.getId();
        else
            this.id = app.newGeoId();
        
        this.parent = parent;
        this.options = options;
        this.options.snippet(type);
        this.iconGenerator = iconGenerator;
        this.isClustered = isClustered;
        setTitle(options.getTitle());
    }

    public static Label create(App app, AwesomeGeometry parent, LatLng position, String text, TextIconGenerator generator) {
        return create(app, parent, position.latitude, position.longitude, text, TYPE_NORMAL_LABEL, generator);
    }

    public static Label create(App app, AwesomeGeometry parent, double latitude, double longitude, String text, TextIconGenerator generator) {
        return create(app, parent, latitude, longitude, text, TYPE_NORMAL_LABEL, generator);
    }

    public static Label create(App app, AwesomeGeometry parent, LatLng position, String text, String type, TextIconGenerator generator) {
        return create(app, parent, position.latitude, position.longitude, text, type, generator);
    }

    /**
     * Labels from these factories start hidden and non-draggable, so no marker exists until
     * setVisible(true) or show().
     */
    public static Label create(App app, AwesomeGeometry parent, double latitude, double longitude, String text, String type, TextIconGenerator generator) {
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .draggable(false)
                .title(text)
                .alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0, 255, 0, 1))
                .visible(false)
                .snippet(type);

        return new Label(app, parent, options, generator, type, true);
    }

    public Label(App app, AwesomeGeometry parent, MarkerOptions options, TextIconGenerator iconGenerator) {
        this(app, parent, options, iconGenerator, TYPE_NORMAL_LABEL, true);
    }

    @Override
    public int getId() {
        return id;
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    public void setDraggable(boolean draggable) {
        this.options.draggable(draggable);

        if (this.marker != null)
            sendMessage(MSG_SET_DRAGGABLE);
    }

    /**
     * The visible flag is set before create() because create() and updateIcon() check isVisible().
     * Hiding removes the marker or cluster item instead of just toggling it.
     */
    public void setVisible(boolean _visible) {
        this.options.visible(_visible);

        if (_visible)
            create();
        else
            remove();

        if (this.marker != null)
            sendMessage(MSG_SET_VISIBILITY);
    }

    public String getTitle() {
        return options.getTitle();
    }

    /**
     * Re-renders, because the cached text size no longer matches the generator's.
     */
    public void setTextSize(int size) {
        iconGenerator.setTextSize(size);
        setTitle(getTitle());
    }

    /**
     * A hidden label returns its cached icon, which may be null. A visible one reuses the cache
     * when both title and text size are unchanged; for example, setting the title to "12 m" twice
     * renders it once. If the generator returns null or the title is null, the previous icon is
     * returned.
     */
    public BitmapDescriptor makeIcon() {
        if (isVisible()) {
            if(mCurrentCreatedText != null && mCurrentCreatedText.equals(options.getTitle()) &&
                    mCurrentTextSize == iconGenerator.getTextSize()) {
                options.icon(icon);
                return icon;
            }else {
                String text = options.getTitle();

                Bitmap b = iconGenerator.makeIcon(text);

                if (b!=null && text!=null) {
                    mCurrentCreatedText=text;
                    mCurrentTextSize = iconGenerator.getTextSize();
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(b);
                    this.icon = descriptor;

                    Logger.d(TAG, "makeIcon - (title=" + text + ";  " + descriptor + ")");

                    options.icon(descriptor);
                    return descriptor;
                }
            }
        }

        return this.icon;
    }

    public BitmapDescriptor getIcon() {
        return this.icon;
    }

    /**
     * Takes alpha on the 0–255 scale and converts it to the 0–1 float used by MarkerOptions.
     */
    public void setAlphaInt(int alpha) {
        setAlpha((float) Utils.map(alpha, 0, 255, 0, 1));
    }

    public void setAlpha(float alpha) {
        if (options != null)
            this.options.alpha(alpha);

        if (this.marker != null)
            sendMessage(MSG_SET_ALPHA);
    }

    /**
     * Setting a title also re-renders the icon, but only while the label is visible.
     */
    public void setTitle(String title) {
        setTitle(title, true);
    }

    public void setTitle(String title, boolean updateIcon) {
        Logger.d(TAG, "setTitle - (title=" + title + ")");

        options.title(title);

        if (updateIcon)
            updateIcon();
    }

    public void updateIcon() {
        if (isVisible()) {
            BitmapDescriptor bd = makeIcon();
            if (bd != null) {
                options.icon(bd);
                if (marker != null)
                    sendMessage(MSG_UPDATE_ICON);
            }
        }
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /**
     * The message is always posted. The handler ignores it when no marker exists, and a warning is
     * logged.
     */
    public void setPosition(LatLng position) {
        this.options.position(position);
        if(this.marker == null)
            Logger.w(TAG,"Marker is null - (title=" + getTitle() + ")");

        sendMessage(MSG_SET_POSITION);
    }

    /**
     * Alpha is re-read from the preference on every call, so preference changes apply when a label
     * is next created. With no title, nothing happens.
     */
    public void create() {
        if (getTitle() != null) {
            options.alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0, 255, 0, 1));
            setTitle(options.getTitle(), false);

            if (isVisible() && !isCreated) {
                // A clustered label is added only when the cluster manager exists. Otherwise
                // isCreated stays false, so a later create() tries again.
                if (isClustered) {
                    if (marker == null && app.mClusterManager != null) {
                        app.mClusterManager.addItem(this);
                        app.cluster();
                        isCreated = true;

                        Logger.i(TAG, "create - (title=" + options.getTitle() + ")");
                    }
                } else {
                    // An unclustered label renders its icon before posting, because the handler
                    // builds the marker straight from options.
                    makeIcon();
                    sendMessage(MSG_CREATE_MARKER);
                    isCreated = true;

                    Logger.i(TAG, "create - (title=" + options.getTitle() + ")");
                }
            }
        }
    }

    public void remove() {
        // A clustered label leaves the cluster manager only if it was added. An unclustered one
        // always posts removal and clears isCreated at once, so a create() before the handler
        // runs posts a new marker.
        if (isClustered) {
            this.marker = null;

            if (isCreated) {
                Logger.i(TAG, "remove - (title=" + options.getTitle() + ")");

                isCreated = false;
                app.mClusterManager.removeItem(this);
                app.cluster();
            }
        } else {
            sendMessage(MSG_REMOVE_MARKER);
            isCreated = false;
            Logger.i(TAG, "remove - (title=" + options.getTitle() + ")");
        }
    }

    @Override
    public AwesomeGeometry deepClone() {
        return null;
    }

    /**
     * Labels keep nothing in storage: load, load-from-cursor and the save toggles are empty, and
     * the save and delete methods return false.
     */
    @Override
    public void loadFromDB() {

    }

    @Override
    public void loadFromCursor(Cursor c) {

    }

    @Override
    public void enableSaveToDB() {

    }

    @Override
    public void disableSaveToDB() {

    }

    @Override
    public boolean saveToDB() {
        return false;
    }

    @Override
    public boolean saveToDB(boolean doIt) {
        return false;
    }

    @Override
    public boolean deleteFromDB() {
        return false;
    }

    /**
     * Uses the generator's current text as the name, falling back to toString().
     */
    @Override
    public String getName() {
        if(this.iconGenerator != null)
            return this.iconGenerator.getText();

        return toString();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public void showInfoWindow() {
        if (marker != null)
            sendMessage(MSG_SHOW_INFO_WINDOW);
    }

    @Override
    public boolean isAnimateMarker() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return options.isVisible();
    }

    @Override
    public MarkerOptions getOptions() {
        return this.options;
    }

    @Override
    public void onMarkerCreated(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onMarkerDestroyed() {
        this.marker = null;
    }

    /**
     * Unlike BasePoint's handler, each case checks for a marker itself, so creation and removal
     * can run in either state.
     */
    static class AwesomeHandler extends Handler {
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Label l = (Label) msg.obj;
            
            switch (msg.what) {
                case MSG_SET_POSITION:
                    if (l.marker != null)
                        l.marker.setPosition(l.options.getPosition());
                    break;
                case MSG_SET_DRAGGABLE:
                    if (l.marker != null)
                        l.marker.setDraggable(l.options.isDraggable());
                    break;
                case MSG_SET_VISIBILITY:
                    if (l.marker != null)
                        l.marker.setVisible(l.options.isVisible());
                    break;
                case MSG_SET_ALPHA:
                    if (l.marker != null)
                        l.marker.setAlpha(l.options.getAlpha());
                    break;
                case MSG_UPDATE_ICON:
                    if (l.marker != null) {
                        l.marker.setTitle(l.options.getTitle());
                        l.marker.setIcon(l.options.getIcon());
                    }
                    break;
                case MSG_CREATE_MARKER:
                    // Creation is skipped if a marker already exists, so a duplicate
                    // MSG_CREATE_MARKER adds no second marker.
                    if (l.marker == null) {
                        l.marker = l.app.addMarker(l, l.options);
                        l.isCreated = true;
                    }
                    break;
                case MSG_REMOVE_MARKER:
                    // Removal goes through app.removeMarker and clears isCreated even when no
                    // marker was found.
                    if (l.marker != null) {
                        l.app.removeMarker(l.marker);
                        l.marker = null;
                    }
                    l.isCreated = false;
                    break;
                case MSG_SHOW_INFO_WINDOW:
                    if (l.marker != null) {
                        l.marker.showInfoWindow();
                        // Besides opening the info window, this asks the app to focus the map on
                        // the label at the current zoom.
                        l.app.focusOnPoint(l.marker.getPosition(), l.app.mMap.getCameraPosition().zoom, true);
                    }
                    break;
            }
        }
    }

    public AwesomeGeometry getParent() {
        return parent;
    }

    /**
     * Static form of the 0–255 to 0–1 conversion used by setAlphaInt.
     */
    public static float convertAlpha(int intAlpha) {
        return (float) Utils.map(intAlpha, 0, 255, 0, 1);
    }

    /**
     * Queues the message on the shared handler with this label in obj.
     */
    private void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what, this));
    }
}
