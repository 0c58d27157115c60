package com.privotec.measuremap.places;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;

import com.privotec.measuremap.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Read-only place search over the device's geocoder. selectionArgs[0] is the query: a text to
 * search for (search, suggestions) or a place id from a suggestion (details). Each answer is an
 * AwesomePlacesCursor.
 */
public class PlaceProvider extends ContentProvider {

    private static final String TAG = "PlaceProvider";
    public static final String AUTHORITY = "com.privotec.agromeasuremappro.provider.PlaceProvider";

    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri SUGGESTION_URI = Uri.parse("content://" + AUTHORITY + "/suggestion");
    public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/details");

    private static final int CODE_SEARCH = 1;
    private static final int CODE_SUGGESTION = 2;
    private static final int CODE_DETAILS = 3;

    // Results asked of the geocoder per query type
    private static final int MAX_SEARCH = 10;
    private static final int MAX_SUGGESTIONS = 5;
    private static final int GEOCODE_TIMEOUT_SECONDS = 30;

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        mUriMatcher.addURI(AUTHORITY, "search", CODE_SEARCH);
        mUriMatcher.addURI(AUTHORITY, "suggestion", CODE_SUGGESTION);
        mUriMatcher.addURI(AUTHORITY, "details", CODE_DETAILS);
    }

    private Geocoder mGeocoder;

    @Override
    public boolean onCreate() {
        mGeocoder = new Geocoder(getContext(), Locale.getDefault());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = mUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            return null;
        }
        AwesomePlacesCursor cursor = new AwesomePlacesCursor();
        String query = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : null;
        if (query == null || query.trim().isEmpty() || !Geocoder.isPresent()) {
            return cursor;
        }
        int max = code == CODE_DETAILS ? 1 : (code == CODE_SUGGESTION ? MAX_SUGGESTIONS : MAX_SEARCH);
        try {
            List<Address> addresses = geocode(query, max);
            if (addresses != null) {
                for (Address a : addresses) {
                    if (a.hasLatitude() && a.hasLongitude()) {
                        String description = getDescription(a);
                        // The geocoder has no place ids: the description stands in for one, and a
                        // details query geocodes it again.
                        cursor.addPlace(description, description, a.getLatitude(), a.getLongitude());
                    }
                }
            }
        } catch (Exception e) {
            // No network or no geocoder backend: the search gives no places.
            Logger.e(TAG, "query failed - " + e.getMessage());
        }
        return cursor;
    }

    /**
     * Asks the geocoder for up to max addresses. From Android 13 on its answer comes to a listener
     * (the blocking call is deprecated there); the query waits for it, as it runs off the UI
     * thread.
     */
    private List<Address> geocode(String query, int max) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return mGeocoder.getFromLocationName(query, max);
        }
        final List<Address> results = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        mGeocoder.getFromLocationName(query, max, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                results.addAll(addresses);
                latch.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                Logger.e(TAG, "geocoder error - " + errorMessage);
                latch.countDown();
            }
        });
        latch.await(GEOCODE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return results;
    }

    /**
     * The address lines joined with ", ", else the feature name.
     */
    private static String getDescription(Address a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (a.getAddressLine(i) != null) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(a.getAddressLine(i));
            }
        }
        if (sb.length() == 0 && a.getFeatureName() != null) {
            sb.append(a.getFeatureName());
        }
        if (sb.length() == 0) {
            sb.append(a.getLatitude()).append(", ").append(a.getLongitude());
        }
        return sb.toString();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".place";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
