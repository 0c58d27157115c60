/*
 * Lists a folder on a background thread through the support-library loader and caches the adapter
 * it builds. onStartLoading either redelivers the cached adapter, or tells the listener a reload
 * started and forces a load. deliverResult stores each result, forwards it only while the loader
 * is started, and tells the listener the reload finished. onReset cancels any load in flight and
 * drops the cache, so the next start lists the folder again.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.fragments.FileBrowserFragment;
import com.privotec.measuremap.listeners.ActivityFileBrowserListener;
import com.privotec.measuremap.utils.AwesomeFileFilter;
import com.privotec.measuremap.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists one folder of local storage (type 0) in the background and hands the file browser an
 * adapter over it: the parent folder first (outside the root), then folders, then loadable files,
 * each group by name.
 */
public class FileBrowserAdapterLoader extends AsyncTaskLoader<FileBrowserFragment.FileBrowserAdapter> {

    private final Context mContext;
    private final MultiSelector mMultiSelector;
    private final ActivityFileBrowserListener mListener;
    private final String mPath;
    private final int mType;
    private final boolean mIsLoadMode;
    /**
     * Last adapter built; kept across stop and start so a restart does not list the folder again.
     */
    private FileBrowserFragment.FileBrowserAdapter mResult;

    public FileBrowserAdapterLoader(Context context, MultiSelector multiSelector, ActivityFileBrowserListener listener,
                                    String path, int type, boolean isLoadMode) {
        super(context);
        mContext = context;
        mMultiSelector = multiSelector;
        mListener = listener;
        mPath = path;
        mType = type;
        mIsLoadMode = isLoadMode;
    }

    @Override
    public FileBrowserFragment.FileBrowserAdapter loadInBackground() {
        ArrayList<AwesomeFile> files = new ArrayList<>();
        File dir = new File(mPath);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Non-local types always count as root. A local folder is root at the external storage
        // directory or at the top of the file system, where it has no parent, so a folder one
        // level below external storage gets a parent entry.
        boolean isRoot = mType != Constants.FileBrowserType.TYPE_LOCAL || dir.getAbsolutePath().equals(root) || dir.getParentFile() == null;

        if (mType == Constants.FileBrowserType.TYPE_LOCAL) {
            if (!isRoot) {
                // Added before the sorted listing, so the parent entry always stays first.
                files.add(new AwesomeLocalFile(dir.getParentFile()));
            }
            // listFiles gives null when the path is not a readable directory; then only the parent
            // entry, if any, is shown.
            File[] list = dir.listFiles(new AwesomeFileFilter(false));
            if (list != null) {
                Arrays.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Folders come before files, and names compare ignoring case, so "b.txt"
                        // follows "A.txt".
                        if (f1.isDirectory() != f2.isDirectory()) {
                            return f1.isDirectory() ? -1 : 1;
                        }
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                });
                for (File f : list) {
                    files.add(new AwesomeLocalFile(f));
                }
            }
        }

        return new FileBrowserFragment.FileBrowserAdapter(mContext, files, mMultiSelector, mListener, isRoot, mIsLoadMode);
    }

    @Override
    public void deliverResult(FileBrowserFragment.FileBrowserAdapter data) {
        mResult = data;
        // A result that arrives while the loader is stopped is kept but not delivered; the next
        // start delivers it from mResult.
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Fires for every delivery, including cached redeliveries that had no matching started
        // callback.
        if (mListener != null) {
            mListener.onReloadDataFinished();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            if (mListener != null) {
                mListener.onReloadDataStarted();
            }
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load and forgets the cached adapter, so a later start lists the
        // folder afresh.
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
