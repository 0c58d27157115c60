/*
 * Checks which files and folders the file filter accepts for the file browser, and how it finds
 * and checks extensions, including case and a Turkish default locale. Files are created in a JUnit
 * temporary folder, so each test works in a fresh directory.
 */
package com.privotec.measuremap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.parse.ParseTestReset;

@RunWith(RobolectricTestRunner.class)
public class AwesomeFileFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    @Test
    public void browserListsSupportedFilesAndFoldersHoldingThem() throws Exception {
        File root = tmp.getRoot();
        // "kml" has no dot, so it has no extension and is rejected like notes.txt and README.
        for (String name : new String[]{"field.kml", "TRACK.GPX", "map.mbtiles", "notes.txt", "README", "kml"}) {
            new File(root, name).createNewFile();
        }
        File withShapes = new File(root, "shapes");
        new File(withShapes, "deep").mkdirs();
        new File(withShapes, "deep/saved.mmp").createNewFile();
        File empty = new File(root, "empty");
        empty.mkdirs();
        // A hidden folder that holds a kml file, which must still be rejected.
        new File(root, ".hidden").mkdirs();
        new File(root, ".hidden/inside.kml").createNewFile();

        // With sub-directory filtering, shapes is kept because a supported file sits two levels
        // down, and empty is dropped. Sorting puts TRACK.GPX first, since String order places
        // capitals before lower case.
        String[] listed = root.list((dir, name) -> new AwesomeFileFilter(true).accept(new File(dir, name)));
        Arrays.sort(listed);
        assertEquals(Arrays.asList("TRACK.GPX", "field.kml", "map.mbtiles", "shapes"), Arrays.asList(listed));

        // Without sub-directory filtering every readable folder that isn't hidden is listed.
        assertTrue(new AwesomeFileFilter(false).accept(empty));
        assertFalse(new AwesomeFileFilter(false).accept(new File(root, ".hidden")));
    }

    @Test
    public void extensionIsTheTextAfterTheLastDotOfANameNotStartingWithIt() {
        // The extension is the text after the last dot; a name whose only dot is its first
        // character has none.
        assertEquals("kmz", AwesomeFileFilter.getFileExtension("a.b.kmz"));
        assertEquals(null, AwesomeFileFilter.getFileExtension(".kml"));
        assertFalse(AwesomeFileFilter.checkFileExtension("field.kml.txt"));
        assertTrue(AwesomeFileFilter.checkFileExtension("/sdcard/Field.Kmz"));
    }

    @Test
    public void mbtilesFilesAreAcceptedUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(AwesomeFileFilter.checkFileExtension("/sdcard/map.mbtiles"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
