/*
 * Drives the file browser as a user would. StartApp opens the main screen with one stored field
 * titled "Field"; a drawer item starts FileBrowserActivity for a result, and the browser is built
 * from the intent that was recorded. The helpers read the RecyclerView's row titles, tap rows, and
 * poll with ScreenSteps.waitFor until a step has set a new adapter and bound its rows. Checked
 * files gather in app.selectedFiles. After the browser finishes, the test feeds its intent back to
 * main through receiveResult and waits for the load in app.mGeometries. Files are written under
 * the external storage directory.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.xml.AwesomeXmlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The file browser as the main screen opens it from the drawer (Save, Load): it lists folders and loadable files,
 * saves the session to an .mmp file, and hands the chosen files back to the main screen, which loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private LocalMapsServer server;
    private App app;
    private MainActivity main;
    private File root;

    /**
     * Permissions are granted and the field is stored before launch, so the session holds a
     * polygon titled "Field", which the save tests look for in written files.
     */
    @Before public void openMainScreen() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        ScreenSteps.grantPermissions(app);
        StartApp.storeField(app, "Field", 48.137, 11.575);
        main = StartApp.launch(app);
        root = Environment.getExternalStorageDirectory();
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /** The drawer item starts the browser for a result; the browser is started with that intent. */
    private FileBrowserActivity openBrowser(int drawerItem, int requestCode, boolean isLoad) throws Exception {
        ScreenSteps.drawerItem(main, drawerItem);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The default passed is !isLoad, so this check fails unless the extra is present and equal
        // to isLoad.
        assertEquals(isLoad, started.intent.getBooleanExtra("/filebrowserisload", !isLoad));
        // setup() creates, starts and resumes the browser with the exact intent the main screen
        // sent.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, started.intent).setup().get();
        waitForRows(browser);
        return browser;
    }

    private RecyclerView list(Activity browser) {
        return (RecyclerView) browser.findViewById(R.id.recycler_view);
    }

    private void waitForRows(Activity browser) throws Exception {
        // This is ready only once every item has a child view, which is why the thirty-file folder
        // test waits for a row title instead.
        ScreenSteps.waitFor(() -> list(browser).getAdapter() != null && list(browser).getChildCount() == list(browser).getAdapter().getItemCount());
    }

    private List<String> rows(Activity browser) {
        List<String> titles = new ArrayList<>();
        // Only the rows that are laid out are read, so titles scrolled out of view are left out.
        for (int i = 0; i < list(browser).getChildCount(); i++) {
            titles.add(((TextView) list(browser).getChildAt(i).findViewById(R.id.file_browser_title)).getText().toString());
        }
        return titles;
    }

    /** Runs the step and waits until the browser lists anew. */
    private void relisted(Activity browser, Runnable step) throws Exception {
        // The browser counts as having listed anew once a different adapter object is set; then
        // all of its rows must be bound.
        RecyclerView.Adapter<?> before = list(browser).getAdapter();
        step.run();
        ScreenSteps.waitFor(() -> list(browser).getAdapter() != before);
        waitForRows(browser);
    }

    private View row(Activity browser, String title) {
        return list(browser).getChildAt(rows(browser).indexOf(title));
    }

    private void tap(Activity browser, String title) {
        row(browser, title).performClick();
        // idle() runs the main-thread work the click queued before the next step.
        ScreenSteps.idle();
    }

    /**
     * Makes maps with the folders old and .hidden and the files field.mmp, Route.gpx and
     * notes.txt, then returns that folder.
     */
    private File folderWithFiles() throws Exception {
        File maps = new File(root, "maps");
        new File(maps, "old").mkdirs();
        new File(maps, ".hidden").mkdirs();
        // The session as the app writes it, under another title, so that loading it is seen.
        File field = new File(maps, "field.mmp");
        try (FileOutputStream out = new FileOutputStream(field)) {
            // The session is written by the app's own saveXml, so the file is a real .mmp file.
            AwesomeXmlManager.saveXml(out, app.getPolygons(), app.getSpots());
        }
        // Every "Field" in the text becomes "Loaded", so a polygon named "Loaded" shows that the
        // file was loaded and that the stored field was not reused.
        Files.write(field.toPath(), new String(Files.readAllBytes(field.toPath()), StandardCharsets.UTF_8)
                .replace("Field", "Loaded").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(maps, "Route.gpx").toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(maps, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        return maps;
    }

    @Test public void saveWritesTheSessionToTheTypedNameAndEndsWithOk() throws Exception {
        FileBrowserActivity browser = openBrowser(R.id.menu_save, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_SAVE, false);
        // The first EditText in the browser's window is taken to be the file name.
        EditText name = ScreenSteps.find(browser.getWindow().getDecorView(), EditText.class, v -> true);
        name.setText("plot");
        // The browser finishing with RESULT_OK and root/plot.mmp holding "Field" show that the
        // typed name gets the .mmp ending and that the file is written in the folder the browser
        // opened at.
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        ScreenSteps.waitFor(browser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        String saved = new String(Files.readAllBytes(new File(root, "plot.mmp").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Field"));
    }

    /**
     * The first attempt, with a name that cannot be written, and the second, with "plot", must
     * together show exactly one toast, the saved message for plot.mmp, so the failed attempt shows
     * none and the browser stays open for the retry.
     */
    @Test public void aNameThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        FileBrowserActivity browser = openBrowser(R.id.menu_save, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_SAVE, false);
        int toasts = ShadowToast.shownToastCount();
        EditText name = ScreenSteps.find(browser.getWindow().getDecorView(), EditText.class, v -> true);
        // The slash points into a folder "Field 1" that is not there.
        name.setText("Field 1/2");
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        name.setText("plot");
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        ScreenSteps.waitFor(browser::isFinishing);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.file_saved, "plot.mmp"), ShadowToast.getTextOfLatestToast());
    }

    @Test public void savingOverAListedFileAsksFirst() throws Exception {
        File old = new File(root, "old.mmp");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        FileBrowserActivity browser = openBrowser(R.id.menu_save, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_SAVE, false);
        // A tapped file gives its name to the save.
        tap(browser, "old.mmp");
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        Dialog ask = ScreenSteps.shownDialog();
        assertNotNull(ScreenSteps.text(ask.getWindow().getDecorView(), app.getString(R.string.already_exists)));
        // Answering no keeps the browser open and leaves the file holding only "old".
        ScreenSteps.press(ask, app.getString(R.string.no));
        assertFalse(browser.isFinishing());
        assertEquals("old", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        // Answering yes on the next save writes the session over the file.
        ScreenSteps.press(ScreenSteps.shownDialog(), app.getString(R.string.yes));
        ScreenSteps.waitFor(browser::isFinishing);
        assertTrue(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8).contains("Field"));
    }

    @Test public void loadListsFoldersAndLoadableFilesAndTheTappedFileIsLoaded() throws Exception {
        File maps = folderWithFiles();
        FileBrowserActivity browser = openBrowser(R.id.menu_load, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD, true);
        relisted(browser, () -> tap(browser, "maps"));
        // The parent first, then folders, then loadable files by name; hidden and other files are left out.
        assertEquals(List.of("../", "old", "field.mmp", "Route.gpx"), rows(browser));
        // A single tap on a loadable file, with nothing checked, finishes the browser at once with
        // RESULT_OK and that file's path as the only key in selectedFiles.
        tap(browser, "field.mmp");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(new File(maps, "field.mmp").getPath(), app.selectedFiles.keySet().iterator().next());
        // The browser's intent is handed back to main as its result, and main's load must produce
        // the single polygon titled "Loaded".
        shadowOf(main).receiveResult(browser.getIntent(), Activity.RESULT_OK, null);
        ScreenSteps.waitFor(() -> app.mGeometries.getPolygons().size() == 1 && "Loaded".equals(app.mGeometries.getPolygons().get(0).getName()));
        assertEquals(24809, app.mGeometries.getPolygons().get(0).area, 100);
    }

    @Test public void underATurkishLocaleAnUpperCaseMBTilesFileShowsItsIcon() throws Exception {
        File maps = folderWithFiles();
        Files.write(new File(maps, "PLAN.MBTILES").toPath(), new byte[]{0});
        FileBrowserActivity browser = openBrowser(R.id.menu_load, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD, true);
        Locale locale = Locale.getDefault();
        // The locale is changed after the browser has opened but before the folder is listed, and
        // the finally block restores it for the other tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            relisted(browser, () -> tap(browser, "maps"));
            ImageView icon = row(browser, "PLAN.MBTILES").findViewById(R.id.file_browser_thumb);
            assertEquals(R.drawable.ic_file_mbtiles_light, shadowOf(icon.getDrawable()).getCreatedFromResId());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test public void aLongPressChecksFilesForLoadingTogetherAndLoadNeedsOne() throws Exception {
        File maps = folderWithFiles();
        FileBrowserActivity browser = openBrowser(R.id.menu_load, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD, true);
        relisted(browser, () -> tap(browser, "maps"));
        // Loading with nothing checked shows the none-selected toast and keeps the browser open.
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        assertEquals(app.getString(R.string.file_browser_none_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());
        // The long press checks field.mmp, and the following tap on Route.gpx adds that file to
        // the check instead of loading it at once, giving two entries.
        row(browser, "field.mmp").performLongClick();
        ScreenSteps.idle();
        tap(browser, "Route.gpx");
        assertEquals(2, app.selectedFiles.size());
        assertTrue(app.selectedFiles.containsKey(new File(maps, "Route.gpx").getPath()));
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    @Test public void aCheckedFileStaysCheckedWhenItsRowScrollsAwayAndIsReused() throws Exception {
        File many = new File(root, "many");
        many.mkdirs();
        // Thirty files, t10 to t39, all with two-digit numbers, so they sort in number order and
        // do not all get a row view at once.
        for (int i = 10; i < 40; i++) Files.write(new File(many, "t" + i + ".gpx").toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        FileBrowserActivity browser = openBrowser(R.id.menu_load, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD, true);
        RecyclerView.Adapter<?> before = list(browser).getAdapter();
        tap(browser, "many");
        // The test waits for a row title and not for waitForRows, because thirty rows do not all
        // get child views.
        ScreenSteps.waitFor(() -> list(browser).getAdapter() != before && rows(browser).contains("t10.gpx"));
        row(browser, "t10.gpx").performLongClick();
        ScreenSteps.idle();
        tap(browser, "t11.gpx");
        // Scrolling to the end reuses the first rows' views for later items, yet selectedFiles
        // must still hold t10 and t11 exactly, with no reused row added or removed.
        list(browser).scrollBy(0, 100000);
        ScreenSteps.idle();
        assertTrue(rows(browser).contains("t39.gpx"));
        assertEquals(Set.of(new File(many, "t10.gpx").getPath(), new File(many, "t11.gpx").getPath()), app.selectedFiles.keySet());
    }

    @Test public void aLongPressedFolderOpensTheContextMenuWhoseLoadLoadsTheCheckedFile() throws Exception {
        folderWithFiles();
        FileBrowserActivity browser = openBrowser(R.id.menu_load, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD, true);
        relisted(browser, () -> tap(browser, "maps"));
        // field.mmp is checked first; the long press on the folder old then opens a menu headed
        // with the folder's name and holding a load item.
        row(browser, "field.mmp").performLongClick();
        ScreenSteps.idle();
        row(browser, "old").performLongClick();
        ScreenSteps.idle();
        View menu = ScreenSteps.shownDialog().getWindow().getDecorView();
        assertNotNull(ScreenSteps.text(menu, "old"));
        assertNotNull(ScreenSteps.text(menu, app.getString(R.string.menu_load)));
        // Clicking the menu's first item finishes the browser, and the load that follows gives the
        // polygon from the checked field.mmp.
        shadowOf(ScreenSteps.find(menu, ListView.class, v -> true)).performItemClick(0);
        ScreenSteps.idle();
        assertTrue(browser.isFinishing());
        shadowOf(main).receiveResult(browser.getIntent(), Activity.RESULT_OK, null);
        ScreenSteps.waitFor(() -> app.mGeometries.getPolygons().size() == 1 && "Loaded".equals(app.mGeometries.getPolygons().get(0).getName()));
    }

    @Test public void whileSelectingAFolderTapOpensItAndFilesOfBothFoldersLoad() throws Exception {
        File maps = folderWithFiles();
        // track.gpx in maps/old holds one track named "Track" with three points.
        Files.write(new File(maps, "old/track.gpx").toPath(), ("<gpx><trk><name>Track</name><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"/>"
                + "<trkpt lat=\"48.101\" lon=\"11.5\"/><trkpt lat=\"48.101\" lon=\"11.502\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        FileBrowserActivity browser = openBrowser(R.id.menu_load, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD, true);
        relisted(browser, () -> tap(browser, "maps"));
        row(browser, "field.mmp").performLongClick();
        ScreenSteps.idle();
        // With field.mmp checked, a tap on the folder still opens it, and the check made in maps
        // survives the move into old.
        relisted(browser, () -> tap(browser, "old"));
        tap(browser, "track.gpx");
        shadowOf(browser).clickMenuItem(R.id.menu_save_load_file);
        assertTrue(browser.isFinishing());
        shadowOf(main).receiveResult(browser.getIntent(), Activity.RESULT_OK, null);
        // Both checked files, one from each folder, load: two polygons, "Loaded" and "Track".
        ScreenSteps.waitFor(() -> app.mGeometries.getPolygons().size() == 2);
        assertEquals(Set.of("Loaded", "Track"), app.mGeometries.getPolygons().stream().map(p -> p.getName()).collect(Collectors.toSet()));
    }

    @Test public void aNewFolderIsMadeAndListedOnceAndNeedsAName() throws Exception {
        FileBrowserActivity browser = openBrowser(R.id.menu_save, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_SAVE, false);
        // Creating the folder makes the directory and lists the browser anew with it among the
        // rows.
        relisted(browser, () -> newFolder(browser, "plots"));
        assertTrue(new File(root, "plots").isDirectory());
        assertTrue(rows(browser).contains("plots"));
        // Repeating the name shows the folder-exists toast, and an empty name shows the name-empty
        // toast.
        newFolder(browser, "plots");
        assertEquals(app.getString(R.string.file_browser_folder_exists), ShadowToast.getTextOfLatestToast());
        newFolder(browser, "");
        assertEquals(app.getString(R.string.file_browser_folder_name_empty), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the add-folder dialog from the menu, types the name into its first EditText, and
     * presses the button labelled with the create text.
     */
    private void newFolder(Activity browser, String name) {
        shadowOf(browser).clickMenuItem(R.id.menu_add_folder);
        Dialog dialog = ScreenSteps.shownDialog();
        ScreenSteps.find(dialog.getWindow().getDecorView(), EditText.class, v -> true).setText(name);
        ScreenSteps.press(dialog, app.getString(R.string.create));
    }
}
