package com.privotec.measuremap.model;

import android.database.Cursor;

/**
 * Root of everything drawn on the map and stored: points (type 0), labels (1), spots (2) and
 * polygons (3).
 */
public abstract class AwesomeGeometry {

    public abstract int getId();

    public abstract int getType();

    public abstract String getName();

    public abstract AwesomeGeometry deepClone();

    public abstract void create();

    public abstract void remove();

    public abstract void setSelected(boolean selected);

    public abstract void showInfoWindow();

    public abstract void loadFromDB();

    public abstract void loadFromCursor(Cursor c);

    public abstract void enableSaveToDB();

    public abstract void disableSaveToDB();

    public abstract boolean saveToDB();

    /**
     * With addUndoCheckpoint the write runs with the undo triggers on; without it they are off.
     */
    public abstract boolean saveToDB(boolean addUndoCheckpoint);

    public abstract boolean deleteFromDB();
}
