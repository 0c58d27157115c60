/*
 * Defines the content-provider contract for the app's database: the authorities, the table URIs,
 * and the column names and cursor indices for each table, grouped in nested classes. It also has
 * static helpers that go through ContentResolver instead of opening the database directly. Raw
 * SQL, raw queries and row counts travel to the provider on special URIs, with the text carried in
 * the URI itself. The undo-log helpers "pop" an entry by reading a row and then deleting it by
 * _id. Proposals and Clients build their URIs on a second authority; every other table uses
 * AUTHORITY.
 */
package com.privotec.measuremap.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AwesomeTables {

	/**
	 * Authority of a second provider. Only Proposals and Clients root their URIs here.
	 */
	private static final String PMS_AUTHORITY = "com.privotec.wheelitoff.provider.PavementLayersProvider";

	/**
	 * Authority for this app's own tables. Every URI below, except those in Proposals and Clients,
	 * is built from it, so ContentResolver routes them all to the same provider.
	 */
	public static final String AUTHORITY = "com.privotec.agromeasuremappro.provider.AwesomeProvider";

	/**
	 * These endpoints carry SQL in the URI query part, or a table name as a path segment, instead
	 * of naming a table. The provider has to decode that text from the URI.
	 */
	public static final Uri CONTENT_URI_EXEC_SQL = Uri.parse("content://" + AUTHORITY + "/execsql");
	public static final Uri CONTENT_URI_RAW_QUERY = Uri.parse("content://" + AUTHORITY + "/rawquery");
	public static final Uri CONTENT_URI_TABLE_COUNT = Uri.parse("content://" + AUTHORITY + "/tablecount");

	/**
	 * Projection that asks for every column. Queries that use it read values by position through
	 * the INDEX_ constants.
	 */
	public static final String[] STAR 														= { "*" };

	/**
	 * The statement goes through query() because ContentResolver offers no execSQL call. The
	 * returned cursor is ignored and no result reaches the caller.
	 */
	public static void execSql(Context ctx, String sql) {
		// Uri.Builder.query() encodes the text when the URI is built. For example, "DELETE FROM
		// points" becomes execsql?DELETE%20FROM%20points.
		Uri uri = CONTENT_URI_EXEC_SQL.buildUpon().query(sql).build();
		ctx.getContentResolver().query(uri, null, null, null, null);
	}

	/**
	 * selectionArgs are passed in the projection slot of query(), so the provider must read bind
	 * values from there. The returned cursor may be null, and the caller must close it.
	 */
	public static Cursor rawQuery(Context ctx, String sql, String[] selectionArgs) {
		Uri uri = CONTENT_URI_RAW_QUERY.buildUpon().query(sql).build();
		ContentResolver cr = ctx.getContentResolver();
		return cr.query(uri, selectionArgs, null, null, null);
	}

	/**
	 * The table name is appended as a path segment, e.g. tablecount/undolog. The result is the
	 * first column of the first row, or -1 if the cursor is null or empty or any exception is
	 * thrown.
	 */
	public static long getTableRowCount(Context ctx, String table) {
		Uri uri = CONTENT_URI_TABLE_COUNT.buildUpon().appendPath(table).build();
		Cursor c = null;
		long count = -1;
		try {
			ContentResolver cr = ctx.getContentResolver();
			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// The value is read with getInt and widened to long for the return.
					count = c.getInt(0);
				}
			}
		} catch (Exception e) {
		} finally {
			// Closing in finally releases the cursor on both the normal path and the exception
			// path.
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	/**
	 * Contract for the polygons table, plus the URI shapes used to sync polygons or address one
	 * polygon's points.
	 */
	public static final class Polygons {
		public static final String NAME 										= "polygons";
		public static final Uri CONTENT_URI 									= Uri.parse("content://" + AUTHORITY + "/" + NAME);
        public static final Uri SYNC_ALL_URI									= Uri.parse("content://" + AUTHORITY + "/" + NAME + "/syncall");
        public static final Uri SYNC_CURRENT_URI								= Uri.parse("content://" + AUTHORITY + "/" + NAME + "/synccurrent");

		public static Uri getSyncUri(int polygonId) {
			return Uri.parse("content://" + AUTHORITY + "/" + NAME + "/sync/" + polygonId);
		}

		/**
		 * Appends the id as one path segment, so id 7 gives polygons/7.
		 */
		public static Uri getContentUri(int polygonId) {
			return CONTENT_URI.buildUpon().appendPath("" + polygonId).build();
		}

		/**
		 * One polygon's points are addressed under the polygons path (polygons/points/<id>), not
		 * under Points.CONTENT_URI. Points.deletePoints uses this URI.
		 */
		public static Uri getPointsUri(int polygonId) {
			return CONTENT_URI.buildUpon().appendPath("points").appendPath("" + polygonId).build();
		}

		// Columns
		public static final String KEY_ID										= "_id";
		public static final String KEY_POLYGON_ID								= "polygon_id";
		public static final String KEY_TITLE									= "title";
		public static final String KEY_DESCRIPTION								= "description";
		public static final String KEY_SHAPE									= "shape";
		public static final String KEY_NUM_POINTS								= "num_points";
		public static final String KEY_LINE_COLOR								= "line_color";
		public static final String KEY_LINE_WIDTH								= "line_width";
		public static final String KEY_AREA_COLOR								= "area_color";
		public static final String KEY_TOTAL_AREA								= "total_area";
		public static final String KEY_TOTAL_PERIMETER							= "total_perimeter";
		public static final String KEY_IS_LOCKED								= "is_locked";
		public static final String KEY_IS_HOLE									= "is_hole";
		public static final String KEY_SHOW_PINS								= "show_pins";
		public static final String KEY_SHOW_PINS_WHEN_UNLOCKED					= "show_pins_when_unlocked";
		public static final String KEY_NO_SURFACE								= "no_surface";
		public static final String KEY_SHOW_DISTANCES							= "show_distances";
		public static final String KEY_SHOW_AREA_MEASURE						= "show_area_measure";
		public static final String KEY_SHOW_PERIM_MEASURE						= "show_perim_measure";
		public static final String KEY_DESC_TEXT_SIZE							= "desc_text_size";
		public static final String KEY_DIST_TEXT_SIZE							= "dist_text_size";
		public static final String KEY_DESC_LABEL_ALPHA							= "desc_alpha";
		public static final String KEY_DIST_LABEL_ALPHA							= "dist_alpha";
		public static final String KEY_TITLE_LABEL_LAT							= "title_label_lat";
		public static final String KEY_TITLE_LABEL_LON							= "title_label_lon";
		public static final String KEY_IS_BUFFER								= "is_buffer";
		public static final String KEY_PARENT_ID								= "parent_id";

		// Column Indices
		public static final int INDEX_ID										= 0;
		/**
		 * Indices follow the order of the KEY_ list, with _id at 0. A cursor from a STAR
		 * projection must return columns in that order for reads by INDEX_ to hit the right
		 * column, so a new column needs both a key and a matching index.
		 */
		public static final int INDEX_POLYGON_ID								= 1;
		public static final int INDEX_TITLE										= 2;
		public static final int INDEX_DESCRIPTION								= 3;
		public static final int INDEX_SHAPE										= 4;
		public static final int INDEX_NUM_POINTS								= 5;
		public static final int INDEX_LINE_COLOR								= 6;
		public static final int INDEX_LINE_WIDTH								= 7;
		public static final int INDEX_AREA_COLOR								= 8;
		public static final int INDEX_TOTAL_AREA								= 9;
		public static final int INDEX_TOTAL_PERIMETER							= 10;
		public static final int INDEX_IS_LOCKED									= 11;
		public static final int INDEX_IS_HOLE									= 12;
		public static final int INDEX_SHOW_PINS									= 13;
		public static final int INDEX_SHOW_PINS_WHEN_UNLOCKED					= 14;
		public static final int INDEX_NO_SURFACE								= 15;
		public static final int INDEX_SHOW_DISTANCES							= 16;
		public static final int INDEX_SHOW_AREA_MEASURE							= 17;
		public static final int INDEX_SHOW_PERIM_MEASURE						= 18;
		public static final int INDEX_DESC_TEXT_SIZE							= 19;
		public static final int INDEX_DIST_TEXT_SIZE							= 20;
		public static final int INDEX_DESC_LABEL_ALPHA							= 21;
		public static final int INDEX_DIST_LABEL_ALPHA							= 22;
		public static final int INDEX_TITLE_LABEL_LAT							= 23;
		public static final int INDEX_TITLE_LABEL_LON							= 24;
		public static final int INDEX_IS_BUFFER									= 25;
		public static final int INDEX_PARENT_ID									= 26;

		/**
		 * Returns true when the provider reports at least one deleted row. Returns false for zero
		 * rows or a null resolver.
		 */
		public static boolean deletePolygon(ContentResolver cr, int polygonId) {
			if(cr != null) {
				Uri polyUri = Polygons.getContentUri(polygonId);
				if(cr.delete(polyUri, null, null) == 0)
					return false;
				else return true;
			}
			return false;
		}
	}

	/**
	 * Contract for the points table. Points are grouped by polygon_id and ordered within a polygon
	 * by the p_index column.
	 */
	public static final class Points {

		public static Uri getPointContentUri(int pointId) {
			// CONTENT_URI here is this class's own field, declared below, so the result is
			// points/<id>.
			return CONTENT_URI.buildUpon().appendPath("" + pointId).build();
		}

		/**
		 * Deletes through polygons/points/<polygonId>. Unlike deletePolygon, it makes no null
		 * check and discards the count of deleted rows.
		 */
		public static void deletePoints(App app, int polygonId) {
			Uri pointsUri = Polygons.getPointsUri(polygonId);
			app.getContentResolver().delete(pointsUri, null, null);
		}

		public static final String NAME 										= "points";
		public static final Uri CONTENT_URI 									= Uri.parse("content://" + AUTHORITY + "/" + NAME);

		// Columns
		public static final String KEY_ID										= "_id";
		public static final String KEY_POLYGON_ID								= "polygon_id";
		public static final String KEY_POINT_ID									= "point_id";
		public static final String KEY_INDEX									= "p_index";
		public static final String KEY_LAT										= "latitude";
		public static final String KEY_LONG										= "longitude";
		public static final String KEY_ALT										= "altitude";
		public static final String KEY_DESCRIPTION								= "description";
		public static final String KEY_DESC_LAT									= "desc_latitude";
		public static final String KEY_DESC_LONG								= "desc_longitude";
		public static final String KEY_SHOW_DESC								= "show_desc";
		public static final String KEY_SHOW_IN_REPORT							= "show_in_report";

		public static final int INDEX_ID										= 0;
		/**
		 * Indices follow the KEY_ declarations above from _id at 0. They must match the column
		 * order the provider returns.
		 */
		public static final int INDEX_POLYGON_ID								= 1;
		public static final int INDEX_POINT_ID									= 2;
		public static final int INDEX_INDEX										= 3;
		public static final int INDEX_LAT										= 4;
		public static final int INDEX_LONG										= 5;
		public static final int INDEX_ALT										= 6;
		public static final int INDEX_DESCRIPTION								= 7;
		public static final int INDEX_DESC_LAT									= 8;
		public static final int INDEX_DESC_LONG									= 9;
		public static final int INDEX_SHOW_IN_REPORT							= 10;
		public static final int INDEX_SHOW_DESC									= 11;
	}

	/**
	 * Contract for the spots table, plus a lookup that turns one row into a Spot.
	 */
	public static final class Spots {

		public static Uri getSpotContentUri(int spotId) {
			return CONTENT_URI.buildUpon().appendPath("" + spotId).build();
		}

		/**
		 * Returns the Spot built from the first row, or null. It returns null if the cursor is
		 * null or empty, or if any exception is thrown, including one from
		 * DatabaseManager.getSpotFromCursor.
		 */
		public static Spot getSpotById(App app,int spotId) {
			Spot result = null;
			Uri thisSpotUri = Spots.getSpotContentUri(spotId);
			Cursor c = null;
			try {
				// STAR requests every column so getSpotFromCursor can read by position.
				c = app.getContentResolver().query(thisSpotUri, STAR, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						result = DatabaseManager.getSpotFromCursor(app, c);
					}
				}
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return result;
		}

		public static final String NAME 										= "spots";
		public static final Uri CONTENT_URI 									= Uri.parse("content://" + AUTHORITY + "/" + NAME);

		// Spot Table columns
		public static final String KEY_ID										= "_id";
		public static final String KEY_SPOT_ID									= "spot_id";
		public static final String KEY_NAME										= "name";
		public static final String KEY_DESCRIPTION								= "description";
		public static final String KEY_ICON_ID									= "icon_id";
		public static final String KEY_LAT										= "latitude";
		public static final String KEY_LONG										= "longitude";
		public static final String KEY_ALT										= "altitude";
		public static final String KEY_DESC_LAT									= "desc_latitude";
		public static final String KEY_DESC_LONG								= "desc_longitude";
		public static final String KEY_SHOW_IN_REPORT							= "show_in_report";
		public static final String KEY_SHOW_NAME								= "show_name";

		// Spot Table columns indices
		public static final int INDEX_ID										= 0;
		/**
		 * Indices follow the KEY_ order above, starting with _id at 0.
		 */
		public static final int INDEX_SPOT_ID									= 1;
		public static final int INDEX_NAME										= 2;
		public static final int INDEX_DESCRIPTION								= 3;
		public static final int INDEX_ICON_ID									= 4;
		public static final int INDEX_LAT										= 5;
		public static final int INDEX_LONG										= 6;
		public static final int INDEX_ALT										= 7;
		public static final int INDEX_DESC_LAT									= 8;
		public static final int INDEX_DESC_LONG									= 9;
		public static final int INDEX_SHOW_IN_REPORT							= 10;
		public static final int INDEX_SHOW_NAME									= 11;
	}

	/**
	 * Proposals and Clients keep CONTENT_URI private, so callers get URIs only through the builder
	 * methods, all rooted at the second authority.
	 */
	public static final class Proposals {
		// Proposal Table
		public static final String NAME 										= "proposals";
		private static final Uri CONTENT_URI 									= Uri.parse("content://" + PMS_AUTHORITY + "/" + NAME);

		public static final String KEY_ID										= "_id";
		public static final String KEY_PROPOSAL_ID								= "proposal_id";
		public static final String KEY_CLIENT_ID								= "client_id";

		public static final String KEY_TYPE										= "type";
		public static final String KEY_PROJECT_NAME								= "project_name";

		/**
		 * Builds proposals/<filters> with email, password and clientId as query parameters, each
		 * encoded by appendQueryParameter. For example, filters 3 and clientId 12 give
		 * proposals/3?email=…&password=…&clientId=12.
		 */
		public static Uri getContentUri(int filters, String email, String password, int clientId) {
			return CONTENT_URI.buildUpon().appendPath("" + filters)
					.appendQueryParameter("email", email)
					.appendQueryParameter("password", password)
					.appendQueryParameter("clientId", "" + clientId)
					.build();
		}

		/**
		 * The path is proposals/search/<filters>. pavementDataId is sent under the parameter name
		 * clientId.
		 */
		public static Uri getSearchUri(int filters, String searchPattern, int pavementDataId) {
			return CONTENT_URI.buildUpon().appendPath("search")
					.appendPath("" + filters)
					.appendQueryParameter("search", searchPattern)
					.appendQueryParameter("clientId", "" + pavementDataId)
					.build();
		}
	}

	public static final class Clients {
		// Client  Table
		public static final String NAME 										= "clients";
		private static final Uri CONTENT_URI 									= Uri.parse("content://" + PMS_AUTHORITY + "/" + NAME);

		public static final String KEY_ID										= "_id";
		public static final String KEY_CLIENT_ID								= "client_id";
		public static final String KEY_NAME										= "client_name";
		public static final String KEY_TYPE										= "type";
		public static final String KEY_COMPANY									= "company";

		/**
		 * Not built from CONTENT_URI. The path is getclients/<filters> on the second authority,
		 * with the credentials added as encoded query parameters.
		 */
		public static Uri getSyncContentUri(int filters, String email, String password) {
			return Uri.parse("content://" + PMS_AUTHORITY + "/getclients/" + filters).buildUpon()
					.appendQueryParameter("email", email)
					.appendQueryParameter("password", password)
					.build();
		}

		/**
		 * Gives clients/<filters>/<pavementDataId>, both ints appended as path segments.
		 */
		public static Uri getClientContentUri(int filters, int pavementDataId) {
			return CONTENT_URI.buildUpon().appendPath("" + filters).appendPath("" + pavementDataId).build();
		}

		/**
		 * The text goes in a parameter named searchPattern, whereas Proposals.getSearchUri names
		 * it search.
		 */
		public static Uri getSearchUri(int filters, String searchPattern) {
			return CONTENT_URI.buildUpon().appendPath("search")
					.appendPath("" + filters)
					.appendQueryParameter("searchPattern", searchPattern)
					.build();
		}
	}

	/**
	 * Contract and helpers for the search history table. Each saved search stores its text, a
	 * coordinate and the time it was made.
	 */
	public static final class SearchHistory {
		public static final String NAME 											= "searchhistory";
		public static final Uri CONTENT_URI 										= Uri.parse("content://" + AUTHORITY + "/" + NAME);

		public static final String KEY_ID									= "_id";
		public static final String KEY_SEARCH								= "search";
		public static final String KEY_PLACE_ID								= "place_id";
		public static final String KEY_LATITUDE								= "latitude";
		public static final String KEY_LONGITUDE							= "longitude";
		public static final String KEY_TIME									= "search_time";

		/**
		 * Add search record
		 * @param cr
		 * @param search
		 * @param location
         */
		public static void addSearchHistory(ContentResolver cr, String search, LatLng location) {
			// Unpacks the LatLng. A null location throws NullPointerException here.
			addSearchHistory(cr, search, location.latitude, location.longitude);
		}

		/**
		 * Add search record
		 * @param cr
		 * @param search
		 * @param latitude
         * @param longitude
         */
		public static void addSearchHistory(ContentResolver cr, String search, double latitude, double longitude) {
			// A null resolver makes the call a silent no-op.
			if(cr != null) {
				ContentValues values = new ContentValues();
				values.put(KEY_SEARCH, search);
				values.put(KEY_LATITUDE, latitude);
				values.put(KEY_LONGITUDE, longitude);
				// The time is stored in epoch milliseconds from the device clock.
				values.put(KEY_TIME, System.currentTimeMillis());

				// KEY_PLACE_ID is not set, so the provider's default applies to that column.
				cr.insert(CONTENT_URI, values);
			}
		}

		private static void delete(ContentResolver cr, int id) {
			if(cr != null) {
				// The id is concatenated into the selection, so no bind arguments are passed.
				cr.delete(CONTENT_URI, KEY_ID + "=" + id, null);
			}
		}

		private static void delete(ContentResolver cr, double latitude, double longitude) {
			if(cr != null) {
				// Matches rows on exact equality of both doubles as Java formats them. For
				// example, 48.5 and 2.25 give latitude=48.5 AND longitude=2.25.
				cr.delete(CONTENT_URI, KEY_LATITUDE + "=" + latitude + " AND " + KEY_LONGITUDE + "=" + longitude, null);
			}
		}

		public static void clear(ContentResolver cr) {
			if(cr != null) {
				// A null selection deletes every history row.
				cr.delete(CONTENT_URI, null, null);
			}
		}
	}

	/**
	 * Contract and helpers for the undo log. Popping an entry reads a row into an UndoLog and then
	 * deletes that row by _id, so the same entry is not returned twice.
	 */
	public static class UndoLogs {
		public static final String NAME 				= "undolog";
		public static final Uri CONTENT_URI 			= Uri.parse("content://" + AUTHORITY + "/" + NAME);
		/**
		 * The path is lastundolog. Which row counts as last is decided by the provider; popLastLog
		 * takes only the first row returned.
		 */
		public static final Uri CONTENT_URI_LAST 		= Uri.parse("content://" + AUTHORITY + "/" + "last" + NAME);

		// Columns
		public static final String KEY_ID 				= "_id";
		public static final String KEY_STATEMENT 		= "statement";
		public static final String KEY_STATEMENT_TYPE 	= "statement_type";
		public static final String KEY_GEOMETRY_TYPE	= "geometry_type";
		public static final String KEY_GEOMETRY_ID 		= "geometry_id";
		public static final String KEY_TIMESTAMP 		= "created_on";
		public static final String KEY_EXTRAS			= "extras";
		public static final String KEY_DATA_CHANGES 	= "data_changes";

		// Statement Types
		public static final int STATEMENT_TYPE_INSERT 	= 0;
		public static final int STATEMENT_TYPE_DELETE 	= 1;
		public static final int STATEMENT_TYPE_UPDATE 	= 2;

		/**
		 * Selects by _id with a bind argument. It returns the log and removes its row, or returns
		 * null when no row matches.
		 */
		public static UndoLog popLogById(Context ctx, int id) {
			return popLog(ctx, KEY_ID + "=?", new String[]{"" + id});
		}

		/**
		 * The UndoLog is built from the first row, and that row is deleted before the cursor
		 * closes. If the delete reports zero rows, the log is still returned.
		 */
		public static UndoLog popLastLog(Context ctx) {
			Cursor c = null;
			UndoLog result = null;
			try {
				ContentResolver cr = ctx.getContentResolver();
				c = cr.query(CONTENT_URI_LAST, STAR, null, null, null);
				if(c != null) {
					if(c.moveToFirst()) {
						result = new UndoLog(c);
						deleteUndoCheckpoint(ctx, result.id);
					}
				}
			} catch (Exception e){
				// Any exception in reading or deleting yields null. Returning from catch still
				// runs finally, so the cursor is closed.
				return null;
			} finally {
				if(c != null) {
					c.close();
				}
			}
			return result;
		}

		public static long getUndoCount(Context ctx) {
			// Returns -1 when the count query fails or returns no row.
			return getTableRowCount(ctx, NAME);
		}

		/**
		 * Takes only the first matching row. No sort order is passed, so which row comes first is
		 * up to the provider. A null selection pops the first row of the whole table.
		 */
		public static UndoLog popLog(Context ctx, String selection, String[] selectionArgs) {
			Cursor c = null;
			UndoLog result = null;
			try {
				ContentResolver cr = ctx.getContentResolver();
				c = cr.query(CONTENT_URI, STAR, selection, selectionArgs, null);
				if(c != null) {
					if(c.moveToFirst()) {
						result = new UndoLog(c);
						deleteUndoCheckpoint(ctx, result.id);
					}
				}
			} catch (Exception e){
				return null;
			} finally {
				if(c != null) {
					c.close();
				}
			}
			return result;
		}

		/**
		 * Returns all undo logs and clears the table, or null when there are none.
		 */
		public static ArrayList<UndoLog> getUndoListAndClear(Context ctx) {
			Cursor c = null;
			ArrayList<UndoLog> result = null;
			try {
				ContentResolver cr = ctx.getContentResolver();
				c = cr.query(CONTENT_URI, STAR, null, null, null);
				if(c != null) {
					if(c.moveToFirst()) {
						result = new ArrayList<>();
						do {
							// Each UndoLog is built from the cursor's current row, so the list
							// keeps the order the provider returned.
							result.add(new UndoLog(c));
						} while(c.moveToNext());
						// Runs only after every row has been read. It deletes the whole table, not
						// just the rows collected.
						clearTable(ctx);
					}
				}
			} catch (Exception e){
				// An exception while reading or clearing returns null and discards any entries
				// already collected.
				return null;
			} finally {
				if(c != null) {
					c.close();
				}
			}
			return result;
		}

		/**
		 * Deletes every log whose _id is greater than id. For example, id 5 removes 6, 7 and so
		 * on, but keeps 5. Returns true if any row was removed.
		 */
		public static boolean deleteUndoAfter(Context ctx, int id) {
			ContentResolver cr = ctx.getContentResolver();
			int recordsDeleted = cr.delete(CONTENT_URI, KEY_ID + ">?", new String[]{"" + id});
			return (recordsDeleted != 0);
		}

		/**
		 * Removes exactly the row with this _id. The pop methods call it after building the
		 * UndoLog.
		 */
		public static boolean deleteUndoCheckpoint(Context ctx, int id) {
			ContentResolver cr = ctx.getContentResolver();
			int recordsDeleted = cr.delete(CONTENT_URI, KEY_ID + "=?", new String[]{"" + id});
			return (recordsDeleted != 0);
		}

		/**
		 * Returns true only if the table had at least one row to delete.
		 */
		public static boolean clearTable(Context ctx) {
			ContentResolver cr = ctx.getContentResolver();
			int recordsDeleted = cr.delete(CONTENT_URI, null, null);
			return (recordsDeleted != 0);
		}


	}

	/**
	 * Column and URI contract for the mbtiles table. There are no helpers here.
	 */
	public static final class MBTiles {
		public static final String NAME 												= "mbtiles";
		public static final Uri CONTENT_URI 											= Uri.parse("content://" + AUTHORITY + "/" + NAME);

		public static final String KEY_ID										= "_id";
		public static final String KEY_PROVIDER_NAME								= "provider_name";
		public static final String KEY_PROVIDER_ID									= "provider_id";
		public static final String KEY_PATH												= "path";
	}

	/**
	 * Contract for the tiles table, keyed by provider plus tile row, column and zoom level, with
	 * the tile bytes in tile_data.
	 */
	public static final class Tiles {

		public static final String NAME 												= "tiles";
		public static final Uri CONTENT_URI 											= Uri.parse("content://" + AUTHORITY + "/" + NAME);

		public static final String KEY_ID										= "_id";
		public static final String KEY_PROVIDER_NAME								= "provider_name";
		public static final String KEY_PROVIDER_ID									= "provider_id";
		public static final String KEY_ROW 												= "tile_row";
		public static final String KEY_COL 												= "tile_column";
		public static final String KEY_ZOOM 											= "zoom_level";
		public static final String KEY_DATA 											= "tile_data";
	}

	/**
	 * Contract for the trigger_control table, whose rows each carry a name and an enabled flag.
	 */
	public static final class TriggerControl {

		public static final String NAME 												= "trigger_control";
		public static final Uri CONTENT_URI 											= Uri.parse("content://" + AUTHORITY + "/" + NAME);

		public static final String KEY_ID 												= "_id";
		public static final String KEY_NAME 											= "name";
		public static final String KEY_ENABLED 											= "enabled";

		/**
		 * Enable triggers
		 * @param ctx
		 */
		public static void enableTriggers(Context ctx) {
			setTriggersEnabled(ctx, true);
		}

		/**
		 * Disable triggers
		 * @param ctx
		 */
		public static void disableTriggers(Context ctx) {
			setTriggersEnabled(ctx, false);
		}

		/**
		 * Logs the value, then updates with a null selection, which sets enabled on every
		 * trigger_control row at once. ContentValues.put stores the boolean as a Boolean.
		 */
		public static void setTriggersEnabled(Context ctx, boolean enabled) {
			ContentResolver cr = ctx.getContentResolver();
			Logger.i("Triggers", "Setting triggers here: " + enabled);
			ContentValues cv = new ContentValues();
			cv.put(KEY_ENABLED, enabled);
			cr.update(CONTENT_URI, cv, null, null);
		}

		/**
		 * Run query to log all the trigger control rows
		 * @param app
         */
		public static void logTriggers(App app) {
			// Uses the raw-query endpoint. Columns 1 and 2 are read by position, so they are name
			// and enabled only if the table's columns are ordered _id, name, enabled.
			Cursor c = rawQuery(app, "SELECT * FROM " + NAME, null);
			if(c != null) {
				if(c.moveToFirst()) {
					do {
						Logger.i("Triggers", c.getString(1) + "  " + c.getString(2));
					} while (c.moveToNext());
				}
				// Closes the cursor once all rows have been logged, or at once if it is empty.
				c.close();
			}
		}

	}
}
