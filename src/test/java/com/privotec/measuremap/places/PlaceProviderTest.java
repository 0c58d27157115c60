/*
 * Checks that the place content provider turns geocoder results into cursor rows for its search,
 * suggestion and details URIs, and that a place search on the main screen stores its results in
 * the search history. Setup fetches the provider's own geocoder by reflection and wraps it in its
 * Robolectric shadow, so each test decides which addresses the geocoder returns or that it fails.
 * Queries pass the search text as the only selection argument.
 */
package com.privotec.measuremap.places;

import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.parse.ParseTestReset;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localserver.LocalMapsServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceProviderTest {
    private ContentResolver resolver;
    private ShadowGeocoder geocoder;

    @Before public void findProvider() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // getLocalContentProvider gives the provider instance running in this process, which holds
        // the geocoder.
        PlaceProvider provider = (PlaceProvider) resolver.acquireContentProviderClient(PlaceProvider.AUTHORITY)
                .getLocalContentProvider();
        // The geocoder field is private, so reflection opens it; its shadow then feeds the
        // provider.
        Field f = PlaceProvider.class.getDeclaredField("mGeocoder");
        f.setAccessible(true);
        geocoder = shadowOf((Geocoder) f.get(provider));
    }

    @After public void resetParse() {
        ParseTestReset.reset();
    }

    /**
     * Builds an address for the shadow to return; a NaN latitude leaves the position unset, and
     * each extra string becomes an address line at its index.
     */
    private static Address address(double lat, double lng, String feature, String... lines) {
        Address a = new Address(Locale.ITALY);
        if (!Double.isNaN(lat)) {
            a.setLatitude(lat);
            a.setLongitude(lng);
        }
        a.setFeatureName(feature);
        for (int i = 0; i < lines.length; i++) a.setAddressLine(i, lines[i]);
        return a;
    }

    private Cursor query(Uri uri, String text) {
        // The query text is the single selection argument; projection, selection and sort order
        // are null.
        return resolver.query(uri, null, null, new String[]{text}, null);
    }

    @Test public void searchGivesThePlacesAsTheDropdownReadsThem() throws Exception {
        geocoder.setFromLocation(List.of(address(45.06903, 7.69327, "Mole", "Via Montebello 20", "10124 Torino"),
                address(45.0705, 7.6868, "Piazza Castello")));
        // Descriptions join the address lines with ", " and fall back to the feature name when
        // there are none; the place id repeats the description.
        Cursor c = query(PlaceProvider.SUGGESTION_URI, "Torino");
        assertEquals(2, c.getCount());
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(AwesomePlacesCursor.KEY_DESCRIPTION)) + "|"
                    + c.getString(c.getColumnIndex(AwesomePlacesCursor.KEY_PLACE_ID)));
        }
        assertEquals(List.of("Via Montebello 20, 10124 Torino|Via Montebello 20, 10124 Torino",
                "Piazza Castello|Piazza Castello"), rows);

        // A place search on the main screen (loader 1) shows the places and keeps them in the search history.
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocalMapsServer server = LocalMapsServer.start(); // the main screen's map images
        try {
            // queryPlaces with loader 1 runs the main screen's place search; history rows appear
            // asynchronously, hence the wait for both.
            Robolectric.buildActivity(MainActivity.class).setup().visible().get().queryPlaces("Torino", 1);
            waitFor(() -> history().getCount() == 2);
        } finally {
            server.stop();
        }
        Cursor h = history();
        List<String> kept = new ArrayList<>();
        while (h.moveToNext()) kept.add(h.getString(h.getColumnIndex(AwesomeTables.SearchHistory.KEY_SEARCH)) + "|"
                + h.getDouble(h.getColumnIndex(AwesomeTables.SearchHistory.KEY_LATITUDE)));
        // containsAll checks both entries without relying on history order; the message lists what
        // was kept.
        assertTrue(kept.toString(), kept.containsAll(List.of("Via Montebello 20, 10124 Torino|45.06903", "Piazza Castello|45.0705")));
    }

    private Cursor history() {
        return resolver.query(AwesomeTables.SearchHistory.CONTENT_URI, null, null, null, null);
    }

    @Test public void placesWithoutPositionAreLeftOutAndUnnamedOnesShowTheirCoordinates() {
        // The first address has no position and is dropped; the second has no feature name or
        // lines, so its coordinates become the description.
        geocoder.setFromLocation(List.of(address(Double.NaN, 0, "Nowhere"), address(45.5, 7.25, null)));
        Cursor c = query(PlaceProvider.SEARCH_URI, "x");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("45.5, 7.25", c.getString(c.getColumnIndex(AwesomePlacesCursor.KEY_DESCRIPTION)));
    }

    @Test public void eachQueryKindAsksForItsNumberOfPlacesAndFailuresGiveNone() {
        List<Address> many = new ArrayList<>();
        // Twelve distinct places, more than any query kind returns.
        for (int i = 0; i < 12; i++) many.add(address(45 + i / 100.0, 7, "Place " + i));
        geocoder.setFromLocation(many);
        // Search caps at 10, suggestions at 5 and details at 1; a blank query gives an empty
        // cursor and an unknown path gives null.
        assertEquals(10, query(PlaceProvider.SEARCH_URI, "Place").getCount());
        assertEquals(5, query(PlaceProvider.SUGGESTION_URI, "Place").getCount());
        assertEquals(1, query(PlaceProvider.DETAILS_URI, "Place 3").getCount());
        assertEquals(0, query(PlaceProvider.SEARCH_URI, "  ").getCount());
        assertNull(query(Uri.parse("content://" + PlaceProvider.AUTHORITY + "/other"), "Place"));
        // Once the shadow has an error message, the geocoder call fails and the search still
        // returns a cursor, with no rows.
        geocoder.setErrorMessage("no backend");
        assertEquals(0, query(PlaceProvider.SEARCH_URI, "Place").getCount());
    }
}
