/*
 * Shows a browsable list of local or Dropbox files, either to pick files to load or to choose a
 * folder and name for saving the app's polygons and spots. The fragment keeps the current path and
 * asks a loader for a FileBrowserAdapter for that path. onLoadFinished installs the adapter and
 * routes row clicks back to onFileClick, which either opens a folder by restarting the loader or
 * passes the file on through the activity callback. Saving and Dropbox folder creation run on
 * AsyncTasks that report back on the main thread. The row holders share one MultiSelector with the
 * fragment, so checkbox, tap, long-press and context-menu selection all mark the same positions.
 */
package com.privotec.measuremap.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.StateSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.dropbox.client2.exception.DropboxServerException;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.BaseAdapter;
import com.privotec.measuremap.adapter.FileBrowserAdapterLoader;
import com.privotec.measuremap.custom.AwesomeRecyclerView;
import com.privotec.measuremap.custom.DividerItemDecoration;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.listeners.ActivityFileBrowserListener;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.AwesomeFileFilter;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileBrowserFragment extends Fragment implements LoaderManager.LoaderCallbacks<FileBrowserFragment.FileBrowserAdapter> {

    private static final String TAG = FileBrowserFragment.class.getSimpleName();

    /**
     * Created anew in onCreateView and passed to every loader and adapter, so selection state
     * lives here and not in any single adapter.
     */
    private MultiSelector mMultiSelector;

    @Bind(R.id.recycler_view)               AwesomeRecyclerView mRecyclerView;
    @Bind(R.id.empty_view)                 View emptyView;
    @Bind(R.id.loading_progress)           ProgressView loadingProgress;

    /**
     * Serves as both the storage kind and the loader id: the same int picks the root directory,
     * the branch taken for folders and saves, and the loader that reloadData restarts.
     */
    private int type;
    private App app;
    /**
     * Set only in save mode, by onCreateOptionsMenu; onFileClick writes a tapped file's name into
     * it when not in load mode.
     */
    private EditText etFilename;

    /**
     * Static, so every instance shares it and the most recently created fragment decides its
     * value.
     */
    private static String ROOT;
    private String mCurrentPath;
    private LinearLayoutManager mLayoutManager;
    private FileBrowserAdapter mAdapter;

    private ActivityFileBrowserListener activityCallback;
    /**
     * Always ends in .mmp, compared ignoring case. It starts as the localized no-name string plus
     * .mmp, and the filename watcher adds the extension whenever typed text lacks it.
     */
    private String filenameToSave;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement ActivityFileBrowserListener; the unchecked cast throws
        // ClassCastException for any other context.
        activityCallback = (ActivityFileBrowserListener) context;
    }

    /**
     * Packs the browser type and load flag into the arguments; onCreate reads the type back to
     * pick the root directory and the loader id.
     */
    public static Fragment newInstance(int type, boolean isLoadFile) {
        Bundle args = new Bundle();
        args.putInt("/filebrowsertype", type);
        args.putBoolean("/filebrowserisload", isLoadFile);

        FileBrowserFragment fragment = new FileBrowserFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getInstance();

        type = getArguments().getInt("/filebrowsertype");
        // For example, TYPE_LOCAL starts at the external storage path, while Dropbox and Drive
        // start at "/".
        ROOT = getRootDirectory(type);
        mCurrentPath = ROOT;
        filenameToSave = getString(R.string.no_name) + ".mmp";

        setHasOptionsMenu(true);
    }

    private static String getRootDirectory(int type) {
        String result;

        // Type 0 browses local storage, every other type starts at "/"
        switch (type) {
            case Constants.FileBrowserType.TYPE_LOCAL:
                result = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            case Constants.FileBrowserType.TYPE_DROPBOX:
                result = "/";
                break;
            case Constants.FileBrowserType.TYPE_GDRIVE:
                result = "/";
                break;
            default:
                result = "/";
                break;
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View rootView = inflater.inflate(R.layout.recycler_view, null);
        // Binding has to happen before the recycler setup below, because that setup reads the
        // bound fields.
        ButterKnife.bind(this, rootView);

        // A new selector on each view creation drops any earlier selection; onLoadFinished also
        // clears it for every new listing.
        mMultiSelector = new MultiSelector();

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setEmptyView(emptyView);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps mCurrentPath across configuration changes, and reloadData
        // then restarts the loader so the list matches that path.
        setRetainInstance(true);
        reloadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filebrowser_menu, menu);

        // In load mode the shared action is labelled Load. In save mode it is labelled Save, and
        // the filename field is set up.
        if(activityCallback.isLoadFileMode()) {
            MenuItem item = menu.findItem(R.id.menu_save_load_file);
            item.setTitle(Utils.getColoredString(getString(R.string.menu_load), "#ffffff"));

            // Hide save-only menu items in load mode
            menu.removeItem(R.id.menu_filename);
            menu.removeItem(R.id.menu_add_folder);
        } else {
            MenuItem item = menu.findItem(R.id.menu_save_load_file);
            item.setTitle(Utils.getColoredString(getString(R.string.menu_save), "#ffffff"));

            // Takes the action view of the menu's first item as the filename field; if that item
            // has no EditText action view, this cast fails.
            etFilename = (EditText) MenuItemCompat.getActionView(menu.getItem(0));
            etFilename.setHint(R.string.filename);
            etFilename.setTextColor(Color.WHITE);
            etFilename.setSingleLine(true);
            etFilename.setLines(1);
            etFilename.setMaxLines(1);
            etFilename.setHintTextColor(Color.parseColor("#c0c0c0"));
            etFilename.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // For example, typing "site" gives site.mmp, while "Site.MMP" is kept as typed
                    // because the check ignores case; an empty field gives ".mmp".
                    filenameToSave = charSequence.toString();
                    if(!filenameToSave.toLowerCase().endsWith(".mmp")) {
                        filenameToSave += ".mmp";
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_add_folder) {
            showNewFolderDialog();
        } else if(id == R.id.menu_save_load_file) {
            // The same menu item saves or loads depending on the activity's mode, so this branch
            // matches the title chosen in onCreateOptionsMenu.
            if(activityCallback.isLoadFileMode()) {
                loadFiles();

            } else {
                saveFile();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadFiles() {
        // Passes a null file. This differs from a single-file tap in onFileClick, which hands the
        // tapped file to the activity.
        activityCallback.onFileSelected(null);
    }

    private void showNewFolderDialog() {
        final EditText et = new EditText(getActivity());
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        new MaterialDialog.Builder(getActivity())
                .setCancelOnTouchOutside(true)
                .setCustomView(et)
                .setNegativeButton(R.string.cancel, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int which) {
                        return true;
                    }
                })
                .setPositiveButton(R.string.create, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int which) {
                        // The name is read when Create is pressed; addFolder rejects an empty
                        // name.
                        addFolder(et.getText().toString());
                        return true;
                    }
                })
                .setTitle(getString(R.string.file_browser_create_folder)+mCurrentPath)
                .create().show();
    }

    private void addFolder(String folderName) {
        // A null or empty name only shows a toast, and nothing is created.
        if(folderName != null && !folderName.equals("")) {
            // For example, in /storage/emulated/0 the name maps gives /storage/emulated/0/maps.
            String pathStr = mCurrentPath + "/" + folderName;
            switch (type) {
                case Constants.FileBrowserType.TYPE_LOCAL:
                    File dir = new File(pathStr);
                    // An existing local folder only raises a toast. Otherwise mkdirs also creates
                    // any missing parents, and the list is reloaded to show the new folder.
                    if(dir.exists()) {
                        Toast.makeText(getActivity(), R.string.file_browser_folder_exists, Toast.LENGTH_LONG).show();
                    } else {
                        dir.mkdirs();
                        reloadData();
                    }
                    break;

                // Dropbox creation runs on a worker thread; types other than local and Dropbox
                // match no case and do nothing.
                case Constants.FileBrowserType.TYPE_DROPBOX:
                    (new CreateFolderAsync()).execute(pathStr);
                    break;
            }
        } else {
            Toast.makeText(getActivity(), R.string.file_browser_folder_name_empty, Toast.LENGTH_LONG).show();
        }
    }

    private void saveFile() {

        // Looks for a name clash in the listing shown now, ignoring case. A clash asks before
        // replacing, and a missing listing counts as no clash.
        boolean alreadyExists = false;
        if(mAdapter != null && mAdapter.getData() != null) {
            for(AwesomeFile f: mAdapter.getData()) {
                if(f != null) {
                    String fileName = f.getName();
                    // For example, filenameToSave "Plot.mmp" matches a listed "plot.MMP", so the
                    // replace dialog opens and the loop stops.
                    if (fileName != null && (filenameToSave.toLowerCase().equals(fileName.toLowerCase()))) {
                        alreadyExists = true;
                        showReplaceFileDialog();
                        break;
                    }
                }
            }
        }

        if(!alreadyExists) {
            confirmSave();
        }
    }

    private void showReplaceFileDialog() {
        new MaterialDialog.Builder(getActivity())
                .setTitle(getString(R.string.already_exists))
                .setMessage("'" + filenameToSave + "' " + getString(R.string.already_exists_msg))
                .setCancelOnTouchOutside(true)
                .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        confirmSave();
                        return true;
                    }
                })
                .setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                })
                .create().show();
    }

    private void confirmSave() {
        // Joins the current folder and the name, so /sdcard/maps plus plot.mmp gives
        // /sdcard/maps/plot.mmp; SaveAsync does the actual write off the main thread.
        final String pathString = mCurrentPath + "/" + filenameToSave;
        (new SaveAsync()).execute(pathString);
    }

    @Override
    public Loader<FileBrowserAdapter> onCreateLoader(int type, Bundle args) {
        // The spinner starts here and stops in onLoadFinished. The loader takes the current path,
        // so moving to another folder only needs mCurrentPath changed and the loader restarted.
        showLoading();
        return new FileBrowserAdapterLoader(getActivity(), mMultiSelector, activityCallback, mCurrentPath, type, activityCallback.isLoadFileMode());
    }

    @Override
    public void onLoadFinished(Loader<FileBrowserAdapter> loader, FileBrowserAdapter adapter) {
        hideLoading();

        mAdapter = adapter;
        // Positions from the previous listing mean nothing in the new one, so the selection is
        // cleared.
        mMultiSelector.clearSelections();

        if(adapter != null) {
            // The adapter is built by the loader, so its click handling is wired up here rather
            // than in its constructor.
            adapter.setOnFileClickListener(new FileBrowserAdapter.OnFileClickListener() {
                @Override
                public void onFileClick(AwesomeFile f, int position) {
                    FileBrowserFragment.this.onFileClick(f, position);
                }
            });
        }

        // A null adapter from the loader leaves the recycler with no adapter.
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<FileBrowserAdapter> loader) {
        // Dropping the reference makes saveFile find no listing and so never report a clash; the
        // recycler keeps whatever adapter it has.
        mAdapter = null;
    }

    public void reloadData() {
        // Uses the type as the loader id, so each call builds a fresh loader for the current
        // mCurrentPath in place of the previous one.
        getLoaderManager().restartLoader(type, null, this);
    }

    public void cancelReload() {
        // Destroys the loader under the same id that reloadData uses, so no pending listing is
        // delivered.
        getLoaderManager().destroyLoader(type);
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingProgress.start();

        // The list and the placeholder fade out over 400 ms while loading; hideLoading fades both
        // back in.
        emptyView.animate().alpha(0.0f).setDuration(400);
        mRecyclerView.animate().alpha(0.0f).setDuration(400);
    }

    private void hideLoading() {
        loadingProgress.setVisibility(View.GONE);

        emptyView.animate().alpha(1.0f).setDuration(400);
        mRecyclerView.animate().alpha(1.0f).setDuration(400);
    }

    public void enableMultiSelection() {
        // Only switches the shared selector; rows show the change the next time they are bound.
        mMultiSelector.setSelectable(true);
    }

    public void disableMultiSelection() {
        mMultiSelector.setSelectable(false);
    }

    public void updateMultiSelected() {

    }

    /**
     * In save mode a file tap fills the filename box, and in load mode it goes straight to the
     * activity. A folder tap makes that folder the current path and reloads the list.
     */
    public void onFileClick(AwesomeFile f, int position) {
        if(!f.isFolder()) {
            if(!activityCallback.isLoadFileMode()) {
                String filename = f.getName();
                if(filename != null) {
                    // Setting the text fires the filename watcher, so filenameToSave follows the
                    // tapped name, with .mmp added if it is missing.
                    etFilename.setText(filename);
                }
            } else {
                activityCallback.onFileSelected(f);
            }
        } else {
            mCurrentPath = f.getPath();
            getLoaderManager().restartLoader(type, null, this);
        }
    }

    /**
     * Returns null when the selector gives no position list; otherwise returns a map keyed by
     * path, so rows with the same path count once. Negative positions are skipped.
     */
    public Map<String, AwesomeFile> getSelectedFiles() {
        Map<String, AwesomeFile> map = null;

        List<Integer> selectedPos = mMultiSelector.getSelectedPositions();

        if(selectedPos != null) {
            map = new HashMap<>();
            for(int pos: selectedPos) {
                if(pos >= 0) {
                    AwesomeFile f = mAdapter.getItem(pos);
                    map.put(f.getPath(), f);
                }
            }
        }

        return map;
    }

    /**
     * Compares the extension, ignoring case, with kml, kmz, gpx, mmp and mbtiles; a null file or a
     * name with no extension gives false.
     */
    private static boolean canLoad(AwesomeFile f) {
        boolean result = false;
        if(f != null) {
            String ext = AwesomeFileFilter.getFileExtension(f.getName());
            if (ext != null) {
                ext = ext.toLowerCase(Locale.ROOT);
                if(ext.equals("kml") || ext.equals("kmz") || ext.equals("gpx") || ext.equals("mmp") || ext.equals("mbtiles")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * For example, "route.GPX" gets the gpx icon. pdf and csv have icons even though canLoad
     * rejects them, and mmp, unknown or missing extensions keep the mmp icon.
     */
    private static int getFileDrawableId(String filename) {
        int drawableId = R.drawable.ic_file_mmp_light;

        String ext = AwesomeFileFilter.getFileExtension(filename);
        if(ext != null) {
            ext = ext.toLowerCase(Locale.ROOT);
            if(!ext.equals("mmp")) {
                if(ext.equals("kml")) {
                    drawableId = R.drawable.ic_file_kml_light;
                } else if(ext.equals("kmz")) {
                    drawableId = R.drawable.ic_file_kmz_light;
                } else if(ext.equals("gpx")) {
                    drawableId = R.drawable.ic_file_gpx_light;
                } else if(ext.equals("mbtiles")) {
                    drawableId = R.drawable.ic_file_mbtiles_light;
                } else if(ext.equals("pdf")) {
                    drawableId = R.drawable.ic_file_pdf_light;
                } else if(ext.equals("csv")) {
                    drawableId = R.drawable.ic_file_csv_light;
                }
            }
        }

        return drawableId;
    }

    //////////////////////////////////
    //              CLASSES         //
    //////////////////////////////////

    class CreateFolderAsync extends AsyncTask<String, Void, Boolean> {

        /**
         * Set only on failure: the server's error text for a Dropbox server error, otherwise the
         * generic folder-exists message.
         */
        String errorMessage;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;

            try {
                // Runs on a worker thread with the path built by addFolder; any thrown exception
                // leaves the result false.
                app.getDropboxApi().createFolder(strings[0]);
                result = true;
            } catch (DropboxServerException ex) {
                errorMessage = ex.body.error;
            } catch (Exception e) {
                errorMessage = getString(R.string.file_browser_folder_exists);
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                // onPostExecute runs on the main thread, so reloading the list or showing a toast
                // is allowed here.
                reloadData();
            } else {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the app's polygons and spots as XML to the given path on a worker thread, and reports
     * the saved file to the activity on the main thread.
     */
    class SaveAsync extends AsyncTask<String, Integer, AwesomeFile> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AwesomeFile doInBackground(String... params) {

            AwesomeFile f = null;

            String pathString = params[0];

            // Types other than local and Dropbox leave f null, so the activity hears of no save.
            switch (type) {
                case Constants.FileBrowserType.TYPE_LOCAL:
                    try {
                        f = new AwesomeLocalFile(new File(pathString));
                        // Any existing file is removed first, so the XML is written from scratch
                        // rather than over old content.
                        if (f.exists()) {
                            f.remove();
                        }
                        AwesomeXmlManager.saveXml(new FileOutputStream(new File(pathString)), app.getPolygons(), app.getSpots());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing was saved, so the activity is not told of a save.
                        f = null;
                    }
                    break;

                case Constants.FileBrowserType.TYPE_DROPBOX:
                    // Dropbox saving is handed off; its returned file, which may be null, decides
                    // whether the activity is told of the save.
                    f = AwesomeXmlManager.saveXmlToDropbox(app, pathString, app.getPolygons(), app.getSpots());
                    break;
            }

            return f;
        }

        @Override
        protected void onPostExecute(AwesomeFile file) {
            super.onPostExecute(file);
            // Only a non-null file reaches onSaveFile, so a failed save gives the user no message
            // beyond the printed stack trace.
            if(file != null) {
                activityCallback.onSaveFile(file);
            }
        }
    }

    /**
     * Holds the rows for one directory listing and is built by the loader with the fragment's
     * selector and the mode flags. isRoot decides whether row 0 is drawn as a parent link.
     */
    public static class FileBrowserAdapter extends BaseAdapter<FileBrowserAdapter.AwesomeViewHolder, AwesomeFile> {

        public interface OnFileClickListener {
            void onFileClick(AwesomeFile f, int position);
        }

        private OnFileClickListener onFileClickListener;
        private LayoutInflater inflater = null;
        App app;
        private MultiSelector mMultiSelector;
        private ActivityFileBrowserListener activityCallback;
        private boolean isRoot;
        private boolean isLoadFileMode;

        public FileBrowserAdapter(Context context, ArrayList<AwesomeFile> data, MultiSelector multiSelector, ActivityFileBrowserListener activityCallback, boolean isRoot, boolean isLoadFileMode) {
            super(context, data);
            app = (App) context.getApplicationContext();
            mMultiSelector = multiSelector;
            this.activityCallback = activityCallback;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.isRoot = isRoot;
            this.isLoadFileMode = isLoadFileMode;
        }

        @Override
        public AwesomeViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            // Each row view is inflated without a parent and gets its own holder, which binds its
            // views and click listeners.
            return new AwesomeViewHolder(inflater.inflate(R.layout.file_browser_item, null));
        }

        @Override
        protected void onBindViewHolder(final AwesomeViewHolder holder, final AwesomeFile file, int position) {
            // A row with a null file shows the not-set text on both lines.
            String title = mContext.getString(R.string.not_set);
            String subtitle = mContext.getString(R.string.not_set);

            if (file != null) {
                if (file.isFolder()) {
                    holder.thumb_image.setVisibility(View.VISIBLE);

                    // Below the root, the first folder row is the parent entry: it shows "../"
                    // with its full path as subtitle and a back icon.
                    if (position == 0 && !isRoot) {
                        title = "../";
                        subtitle = file.getPath();
                        holder.thumb_image.setScaleType(ImageView.ScaleType.CENTER);
                        holder.thumb_image.setImageResource(R.drawable.ic_reply_light);
                    } else {
                        title = file.getName();
                        subtitle = file.getParentPath();

                        holder.thumb_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Local folders and folders of type 1 get different folder icons.
                        switch (file.getType()) {
                            case AwesomeFile.TYPE_LOCAL:
                                holder.thumb_image.setImageResource(R.drawable.ic_local_folder_light);
                                break;

                            case 1:
                                holder.thumb_image.setImageResource(R.drawable.ic_dropbox_folder_light);
                                break;
                        }
                    }

                    // Hide checkbox
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    title = file.getName();
                    // File rows use the parent file's path as subtitle, while folder rows use
                    // getParentPath.
                    subtitle = file.getParentFile().getPath();

                    // Set file icon
                    holder.thumb_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.thumb_image.setImageResource(getFileDrawableId(title));

                    // Set checkbox
                    if (mMultiSelector.isSelectable()) {
                        // Checkboxes appear only while the shared selector is in selection mode;
                        // their state comes from the selector for this position with id 0.
                        holder.checkBox.setVisibility(View.VISIBLE);
                        // The listener of the file this recycled row showed before must not hear
                        // the new file's state.
                        holder.checkBox.setOnCheckedChangeListener(null);
                        holder.checkBox.setCheckedImmediately(mMultiSelector.isSelected(position, 0));
                        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                // A user toggle updates the selector for this holder and, if a
                                // callback is set, tells the activity about this file.
                                mMultiSelector.setSelected(holder, checked);
                                if (activityCallback != null) {
                                    activityCallback.onFileCheckedStateChanged(file, checked);
                                }
                            }
                        });
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
            }

            holder.title.setText(title);
            holder.subtitle.setText(subtitle);
            // Runs after the texts are set, so the row's selectable state and any match in
            // app.selectedFiles are applied last.
            holder.setup();
        }

        public ArrayList<AwesomeFile> getSelectedFiles() {
            ArrayList<AwesomeFile> selected = new ArrayList<>();

            for(int pos: mMultiSelector.getSelectedPositions()) {
                // Selected positions index straight into mData, so they must come from the listing
                // shown now.
                selected.add(mData.get(pos));
            }

            return selected;
        }

        public void setOnFileClickListener(OnFileClickListener onFileClickListener) {
            this.onFileClickListener = onFileClickListener;
        }

        private void startMultiSelectionMode() {
            mMultiSelector.setSelectable(true);
            // Rebinds every row so that checkboxes appear on loadable files.
            notifyDataSetChanged();

            Toast.makeText(mContext, R.string.multi_file, Toast.LENGTH_LONG).show();
        }

        ///////////////////////////////////////////////////////
        //              CLASS SWAPPING HOLDER                //
        ///////////////////////////////////////////////////////

        class AwesomeViewHolder extends SwappingHolder
                implements View.OnClickListener, View.OnLongClickListener, View.OnCreateContextMenuListener
        {
            @Bind(R.id.file_browser_title)      TextView title;
            @Bind(R.id.file_browser_subtitle)   TextView subtitle;
            @Bind(R.id.file_browser_thumb)      ImageView thumb_image;
            @Bind(R.id.file_checkbox)           CheckBox checkBox;

            public AwesomeViewHolder(View itemView) {
                super(itemView, mMultiSelector);
                ButterKnife.bind(this, itemView);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                itemView.setOnCreateContextMenuListener(this);

                // While activated in selection mode the row gets a translucent black tint; every
                // other state draws no background.
                final ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#44000000"));
                final StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[] {android.R.attr.state_activated}, colorDrawable);
                stateListDrawable.addState(StateSet.WILD_CARD, null);

                setSelectionModeBackgroundDrawable(stateListDrawable);
            }

            public void setup() {
                // A row is selectable only for a loadable file in load mode, and a path already
                // held in app.selectedFiles is marked selected again.
                setSelectable(canMultiSelect());
                if(app.selectedFiles.containsKey(getPath())) {
                    mMultiSelector.setSelected(this, true);
                }
            }

            public String getPath() {
                AwesomeFile f = getItem(getAdapterPosition());
                return f.getPath();
            }

            private boolean canMultiSelect() {
                if(isLoadFileMode) {
                    AwesomeFile f = getItem(getAdapterPosition());
                    if (canLoad(f)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean isSelectable() {
                // Both the row's own file check and the selector's state must allow selection.
                return canMultiSelect() && super.isSelectable();
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();

                AwesomeFile f = getItem(position);

                // When the selector takes the tap as a selection toggle, the checkbox and activity
                // are updated instead of opening the file. A folder opens even while selecting.
                if(f.isFolder() || !mMultiSelector.tapSelection(this)) {
                    if (onFileClickListener != null) {
                        onFileClickListener.onFileClick(f, position);
                    }
                } else {
                    // Reads back the toggled state so the checkbox and the activity match the
                    // selector.
                    boolean checked = mMultiSelector.isSelected(position, 0);

                    checkBox.setCheckedImmediately(checked);
                    activityCallback.onFileCheckedStateChanged(f, checked);
                }
            }

            @Override
            public boolean onLongClick(View v) {

                // Starts selection only in load mode on a loadable file, selecting that file.
                // Otherwise it returns false, so the view goes on with its normal long-press
                // handling, such as the context menu.
                if(isLoadFileMode) {
                    AwesomeFile f = getItem(getAdapterPosition());
                    if (canLoad(f)) {
                        startMultiSelectionMode();
                        mMultiSelector.setSelected(this, true);
                        checkBox.setCheckedImmediately(true);
                        activityCallback.onFileCheckedStateChanged(f, true);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Opening the context menu also checks this row, turns on selection for the whole
                // list and tells the activity the file is checked.
                AwesomeFile f = getItem(getAdapterPosition());
                if(f != null) {

                    contextMenu.setHeaderTitle(f.getName());
                    ((Activity)mContext).getMenuInflater().inflate(R.menu.file_browser_context_menu, contextMenu);

                    checkBox.setCheckedImmediately(true);
                    mMultiSelector.setSelectable(true);
                    mMultiSelector.setSelected(this, true);
                    notifyDataSetChanged();
                    activityCallback.onFileCheckedStateChanged(f, true);
                }
            }
        }
    }
}
