package com.privotec.measuremap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.privotec.measuremap.database.AwesomeTables.Points;
import com.privotec.measuremap.database.AwesomeTables.Polygons;
import com.privotec.measuremap.database.AwesomeTables.Spots;
import com.privotec.measuremap.database.AwesomeTables.UndoLogs;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;

/**
 * The app's SQLite database: the geometry tables (columns in the order of the INDEX_ constants,
 * since rows are read by position), the search history, and the undo log that triggers fill with
 * the statement reverting each change while trigger_control says they are enabled.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "measuremap.db";
    private static final int DB_VERSION = 1;
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

    public static final String[] POLYGON_COLUMNS = {ID, "polygon_id INTEGER", "title TEXT", "description TEXT",
            "shape INTEGER", "num_points INTEGER", "line_color INTEGER", "line_width REAL", "area_color INTEGER",
            "total_area REAL", "total_perimeter REAL", "is_locked INTEGER", "is_hole INTEGER", "show_pins INTEGER",
            "show_pins_when_unlocked INTEGER", "no_surface INTEGER", "show_distances INTEGER",
            "show_area_measure INTEGER", "show_perim_measure INTEGER", "desc_text_size INTEGER",
            "dist_text_size INTEGER", "desc_alpha INTEGER", "dist_alpha INTEGER", "title_label_lat REAL",
            "title_label_lon REAL", "is_buffer INTEGER", "parent_id INTEGER"};
    public static final String[] POINT_COLUMNS = {ID, "polygon_id INTEGER", "point_id INTEGER", "p_index INTEGER",
            "latitude REAL", "longitude REAL", "altitude REAL", "description TEXT", "desc_latitude REAL",
            "desc_longitude REAL", "show_in_report INTEGER", "show_desc INTEGER"};
    public static final String[] SPOT_COLUMNS = {ID, "spot_id INTEGER", "name TEXT", "description TEXT",
            "icon_id INTEGER", "latitude REAL", "longitude REAL", "altitude REAL", "desc_latitude REAL",
            "desc_longitude REAL", "show_in_report INTEGER", "show_name INTEGER"};
    private static final String[] UNDO_COLUMNS = {ID, "statement TEXT", "statement_type INTEGER",
            "geometry_type INTEGER", "geometry_id INTEGER", "created_on TEXT DEFAULT CURRENT_TIMESTAMP",
            "extras TEXT", "data_changes TEXT"};
    private static final String[] TRIGGER_CONTROL_COLUMNS = {ID, "name TEXT", "enabled INTEGER"};

    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public SQLiteDatabase getReadable() {
        return getReadableDatabase();
    }

    public SQLiteDatabase getWritable() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, Polygons.NAME, POLYGON_COLUMNS);
        createTable(db, Points.NAME, POINT_COLUMNS);
        createTable(db, Spots.NAME, SPOT_COLUMNS);
        createTable(db, UndoLogs.NAME, UNDO_COLUMNS);
        createTable(db, AwesomeTables.TriggerControl.NAME, TRIGGER_CONTROL_COLUMNS);
        createSearchHistoryTable(db);
        ContentValues cv = new ContentValues();
        cv.put(AwesomeTables.TriggerControl.KEY_NAME, UndoLogs.NAME);
        cv.put(AwesomeTables.TriggerControl.KEY_ENABLED, true);
        db.insert(AwesomeTables.TriggerControl.NAME, null, cv);
        createUndoTriggers(db, Polygons.NAME, POLYGON_COLUMNS, Polygons.KEY_POLYGON_ID, 3, null);
        createUndoTriggers(db, Points.NAME, POINT_COLUMNS, Points.KEY_POINT_ID, 0, Points.KEY_POLYGON_ID);
        createUndoTriggers(db, Spots.NAME, SPOT_COLUMNS, Spots.KEY_SPOT_ID, 2, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void createSearchHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AwesomeTables.SearchHistory.NAME + " (" + ID
                + ", search TEXT, place_id TEXT, latitude REAL, longitude REAL, search_time INTEGER)");
    }

    private static void createTable(SQLiteDatabase db, String name, String[] columns) {
        db.execSQL("CREATE TABLE " + name + " (" + TextUtils.join(", ", columns) + ")");
    }

    private static String name(String column) {
        return column.substring(0, column.indexOf(' '));
    }

    /**
     * After each insert, update and delete on the table, the statement that reverts it goes into
     * the undo log: a DELETE (type 1) for an insert, an UPDATE back to the old values (type 2) for
     * an update that changed something, and an INSERT of the old row (type 0) for a delete. The
     * geometry id is the row's idColumn; for points the extras hold the polygon id.
     */
    private static void createUndoTriggers(SQLiteDatabase db, String table, String[] columns, String idColumn,
                                           int geometryType, String extrasColumn) {
        String when = " WHEN (SELECT enabled FROM " + AwesomeTables.TriggerControl.NAME + " LIMIT 1) = 1";
        StringBuilder names = new StringBuilder(), oldValues = new StringBuilder(),
                oldAssignments = new StringBuilder(), changed = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            String col = name(columns[i]);
            String sep = i == 0 ? "" : ",";
            names.append(sep).append(col);
            oldValues.append(i == 0 ? "" : " || ',' || ").append("quote(OLD.").append(col).append(")");
            if (i > 0) {
                oldAssignments.append(i == 1 ? "'" : " || '," ).append(col).append("=' || quote(OLD.")
                        .append(col).append(")");
                changed.append(i == 1 ? "" : " OR ").append("OLD.").append(col).append(" IS NOT NEW.").append(col);
            }
        }
        String insertLog = "INSERT INTO " + UndoLogs.NAME + " (statement, statement_type, geometry_type, geometry_id, extras) VALUES (";
        db.execSQL("CREATE TRIGGER " + table + "_undo_insert AFTER INSERT ON " + table + when + " BEGIN "
                + insertLog + "'DELETE FROM " + table + " WHERE " + idColumn + "=' || quote(NEW." + idColumn + "), "
                + UndoLogs.STATEMENT_TYPE_DELETE + ", " + geometryType + ", NEW." + idColumn + ", "
                + (extrasColumn != null ? "NEW." + extrasColumn : "NULL") + "); END");
        db.execSQL("CREATE TRIGGER " + table + "_undo_update AFTER UPDATE ON " + table + when
                + " AND (" + changed + ") BEGIN "
                + insertLog + "'UPDATE " + table + " SET ' || " + oldAssignments + " || ' WHERE " + idColumn
                + "=' || quote(NEW." + idColumn + "), " + UndoLogs.STATEMENT_TYPE_UPDATE + ", " + geometryType
                + ", NEW." + idColumn + ", " + (extrasColumn != null ? "NEW." + extrasColumn : "NULL") + "); END");
        db.execSQL("CREATE TRIGGER " + table + "_undo_delete AFTER DELETE ON " + table + when + " BEGIN "
                + insertLog + "'INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (' || " + oldValues
                + " || ')', " + UndoLogs.STATEMENT_TYPE_INSERT + ", " + geometryType + ", OLD." + idColumn + ", "
                + (extrasColumn != null ? "OLD." + extrasColumn : "NULL") + "); END");
    }

    /**
     * The spot of a spots row (columns by position), not created.
     */
    public static Spot getSpotFromCursor(App app, Cursor c) {
        Spot spot = new Spot(app, c.getInt(Spots.INDEX_SPOT_ID), c.getDouble(Spots.INDEX_LAT),
                c.getDouble(Spots.INDEX_LONG), c.getDouble(Spots.INDEX_ALT), c.getString(Spots.INDEX_DESCRIPTION),
                c.getInt(Spots.INDEX_ICON_ID));
        spot.loadFromCursor(c);
        return spot;
    }

    /**
     * The polygon of a polygons row with its stored points (at most maxPoints, -1 for all), created
     * on the map. The database already holds it, so nothing is written back.
     */
    public static AwesomePolygon getPolygonFromCursor(App app, Cursor c, int maxPoints) {
        Cursor points = app.getContentResolver().query(Polygons.getPointsUri(c.getInt(Polygons.INDEX_POLYGON_ID)),
                AwesomeTables.STAR, null, null, null);
        try {
            return buildPolygon(app, c, points, maxPoints, false, true);
        } finally {
            if (points != null) {
                points.close();
            }
        }
    }

    /**
     * Builds a polygon from a polygons row and the rows of its points (both with the table's
     * columns) and, with create, puts it on the map; with save, the polygon and its points are
     * written to the database as they are created.
     */
    public static AwesomePolygon buildPolygon(App app, Cursor c, Cursor points, int maxPoints, boolean save,
                                              boolean create) {
        AwesomePolygon polygon = new AwesomePolygon(c.getInt(Polygons.INDEX_SHAPE), c.getInt(Polygons.INDEX_POLYGON_ID));
        polygon.disableSaveToDB();
        if (points != null && points.moveToFirst()) {
            do {
                AwesomePoint ap = new AwesomePoint(polygon, points.getInt(Points.INDEX_POINT_ID),
                        points.getDouble(Points.INDEX_LAT), points.getDouble(Points.INDEX_LONG),
                        points.getDouble(Points.INDEX_ALT));
                ap.disableSaveToDB();
                ap.loadFromCursor(points);
                polygon.points.add(ap);
            } while ((maxPoints < 0 || polygon.points.size() < maxPoints) && points.moveToNext());
        }
        polygon.loadFromCursor(c);
        polygon.disableSaveToDB();
        if (save) {
            polygon.enableSaveToDB();
            polygon.enablePointsSaveToDB();
        }
        if (create) {
            polygon.create();
        }
        polygon.enableSaveToDB();
        polygon.enablePointsSaveToDB();
        return polygon;
    }
}
