package com.privotec.measuremap.main;

import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.fragments.FileBrowserFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    @After public void resetParse() {
        ParseTestReset.reset();
    }

    private static List<AwesomeFile> listing(RecyclerView list, Object before) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
        return ((FileBrowserFragment.FileBrowserAdapter) list.getAdapter()).getData();
    }

    private static List<String> names(List<AwesomeFile> files) {
        List<String> names = new ArrayList<>();
        for (AwesomeFile f : files) names.add(f.getName());
        return names;
    }

    @Test public void browserListsFoldersThenFilesOpensAFolderAndChoosesAFile() throws Exception {
        File maps = new File(Environment.getExternalStorageDirectory(), "maps");
        new File(maps, "zfields").mkdirs();
        new File(maps, "empty").mkdirs();
        for (String name : new String[]{"b.kml", "A.gpx", "zfields/plot.mmp"}) new File(maps, name).createNewFile();

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("/filebrowserisload", true)).setup().get();
        FileBrowserFragment fragment = (FileBrowserFragment) browser.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = browser.findViewById(R.id.recycler_view);
        List<AwesomeFile> root = listing(list, null);
        assertTrue(names(root).contains("maps"));

        fragment.onFileClick(root.get(names(root).indexOf("maps")), 0);
        List<AwesomeFile> inMaps = listing(list, list.getAdapter());
        // The parent folder first, then folders, then files, each by name whatever the case.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), inMaps.get(0).getAbsolutePath());
        assertEquals(List.of("empty", "zfields", "A.gpx", "b.kml"), names(inMaps).subList(1, 5));

        fragment.onFileClick(inMaps.get(4), 4);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(List.of(inMaps.get(4).getPath()), new ArrayList<>(((App) browser.getApplication()).selectedFiles.keySet()));
    }
}
