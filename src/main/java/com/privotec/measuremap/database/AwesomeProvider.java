/*
 * Exposes one SQLite database of polygons, points, spots, search history, undo log and
 * trigger-control rows through content URIs. A static UriMatcher turns each path into an int code,
 * and every ContentProvider callback switches on that code to pick a table and a selection.
 * insert, delete, update and bulkInsert open their write transaction through begin(), which takes
 * mLock. Their finally block then commits if rows were affected and rolls back if not, and close()
 * releases the lock. Three query URIs run sync methods instead of reading: these copy the polygons
 * held in the App singleton into the tables under the same lock, and the isBusy flag with the
 * writing condition lets only one sync write at a time.
 */
package com.privotec.measuremap.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AwesomeProvider extends ContentProvider {

    private static final String AUTHORITY = "com.privotec.agromeasuremappro.provider.AwesomeProvider";
    private static final String TAG = "BaseAwesomeProvider";
    /**
     * Created with NO_MATCH, so an unregistered path matches -1 and falls through every switch
     * below: query returns null, insert rolls back and returns null, and delete, update and
     * bulkInsert return 0.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    //database manager and locker
    private DatabaseManager dm;
    /**
     * Serializes the write transactions of this provider instance: begin() takes it and close()
     * releases it, and each sync method holds it from start to end.
     */
    final ReentrantLock mLock = new ReentrantLock();
    /**
     * Sync methods wait on this while isBusy is true, and each one signals it in its finally block
     * once it is done.
     */
    final Condition writing = mLock.newCondition();
    //set while a sync is writing to the database
    private boolean isBusy = false;

    //Uri matching table
    private static final int CODE_EXEC_SQL = 0;
    /**
     * Codes only need to be distinct; they are grouped by range: 0 to 3 for generic SQL, 10s for
     * polygons, 20s for points, 25 for spots, 30 for search history and 40s for the undo log.
     */
    private static final int CODE_RAW_QUERY = 1;
    private static final int CODE_TABLE_COUNT = 2;
    private static final int CODE_TRIGGER_CONTROL = 3;

    private static final int CODE_POLYGONS = 10;
    private static final int CODE_POLYGON_ID = 11;

    private static final int CODE_POINTS = 20;
    private static final int CODE_POINT_ID = 21;
    private static final int CODE_POLYGON_POINTS = 22;

    private static final int CODE_SPOTS = 25;
    private static final int CODE_SPOT_ID = 26;

    private static final int CODE_SEARCH_HISTORY = 30;

    private static final int CODE_UNDO_LOG = 40;
    private static final int CODE_LAST_UNDO_LOG = 41;

    /**
     * The sync codes reuse the polygon range (12 to 14) without colliding with 10 and 11.
     */
    private static final int CODE_POLYGONS_SYNC = 12;
    private static final int CODE_POLYGONS_SYNC_ID = 13;
    private static final int CODE_POLYGONS_SYNC_CURRENT = 14;

    static {
        // For execsql and rawquery the SQL text travels in the URI's query string, not in the
        // path.
        mUriMatcher.addURI(AUTHORITY, "execsql", CODE_EXEC_SQL);
        mUriMatcher.addURI(AUTHORITY, "rawquery", CODE_RAW_QUERY);
        // The * wildcard matches any single segment, which the count query uses as the table name.
        mUriMatcher.addURI(AUTHORITY, "tablecount/*", CODE_TABLE_COUNT);
        mUriMatcher.addURI(AUTHORITY, "trigger_control", CODE_TRIGGER_CONTROL);

        mUriMatcher.addURI(AUTHORITY, "polygons", CODE_POLYGONS);
        mUriMatcher.addURI(AUTHORITY, "polygons/#", CODE_POLYGON_ID);
        // The # wildcard matches digits only, so "syncall" and "synccurrent" can never be taken as
        // polygons/#.
        mUriMatcher.addURI(AUTHORITY, "polygons/syncall", CODE_POLYGONS_SYNC);
        mUriMatcher.addURI(AUTHORITY, "polygons/sync/#", CODE_POLYGONS_SYNC_ID);
        mUriMatcher.addURI(AUTHORITY, "polygons/synccurrent", CODE_POLYGONS_SYNC_CURRENT);

        mUriMatcher.addURI(AUTHORITY, "points", CODE_POINTS);
        mUriMatcher.addURI(AUTHORITY, "points/#", CODE_POINT_ID);
        // Three segments, so this never competes with the two-segment polygons/# pattern.
        mUriMatcher.addURI(AUTHORITY, "polygons/points/#", CODE_POLYGON_POINTS);

        mUriMatcher.addURI(AUTHORITY, "spots", CODE_SPOTS);
        mUriMatcher.addURI(AUTHORITY, "spots/#", CODE_SPOT_ID);

        mUriMatcher.addURI(AUTHORITY, "searchhistory", CODE_SEARCH_HISTORY);

        mUriMatcher.addURI(AUTHORITY, "undolog", CODE_UNDO_LOG);
        mUriMatcher.addURI(AUTHORITY, "lastundolog", CODE_LAST_UNDO_LOG);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // One DatabaseManager per provider instance, shared by every callback and the sync
        // methods; returning true reports a successful load.
        dm = new DatabaseManager(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sort) {
        int code = mUriMatcher.match(uri);
        Logger.i("AwesomeProvider", "here is query1 - " + code + " - " +uri.toString());

        switch (code) {
            // Ignores the caller's projection, selection and sort: every polygon comes back with
            // the AwesomeTables.STAR columns, ordered by _id.
            case CODE_POLYGONS: {
                return dm.getReadable().query("polygons", AwesomeTables.STAR, null, null, null, null,
                        "_id");
            }
            case CODE_POINTS: {
                return dm.getReadable().query("points", AwesomeTables.STAR, null, null, null, null,
                        "p_index");
            }
            case CODE_SPOTS: {
                // The selection is applied but selectionArgs are not passed, so any values must be
                // written inline in the selection text.
                return dm.getReadable().query("spots", AwesomeTables.STAR, selection, null, null, null,
                        null);
            }
            case CODE_SEARCH_HISTORY: {
                // Called on the writable handle before every read, so it has already run on that
                // handle when the read starts.
                DatabaseManager.createSearchHistoryTable(dm.getWritable());

                // Returns at most 20 rows, newest search_time first.
                return dm.getReadable().query("searchhistory", AwesomeTables.STAR, selection,
                        null, null, null, "search_time DESC", "20");
            }
            case CODE_RAW_QUERY: {
                // getQuery returns the decoded text after '?', and selectionArgs bind its
                // placeholders.
                return dm.getReadable().rawQuery(uri.getQuery(), selectionArgs);
            }
            case CODE_EXEC_SQL: {
                // Runs directly on the writable database, outside begin()'s lock and transaction,
                // then breaks to the final return null.
                dm.getWritable().execSQL(uri.getQuery());
                break;
            }
            case CODE_TABLE_COUNT: {
                // The last path segment becomes the table name; for example, .../tablecount/points
                // counts the points rows and returns one row with a single column named "count".
                String sql = "SELECT COUNT(*) FROM " + uri.getLastPathSegment();
                SQLiteStatement statement = dm.getReadable().compileStatement(sql);
                long count = statement.simpleQueryForLong();
                // The compiled statement is closed before returning, because only the copied long
                // is handed back.
                statement.close();

                MatrixCursor cursor = new MatrixCursor(new String[]{"count"});
                cursor.addRow(new Object[]{count});

                return cursor;
            }
            case CODE_POLYGON_ID: {
                // Built from the numeric last segment; the limit of "1" caps the result at one row
                // even if several share the id.
                String selectID = "polygon_id=" + uri.getLastPathSegment();
                return dm.getReadable().query("polygons", AwesomeTables.STAR, selectID, null, null, null,
                        "_id", "1");
            }
            case CODE_POINT_ID: {
                String selectID = "point_id=" + uri.getLastPathSegment();
                return dm.getReadable().query("points", AwesomeTables.STAR, selectID, null, null, null,
                        null, "1");
            }
            case CODE_POLYGON_POINTS: {
                // Returns every point of one polygon in drawing order by p_index, with no row
                // limit.
                String selectID = "polygon_id=" + uri.getLastPathSegment();
                return dm.getReadable().query("points", AwesomeTables.STAR, selectID, null, null, null,
                        "p_index");
            }
            case CODE_SPOT_ID: {
                String selectID = "spot_id=" + uri.getLastPathSegment();
                return dm.getReadable().query("spots", AwesomeTables.STAR, selectID, null, null, null,
                        null, "1");
            }
            case CODE_UNDO_LOG: {
                // Projection, selection and selectionArgs pass through unchanged, and rows come
                // back newest first.
                return dm.getReadable().query("undolog", projection, selection, selectionArgs, null, null,
                        "_id DESC");
            }
            case CODE_LAST_UNDO_LOG: {
                // Ignores the selection and returns only the row with the highest _id.
                return dm.getReadable().query("undolog", projection, null, null, null, null,
                        "_id DESC", "1");
            }
            case CODE_POLYGONS_SYNC: {
                // The sync routes write rather than read; the call acts only as a trigger, and the
                // caller gets null.
                syncPolygons();
                break;
            }
            case CODE_POLYGONS_SYNC_ID: {
                // # ensures digits, but a number beyond the int range makes parseInt throw a
                // NumberFormatException out of query.
                int id = Integer.parseInt(uri.getLastPathSegment());
                syncPolygon(id);
                break;
            }
            case CODE_POLYGONS_SYNC_CURRENT: {
                App app = App.getInstance();
                syncPolygon(app.mCurrentPolygon);
                break;
            }
        }
        // Reached by the sync and execsql routes and by every code query does not handle,
        // including trigger_control and -1.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = mUriMatcher.match(uri);
        // Stays at -1, the value insert reports on failure, unless a matching case stores a row
        // id; an unhandled code therefore rolls back and returns null.
        long result = -1;

        SQLiteDatabase db = null;
        try {
            // If begin() throws, it has already released the lock and db stays null, so the
            // finally block skips commit and close.
            db = begin();

            switch (code) {
                case CODE_POLYGONS: {
                    result = db.insert("polygons", null, values);
                    break;
                }
                case CODE_POINTS: {
                    result = db.insert("points", null, values);
                    break;
                }
                case CODE_SPOTS: {
                    result = db.insert("spots", null, values);
                    break;
                }
                case CODE_SEARCH_HISTORY: {
                    // Removes any earlier entry with the same coordinates, so each latitude and
                    // longitude pair keeps one row. The delete shares the transaction, so it is
                    // rolled back if the insert fails. A missing value becomes the text null, and
                    // a comparison with NULL deletes nothing.
                    db.execSQL("DELETE FROM searchhistory WHERE latitude=" + values.getAsDouble("latitude")
                            + " AND longitude=" + values.getAsDouble("longitude"));
                    result = db.insert("searchhistory", null, values);
                    break;
                }
                case CODE_TRIGGER_CONTROL: {
                    result = db.insert("trigger_control", null, values);
                    break;
                }
            }
        } catch (Exception e) {
            // The finally block still runs before this return: with result at -1 the transaction
            // is rolled back and the lock released.
            return null;
        } finally {
            if (db != null) {
                if (result > -1)
                    commit(db);
                else
                    rollback(db);
                close();
            }
        }

        // For example, a new row id of 7 on .../polygons gives .../polygons/7.
        return result > -1 ? ContentUris.withAppendedId(uri, result) : null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Logger.i("AwesomeProvider", "delete - " + uri.toString());
        int code = mUriMatcher.match(uri);
        int result = 0;

        SQLiteDatabase db = null;
        try {
            db = begin();

            switch (code) {
                case CODE_POLYGONS: {
                    // A null where clause deletes every row of the table, and the returned count
                    // is the number of rows removed.
                    result = db.delete("polygons", null, null);
                    break;
                }
                case CODE_POLYGON_ID: {
                    String selectID = "polygon_id=" + uri.getLastPathSegment();
                    result = db.delete("polygons", selectID, null);
                    break;
                }
                case CODE_POINTS: {
                    result = db.delete("points", null, null);
                    break;
                }
                case CODE_POINT_ID: {
                    String selectID = "point_id=" + uri.getLastPathSegment();
                    result = db.delete("points", selectID, null);
                    break;
                }
                case CODE_POLYGON_POINTS: {
                    String selectID = "polygon_id=" + uri.getLastPathSegment();
                    result = db.delete("points", selectID, null);
                    break;
                }
                case CODE_SPOTS: {
                    result = db.delete("spots", null, null);
                    break;
                }
                case CODE_SPOT_ID: {
                    String selectID = "spot_id=" + uri.getLastPathSegment();
                    result = db.delete("spots", selectID, null);
                    break;
                }
                case CODE_SEARCH_HISTORY: {
                    // Only the where text is used; whereArgs are not passed for this table.
                    result = db.delete("searchhistory", where, null);
                    break;
                }
                case CODE_UNDO_LOG: {
                    // The undo log is the one delete route that binds the caller's whereArgs.
                    result = db.delete("undolog", where, whereArgs);
                    break;
                }
            }
        } catch (Exception e) {
            // If the exception comes after a delete has counted rows, the finally block still
            // commits them and this count is returned.
            return result;
        } finally {
            if (db != null) {
                // Zero affected rows, which also covers unhandled codes, rolls back; a nonzero
                // count commits.
                if (result != 0)
                    commit(db);
                else
                    rollback(db);
                close();
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only id routes and trigger_control are handled; a URI for a whole table such as polygons
        // leaves result at 0 and is rolled back.
        int code = mUriMatcher.match(uri);
        int result = 0;

        SQLiteDatabase db = null;
        try {
            db = begin();

            switch (code) {
                case CODE_POLYGON_ID: {
                    String selectID = "polygon_id=" + uri.getLastPathSegment();
                    result = db.update("polygons", values, selectID, null);
                    break;
                }
                case CODE_POINT_ID: {
                    String selectID = "point_id=" + uri.getLastPathSegment();
                    result = db.update("points", values, selectID, null);
                    break;
                }
                case CODE_POLYGON_POINTS: {
                    String selectID = "polygon_id=" + uri.getLastPathSegment();
                    result = db.update("points", values, selectID, null);
                    break;
                }
                case CODE_SPOT_ID: {
                    String selectID = "spot_id=" + uri.getLastPathSegment();
                    result = db.update("spots", values, selectID, null);
                    break;
                }
                case CODE_TRIGGER_CONTROL: {
                    // The only update route that uses the caller's selection and selectionArgs.
                    result = db.update("trigger_control", values, selection, selectionArgs);
                    break;
                }
            }
        } catch (Exception e) {
            return result;
        } finally {
            if (db != null) {
                if (result != 0)
                    commit(db);
                else
                    rollback(db);
                close();
            }
        }

        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        Logger.i(TAG, "bulkInsert - " + uri.toString());
        int code = mUriMatcher.match(uri);
        int result = 0;

        SQLiteDatabase db = null;
        try {
            db = begin();
            boolean exists;
            switch (code) {
                case CODE_POLYGONS: {
                    // Upserts each row: it first updates by polygon_id and inserts only when no
                    // row changed. A value without polygon_id gives "polygon_id=null", which
                    // matches nothing, so that row is inserted.
                    for (ContentValues cv : values) {
                        String selection = "polygon_id=" + cv.getAsInteger("polygon_id");
                        exists = db.update("polygons", cv, selection, null) > 0;
                        if (!exists) {
                            result += db.insert("polygons", null, cv) > -1 ? 1 : 0;
                        } else {
                            ++result;
                        }
                    }
                    break;
                }
                case CODE_POINTS: {
                    for (ContentValues cv : values) {
                        // Unboxing throws if point_id is missing; the catch then returns the count
                        // so far, and those rows are still committed when the count is above zero.
                        int pointId = cv.getAsInteger("point_id");
                        String selection = "point_id='" + pointId + "'";
                        exists = db.update("points", cv, selection, null) > 0;
                        if (!exists) {
                            Logger.d(TAG, "bulkInsert - inserting point.. (id=" + pointId + ")");
                            // Each updated or inserted row adds one to result; a failed insert
                            // adds nothing.
                            result += db.insert("points", null, cv) > -1 ? 1 : 0;
                        } else {
                            ++result;
                        }
                    }
                    break;
                }
                case CODE_SPOTS: {
                    for (ContentValues cv : values) {
                        String selection = "spot_id=" + cv.getAsInteger("spot_id");
                        exists = db.update("spots", cv, selection, null) > 0;
                        if (!exists) {
                            result += db.insert("spots", null, cv) > -1 ? 1 : 0;
                        } else {
                            ++result;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            if (db != null) {
                // The whole array shares one transaction, committed if at least one row was
                // written. For example, with three values of which two update and one insert
                // fails, result is 2 and the two updates are kept.
                if (result > 0)
                    commit(db);
                else
                    rollback(db);
                close();
            }
        }

        return result;
    }

    /**
     * Callers must follow a successful begin() with commit or rollback and then close() on the
     * same thread, because the lock stays held until close().
     */
    private SQLiteDatabase begin() {
        SQLiteDatabase db;
        mLock.lock();
        try {
            db = dm.getWritable();
            db.beginTransaction();
        } catch (RuntimeException e) {
            // No database is handed back, so the caller's finally won't release the lock
            mLock.unlock();
            throw e;
        }

        return db;
    }

    public void commit(SQLiteDatabase db) {
        // Marking the transaction successful before ending it is what makes the changes persist.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void rollback(SQLiteDatabase db) {
        // Ending without setTransactionSuccessful discards every change made since begin().
        db.endTransaction();
    }

    public void close() {
        // Releases the lock taken in begin(); calling it on a thread that does not hold mLock
        // throws IllegalMonitorStateException.
        mLock.unlock();
    }

    //sync polygons
    private void syncPolygons() {
        SQLiteDatabase db = null;

        try {
            mLock.lock();

            // await releases mLock while waiting and takes it back before returning; any
            // exception, including interruption, is swallowed, so the loop simply checks isBusy
            // again.
            while (isBusy) {
                try {
                    writing.await();
                } catch (Exception ignore) {
                }
            }

            isBusy = true;

            Logger.i(TAG, "Syncing all polygons here");
            db = dm.getWritable();
            db.beginTransaction();
            App app = App.getInstance();
            // app.mLocker is held for the whole copy of app.mGeometries.
            synchronized (app.mLocker) {
                if (app.hasPolygons()) {
                    ContentValues cv = new ContentValues();
                    for (AwesomePolygon p : app.mGeometries.getPolygons()) {
                        // One ContentValues is reused, so it is cleared each time to keep columns
                        // of the previous row out of the next one.
                        cv.clear();
                        cv = p.toContentValues(cv);

                        // An upsert keyed by id, with the id bound as a string argument.
                        if (db.update("polygons", cv, "polygon_id=?", new String[]{"" + p.getId()}) == 0) {
                            db.insert("polygons", null, cv);
                        }
                        // When another thread is waiting for the database, the yield commits the
                        // work so far and starts a new transaction; a later failure then discards
                        // only rows written after the last yield.
                        db.yieldIfContendedSafely();

                        if (p.points != null) {
                            for (AwesomePoint ap : p.points) {
                                cv.clear();
                                cv = ap.toContentValues(cv);

                                if (db.update("points", cv, "point_id=?", new String[]{"" + ap.getId()}) == 0) {
                                    db.insert("points", null, cv);
                                }
                                db.yieldIfContendedSafely();
                            }
                        }
                    }
                }
            }

            // Reached only if every polygon and point was written; after an exception
            // endTransaction discards the uncommitted work.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }

            // Runs even after a failure, so a waiting sync can never stay blocked; signal must
            // come before unlock because it needs mLock held.
            isBusy = false;
            writing.signal();

            mLock.unlock();
        }
    }

    private void syncPolygon(int id) {
        App app = App.getInstance();
        // An id with no polygon in App yields null, and nothing is written.
        AwesomePolygon p = app.getPolygonById(id);

        if (p != null) {
            syncPolygon(p);
        }
    }

    private void syncPolygon(AwesomePolygon p) {

        if (p != null) {

            SQLiteDatabase db = null;
            // Tracks whether beginTransaction was reached, so endTransaction is only called on a
            // transaction that was started.
            boolean hasTransaction = false;
            try {
                mLock.lock();

                while (isBusy) {
                    try {
                        writing.await();
                    } catch (Exception ignore) {
                    }
                }

                isBusy = true;

                Logger.i(TAG, "Syncing current polygon here");
                db = dm.getWritable();
                db.beginTransaction();
                hasTransaction = true;

                int id = p.getId();
                ContentValues cv = new ContentValues();
                cv = p.toContentValues(cv);

                // The polygon row is written once with no yield after it; only the point loop
                // yields.
                if (db.update("polygons", cv, "polygon_id=?", new String[]{"" + id}) == 0) {
                    db.insert("polygons", null, cv);
                }

                if (p.points != null) {
                    for (AwesomePoint ap : p.points) {
                        cv.clear();
                        cv = ap.toContentValues(cv);

                        if (db.update("points", cv, "point_id=?", new String[]{"" + ap.getId()}) == 0) {
                            db.insert("points", null, cv);
                        }
                        db.yieldIfContendedSafely();
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null && hasTransaction) {
                    db.endTransaction();
                }

                isBusy = false;
                writing.signal();

                mLock.unlock();
            }
        }
    }
}
