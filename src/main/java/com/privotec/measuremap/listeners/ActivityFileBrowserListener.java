/*
 * Callbacks a file browser uses to report selection, checking and saving of files. They also query
 * multi-selection and load-file mode and signal when a data reload starts and ends.
 */
package com.privotec.measuremap.listeners;

import com.privotec.measuremap.files.AwesomeFile;

import java.util.ArrayList;

public interface ActivityFileBrowserListener {

    void onFileSelected(AwesomeFile myFile);

    void onFileCheckedStateChanged(AwesomeFile mFile, boolean isChecked);

    /**
     * Bulk form of the single-file call, changing the checked state of several files at once.
     */
    void onFileCheckedStateChanged(ArrayList<AwesomeFile> mFiles, boolean isChecked);

    boolean isMultiSelectionMode();

    void setMultiSelectionMode(boolean isMultiSelectionMode);

    boolean hasSelectedPath(String mPath);

    void updateFragmentMultiSelected(int selectedCount);

    void onSaveFile(AwesomeFile mFile);

    boolean isLoadFileMode();

    void onReloadDataStarted();

    void onReloadDataFinished();
}
