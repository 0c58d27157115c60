/*
 * A confirmation dialog whose only input is the index stored in its arguments by newInstance.
 * onCreateDialog reads that index back and the Yes handler uses it at click time against the
 * application's shared provider list, so the dialog holds no copy of the provider itself. The No
 * button and a touch outside do nothing.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.tiles.MBTilesOfflineProvider;

import java.io.File;

/**
 * Asks whether to delete the offline (MBTiles) map layer at an index of app.mbTilesProviders. Yes
 * takes the layer off the map and deletes its file, so it is not loaded again.
 */
public class DeleteMBTilesDialogFragment extends DialogFragment {

    /**
     * Storing the index in the arguments rather than in a field keeps it when the framework
     * recreates the fragment, since arguments are restored with it.
     */
    public static DeleteMBTilesDialogFragment newInstance(int providerIndex) {
        Bundle args = new Bundle();
        args.putInt("provider-index", providerIndex);
        DeleteMBTilesDialogFragment fragment = new DeleteMBTilesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final App app = (App) getActivity().getApplication();
        final int index = getArguments().getInt("provider-index");
        return new MaterialDialog.Builder(getActivity())
                .setTitle(R.string.delete_mbtiles)
                .setMessage(R.string.delete_mbtiles_msg)
                .setCancelOnTouchOutside(true)
                .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        // The list may have changed since the tap, e.g. after a clear.
                        if (index >= 0 && index < app.mbTilesProviders.size()) {
                            // The entry leaves the list first, then its map overlay, then its
                            // file. The File.delete result is ignored, so a file that cannot be
                            // deleted stays on disk while the layer is already gone from the list.
                            MBTilesOfflineProvider provider = app.mbTilesProviders.remove(index);
                            provider.removeUi();
                            new File(provider.getPath()).delete();
                        }
                        // True is returned even when the index was out of range, the same as the
                        // No button returns.
                        return true;
                    }
                })
                .setNegativeButton(R.string.no, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int which) {
                        return true;
                    }
                })
                .create();
    }
}
