package com.privotec.measuremap.main;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.fragments.FileBrowserFragment;
import com.privotec.measuremap.listeners.ActivityFileBrowserListener;
import com.privotec.measuremap.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the file browser on local storage, to load files (extra "/filebrowserisload" true) or to
 * save the session. Chosen files are kept in app.selectedFiles, keyed by path; choosing ends the
 * activity with RESULT_OK, and the main screen loads them.
 */
public class FileBrowserActivity extends BaseActivity implements ActivityFileBrowserListener {

    private static final String FRAGMENT_TAG = "file-browser-fragment";

    private App app;
    private boolean isLoadFileMode;
    private boolean isMultiSelectionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        isLoadFileMode = getIntent().getBooleanExtra("/filebrowserisload", false);
        // A new browse starts with nothing chosen; a recreated one keeps its choice.
        if (savedInstanceState == null || app.selectedFiles == null) {
            app.selectedFiles = new HashMap<>();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(isLoadFileMode ? R.string.menu_load : R.string.menu_save);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FileBrowserFragment.newInstance(Constants.FileBrowserType.TYPE_LOCAL, isLoadFileMode), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The context menu's Load loads the checked files, the long-pressed one among them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_load && isLoadFileMode) {
            onFileSelected(null);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private FileBrowserFragment getFileBrowser() {
        return (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /**
     * A tapped file is loaded alone; null (the load button) loads the checked files.
     */
    @Override
    public void onFileSelected(AwesomeFile myFile) {
        if (myFile != null) {
            app.selectedFiles.clear();
            app.selectedFiles.put(myFile.getPath(), myFile);
        }
        if (app.selectedFiles.isEmpty()) {
            Toast.makeText(this, R.string.file_browser_none_selected, Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Folders are never chosen (a context menu also checks the folder row it opens on).
     */
    @Override
    public void onFileCheckedStateChanged(AwesomeFile mFile, boolean isChecked) {
        if (mFile.isFolder()) {
            return;
        }
        if (isChecked) {
            app.selectedFiles.put(mFile.getPath(), mFile);
        } else {
            app.selectedFiles.remove(mFile.getPath());
        }
        updateFragmentMultiSelected(app.selectedFiles.size());
    }

    @Override
    public void onFileCheckedStateChanged(ArrayList<AwesomeFile> mFiles, boolean isChecked) {
        for (AwesomeFile f : mFiles) {
            onFileCheckedStateChanged(f, isChecked);
        }
    }

    @Override
    public boolean isMultiSelectionMode() {
        return isMultiSelectionMode;
    }

    @Override
    public void setMultiSelectionMode(boolean isMultiSelectionMode) {
        this.isMultiSelectionMode = isMultiSelectionMode;
        FileBrowserFragment fragment = getFileBrowser();
        if (fragment != null) {
            if (isMultiSelectionMode) {
                fragment.enableMultiSelection();
            } else {
                fragment.disableMultiSelection();
            }
        }
    }

    @Override
    public boolean hasSelectedPath(String mPath) {
        return app.selectedFiles.containsKey(mPath);
    }

    /**
     * The number of checked files shows under the title.
     */
    @Override
    public void updateFragmentMultiSelected(int selectedCount) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(selectedCount > 0 ? getString(R.string.files_selected, selectedCount) : null);
        }
    }

    @Override
    public void onSaveFile(AwesomeFile mFile) {
        Toast.makeText(this, getString(R.string.file_saved, mFile.getName()), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean isLoadFileMode() {
        return isLoadFileMode;
    }

    @Override
    public void onReloadDataStarted() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.loading_files);
        }
    }

    @Override
    public void onReloadDataFinished() {
        updateFragmentMultiSelected(app.selectedFiles.size());
    }
}
