/*
 * Keeps a map spot in step with its row in the spots table, read and written through the app's
 * content resolver. A spot has an icon picked by id and custom char, and a name shown on a
 * separate draggable label marker whose position can differ from the spot's. Setters change the
 * marker or label and then call saveToDB, which updates the row by id or inserts one. The canSave
 * flag blocks all writes and deletes; loadFromCursor turns it off while it replays a row through
 * those setters, so loading writes nothing back.
 */
package com.privotec.measuremap.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.privotec.measuremap.R;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class Spot extends BasePoint {
    private static final String TAG = "SPOT";

    public static final int DEFAULT_ICON = 0;
    public static final String SNIPPET = "isSpotPoint";

    public String name;
    private int iconId;
    private char customIconChar;
    /**
     * Checked by saveToDB and deleteFromDB; while false, both return false without touching the
     * database.
     */
    private boolean canSave = true;

    public Spot(App app, int id, double latitude, double longitude, double altitude,
                String descriptionText, int spotIconId) {
        super(app, id, latitude, longitude, altitude, descriptionText, true, true);
        setSpotIcon(spotIconId);
    }

    public Spot(App app, LatLng position) {
        // NO_ID and NaN altitude mark a spot that does not come from a database row.
        this(app, NO_ID, position.latitude, position.longitude, Double.NaN, "", DEFAULT_ICON);
    }

    public Spot(App app, int spotIconId) {
        // Position and altitude stay NaN until something such as loadFromCursor moves the spot.
        this(app, NO_ID, Double.NaN, Double.NaN, Double.NaN, "", spotIconId);
    }

    public Spot(App app) {
        this(app, DEFAULT_ICON);
    }

    /**
     * Returns null when the id has no row and also when the query throws; the cursor is closed in
     * every case.
     */
    public static Spot getSpotFromDB(App app, int id) {
        Uri uri = AwesomeTables.Spots.getSpotContentUri(id);
        Cursor c = null;
        Spot spot;
        try {
            c = app.getContentResolver() .query(uri, AwesomeTables.STAR, null, null, null);
            if (c != null && c.moveToFirst()) {
                spot = DatabaseManager.getSpotFromCursor(app, c);
            } else {
                spot = null;
            }
        } catch (Exception e) {
            spot = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return spot;
    }

    @Override
    public Spot deepClone() {
        // Name, custom icon char, report and label flags and address are not constructor
        // arguments, so they are copied one by one afterwards.
        Spot spot = new Spot(app, id, latitude, longitude, altitude, descriptionText, iconId);
        spot.name = name;
        spot.customIconChar = customIconChar;
        spot.showInReport = showInReport;
        spot.showDescription = showDescription;
        spot.address = address;
        return spot;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    protected String getSnippet() {
        return SNIPPET;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected void setDefaultOptions() {
        options = new MarkerOptions()
                .visible(true)
                .draggable(false)
                .position(new LatLng(latitude, longitude))
                .snippet(getSnippet());
        initDescriptionLabel(name);
    }

    @Override
    protected void initDescriptionLabel(String title) {
        initDescriptionLabel(title, latitude, longitude);
    }

    @Override
    protected void initDescriptionLabel(String title, double latitude, double longitude) {
        // The label is built only once and only after a name exists; later calls do nothing, so a
        // rename must go through setTitle on the existing label, as setName does.
        if (descriptionLabel == null && name != null) {
            Logger.i(TAG, "initDescriptionLabel - (name=" + name + "; showDescription=" + showDescription + ")");
            // The label is a draggable marker of its own, so it can sit away from the spot; its
            // alpha comes from the "distance-alpha" preference, read on a 0 to 255 scale.
            MarkerOptions labelOptions = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .draggable(true)
                    .title(name)
                    .alpha((float) Utils.map(app.privatePrefs.getInt("distance-alpha", 200), 0.0, 255.0, 0.0, 1.0))
                    .visible(showDescription)
                    .snippet("point-description");
            descriptionLabel = new Label(app, this, labelOptions, app.getPointDescriptionGenerator(),
                    "point-description", true);
        }
    }

    @Override
    public void setDescription(String text, boolean show) {
        descriptionText = text;
        // Passing false writes with database triggers switched off instead of going through
        // precommitChanged.
        saveToDB(false);
    }

    public void setName(String text) {
        Logger.i(TAG, "setName - name=" + text);
        name = text;
        // For a spot with no label yet this creates one at the spot's own position; setTitle below
        // then covers the case where the label already existed.
        initDescriptionLabel(name, latitude, longitude);
        if (descriptionLabel != null) {
            descriptionLabel.setTitle(name, true);
        }
        saveToDB(false);
    }

    public void setNameLabelPosition(double latitude, double longitude) {
        Logger.i(TAG, "setNameLabelPosition - (name=" + name + "; latitude=" + latitude + "; longitude=" + longitude + ")");
        // A missing label is created directly at the given coordinates; an existing one is only
        // moved. Either way the row is saved with commit set to true.
        if (descriptionLabel == null) {
            initDescriptionLabel(name, latitude, longitude);
        } else {
            descriptionLabel.setPosition(new LatLng(latitude, longitude));
        }
        saveToDB();
    }

    public void setNameLabelVisible(boolean visible) {
        Logger.i(TAG, "setNameLabelVisible - (name=" + name + "; visible=" + visible + ")");
        showDescription = visible;
        if (descriptionLabel == null) {
            initDescriptionLabel(name, latitude, longitude);
        } else {
            descriptionLabel.setTitle(name, true);
            descriptionLabel.setVisible(visible);
            descriptionLabel.setTitle(name, true);
        }
        saveToDB(false);
    }

    public void setSpotIcon(int id) {
        // Without a custom char the icon uses '0'.
        setSpotIcon(id, '0');
    }

    public void setSpotIcon(int id, char customChar) {
        iconId = id;
        customIconChar = customChar;
        updateIcon();
        saveToDB();
    }

    public int getSpotIconId() {
        return iconId;
    }

    @Override
    protected BitmapDescriptor generateIcon() {
        // While the spot is selected, the selected drawable replaces whatever icon id and char
        // were chosen.
        if (isSelected) {
            return BitmapHolder.getBitmapFromResource(R.drawable.ic_spot_selected);
        } else {
            return SpotIconFetcher.getBitmap(iconId, customIconChar);
        }
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public void enableSaveToDB() {
        canSave = true;
    }

    @Override
    public void disableSaveToDB() {
        canSave = false;
    }

    @Override
    public boolean saveToDB() {
        return saveToDB(true);
    }

    @Override
    public boolean saveToDB(boolean commit) {
        boolean result = false;
        // Nothing is written unless the marker is created or not visible, and saving is enabled;
        // the result reports whether a write took place.
        if ((isCreated || !isVisible()) && canSave) {
            app.onSavingChanges();
            if (commit) {
                Logger.i(TAG, "saving spot to database");
                // A committing save calls precommitChanged; a non-committing one disables triggers
                // for the write and re-enables them right after it.
                app.precommitChanged();
            } else {
                AwesomeTables.TriggerControl.disableTriggers(app);
            }
            Uri uri = AwesomeTables.Spots.getSpotContentUri(id);
            ContentValues contentValues = toContentValues(null);
            ContentResolver contentResolver = app.getContentResolver();
            // Upsert: the update targets this spot's id URI, and when it matches zero rows, as for
            // a spot not yet stored, the same values are inserted into the table URI.
            if (contentResolver.update(uri, contentValues, null, null) == 0) {
                uri = AwesomeTables.Spots.CONTENT_URI;
                contentResolver.insert(uri, contentValues);
            }
            if (!commit) {
                AwesomeTables.TriggerControl.enableTriggers(app);
            }
            result = true;
            app.onChangesSaved();
        }
        return result;
    }

    @Override
    public boolean deleteFromDB() {
        boolean result = false;
        if (canSave) {
            Uri uri = AwesomeTables.Spots.getSpotContentUri(id);
            ContentResolver contentResolver = app.getContentResolver();
            // Succeeds only when at least one row was actually deleted.
            if (contentResolver.delete(uri, null, null) > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void loadFromDB() {
        Cursor c = null;
        try {
            // A null projection returns all columns, so loadFromCursor reads them by the fixed
            // INDEX_ positions of the spots table.
            c = app.getContentResolver().query(AwesomeTables.Spots.getSpotContentUri(id), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                loadFromCursor(c);
            }
        } catch (Exception e) {
            // A failed load is only printed and leaves the spot's current state unchanged.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // The setters below would each call saveToDB; disabling saves here stops every partial
        // state from being written back while the row is replayed.
        canSave = false;
        id = c.getInt(AwesomeTables.Spots.INDEX_SPOT_ID);
        move(new LatLng(c.getDouble(AwesomeTables.Spots.INDEX_LAT),
                c.getDouble(AwesomeTables.Spots.INDEX_LONG)), false, false);
        altitude = c.getDouble(AwesomeTables.Spots.INDEX_ALT);
        descriptionText = c.getString(AwesomeTables.Spots.INDEX_DESCRIPTION);
        // The order matters: setName creates the label at the spot position, then visibility is
        // applied, and finally setNameLabelPosition moves the label to its stored place.
        setSpotIcon(c.getInt(AwesomeTables.Spots.INDEX_ICON_ID));
        setName(c.getString(AwesomeTables.Spots.INDEX_NAME));
        setNameLabelVisible(c.getInt(AwesomeTables.Spots.INDEX_SHOW_NAME) == 1);
        // The description columns hold the label position, which may differ from the spot position.
        setNameLabelPosition(c.getDouble(AwesomeTables.Spots.INDEX_DESC_LAT),
                c.getDouble(AwesomeTables.Spots.INDEX_DESC_LONG));
        // Assigned directly because nothing needs redrawing for it.
        showInReport = c.getInt(AwesomeTables.Spots.INDEX_SHOW_IN_REPORT) == 1;
        canSave = true;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        LatLng labelPosition;
        // Without a label, for example when the name is still null, the spot's own position is
        // stored as the label position, so a later load places the label on the spot.
        if (descriptionLabel != null) {
            labelPosition = descriptionLabel.getPosition();
        } else {
            labelPosition = getPosition();
        }
        cv.put("name", name);
        cv.put("show_name", showDescription);
        cv.put("spot_id", id);
        cv.put("icon_id", iconId);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("altitude", altitude);
        cv.put("description", descriptionText);
        cv.put("desc_latitude", labelPosition.latitude);
        cv.put("desc_longitude", labelPosition.longitude);
        cv.put("show_in_report", showInReport);
        return cv;
    }
}
