/*
 * State the host sets (panel state, shown child, loading flag) lives in plain fields and is copied
 * onto the views whenever they exist, by the setters and once more in onViewCreated, so calls made
 * before the view is created are kept. Each of the three lists is a RecyclerView with a RowAdapter
 * that shows a separate empty view when it gets no rows. Rows are rebuilt on every update and
 * carry their own tap action, which calls back into the host or the App. History comes from a
 * content provider, suggestions from a cursor the host passes in, and geometries from
 * app.mGeometries.
 */
package com.privotec.measuremap.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.BaseAdapter;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.places.AwesomePlacesCursor;
import com.sothree.slidinguppanel.AwesomeSlidingUpPanel;

import java.util.ArrayList;

/**
 * The dropdown under the search box. Child 0 lists the search history, child 1 the place
 * suggestions for the typed text, child 2 the geometries on the map (filtered by the typed text).
 * The host activity opens and closes it and answers the taps.
 */
public class SearchDropdownFragment extends Fragment {

    private App app;
    /**
     * Set in onAttach from the host context; the scroll listener and every row action call it, so
     * they assume the fragment is attached.
     */
    private ActivitySearchDropdownCommunicator activityCallback;

    private View mPanel;
    private ViewFlipper mFlipper;
    private View mLoadingView;
    private RowAdapter mHistoryAdapter, mSuggestionsAdapter, mGeometriesAdapter;

    // Kept outside the views, so the host may ask and set them before the view exists.
    private AwesomeSlidingUpPanel.PanelState mPanelState = AwesomeSlidingUpPanel.PanelState.COLLAPSED;
    private int mDisplayedChild = 0;
    private boolean mLoading;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ActivitySearchDropdownCommunicator.
        activityCallback = (ActivitySearchDropdownCommunicator) context;
        // Taken from the App singleton, unlike the callback, which is cast from the context.
        app = App.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_dropdown, container, false);
        mPanel = root.findViewById(R.id.search_dropdown_card);
        mFlipper = (ViewFlipper) root.findViewById(R.id.search_dropdown_vf);
        mLoadingView = root.findViewById(R.id.search_loading_pb);

        mHistoryAdapter = initList(root, R.id.search_history_rv, R.id.search_history_empty_tv);
        mSuggestionsAdapter = initList(root, R.id.search_suggestions_rv, R.id.search_suggestions_empty_tv);
        mGeometriesAdapter = initList(root, R.id.search_geometries_rv, R.id.search_geometries_empty_tv);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies state the host may have set while there was no view. History is always
        // reloaded, geometries only when that child is showing, and suggestions are not rebuilt
        // because they arrive only through showSuggestions.
        mFlipper.setDisplayedChild(mDisplayedChild);
        mPanel.setVisibility(isPanelShown() ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        updateHistory();
        if (mDisplayedChild == 2) {
            updateGeometries();
        }
    }

    /**
     * All three lists share this setup and differ only in their list and empty-view ids.
     */
    private RowAdapter initList(View root, int listId, int emptyId) {
        RecyclerView rv = (RecyclerView) root.findViewById(listId);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Scrolling a list puts the keyboard away so more rows show.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the start of a user drag hides the keyboard; settling and programmatic
                // scrolls do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    activityCallback.hideSoftKeyboard();
                }
            }
        });
        // The adapter starts with an empty list, but the empty view keeps its layout visibility
        // until the first setRows call.
        RowAdapter adapter = new RowAdapter(getActivity(), root.findViewById(emptyId));
        rv.setAdapter(adapter);
        return adapter;
    }

    public AwesomeSlidingUpPanel.PanelState getPanelState() {
        return mPanelState;
    }

    public boolean isPanelShown() {
        // Only EXPANDED counts as shown; any other panel state is treated as hidden.
        return mPanelState == AwesomeSlidingUpPanel.PanelState.EXPANDED;
    }

    public int getDisplayedChild() {
        return mDisplayedChild;
    }

    public void setDisplayedChild(int child) {
        mDisplayedChild = child;
        if (mFlipper != null) {
            mFlipper.setDisplayedChild(child);
        }
        // Switching to the history child reloads it, so searches saved meanwhile appear; the other
        // children change only through their own update calls.
        if (child == 0) {
            updateHistory();
        }
    }

    /**
     * Opens the dropdown for a search, with the focus in the search box.
     */
    public void showSearch() {
        showDropdown();
        if (activityCallback != null && activityCallback.getSearchEditText() != null) {
            activityCallback.getSearchEditText().requestFocus();
        }
    }

    public void showDropdown() {
        mPanelState = AwesomeSlidingUpPanel.PanelState.EXPANDED;
        // The fade-in runs only when the panel is not already visible, so repeated calls do not
        // restart it from alpha 0. With no view yet, only the state is stored and onViewCreated
        // shows the panel without a fade.
        if (mPanel != null && mPanel.getVisibility() != View.VISIBLE) {
            mPanel.setAlpha(0f);
            mPanel.setVisibility(View.VISIBLE);
            // Clearing the listener stops any listener left on this view's animator from firing
            // when the fade ends.
            mPanel.animate().alpha(1f).setDuration(200).setListener(null);
        }
    }

    public void hideSearch() {
        mPanelState = AwesomeSlidingUpPanel.PanelState.COLLAPSED;
        if (mPanel != null) {
            // Hiding is immediate, with no fade.
            mPanel.setVisibility(View.GONE);
        }
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lists the places of a place-provider cursor. The cursor stays open: its loader owns it.
     */
    public void showSuggestions(Cursor c) {
        ArrayList<Row> rows = new ArrayList<>();
        // A null or empty cursor yields no rows, which shows the suggestions empty view;
        // moveToFirst also rewinds a cursor that was read before.
        if (c != null && c.moveToFirst()) {
            // Column indexes are looked up once, before the loop.
            int iDesc = c.getColumnIndex(AwesomePlacesCursor.KEY_DESCRIPTION);
            int iId = c.getColumnIndex(AwesomePlacesCursor.KEY_PLACE_ID);
            do {
                // Copied into a final local for each row, so each tap queries its own place id
                // after the cursor has moved on.
                final String placeId = c.getString(iId);
                rows.add(new Row(android.R.drawable.ic_menu_search, c.getString(iDesc), null, new Runnable() {
                    @Override
                    public void run() {
                        // The details query ends with the place shown and saved in the history.
                        activityCallback.queryPlaces(placeId, 3);
                    }
                }));
            } while (c.moveToNext());
        }
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.setRows(rows);
        }
    }

    /**
     * Reloads the search history.
     */
    public void updateHistory() {
        // The content resolver comes from the activity, so nothing is done while detached or
        // before the list is inflated.
        if (mHistoryAdapter == null || getActivity() == null) {
            return;
        }
        ArrayList<Row> rows = new ArrayList<>();
        Cursor c = null;
        try {
            // The provider gives the latest 20 searches, newest first.
            c = getActivity().getContentResolver().query(AwesomeTables.SearchHistory.CONTENT_URI, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    final String search = c.getString(c.getColumnIndex(AwesomeTables.SearchHistory.KEY_SEARCH));
                    final LatLng position = new LatLng(c.getDouble(c.getColumnIndex(AwesomeTables.SearchHistory.KEY_LATITUDE)),
                            c.getDouble(c.getColumnIndex(AwesomeTables.SearchHistory.KEY_LONGITUDE)));
                    rows.add(new Row(android.R.drawable.ic_menu_recent_history, search, null, new Runnable() {
                        @Override
                        public void run() {
                            activityCallback.showLocation(position, search);
                        }
                    }));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while querying or reading is printed and swallowed; rows read before it
            // are still shown.
            e.printStackTrace();
        } finally {
            // Closed here because this method owns the cursor it queried, unlike the one given to
            // showSuggestions.
            if (c != null) c.close();
        }
        mHistoryAdapter.setRows(rows);
    }

    public void updateGeometries() {
        searchGeometries(null);
    }

    /**
     * Lists the polygons and spots whose name holds the text, in any case; null lists them all.
     */
    public void searchGeometries(String text) {
        // Nothing is done before the view exists or while the App has no geometries loaded.
        if (mGeometriesAdapter == null || app.mGeometries == null) {
            return;
        }
        // Trimming and lowercasing the pattern here, and lowercasing each name in matches, makes
        // the search case-insensitive: " Field " becomes "field", which matches a polygon titled
        // "Big field 2".
        String pattern = text != null ? text.trim().toLowerCase() : "";
        ArrayList<Row> rows = new ArrayList<>();
        // Polygons come before spots, each in the order the geometry store returns them.
        for (final AwesomePolygon p : app.mGeometries.getPolygons()) {
            if (matches(p.title, pattern)) {
                // The subtitle joins the area and the perimeter as formatted by App; the perimeter
                // is narrowed to float first.
                String measures = app.getAreaString(p.area) + " - " + app.getIntermediateDistanceString((float) p.getPerimeter());
                rows.add(new Row(R.drawable.ic_superf_light, p.title, measures, new Runnable() {
                    @Override
                    public void run() {
                        // The search view is closed before the map moves to the polygon.
                        activityCallback.hideSearchView();
                        app.focusOnPolygon(p);
                    }
                }));
            }
        }
        for (final Spot s : app.mGeometries.getSpots()) {
            if (matches(s.name, pattern)) {
                final LatLng position = new LatLng(s.latitude, s.longitude);
                // The subtitle is the raw latitude and longitude joined by a comma, with no
                // rounding.
                rows.add(new Row(R.drawable.ic_spot_light, s.name, s.latitude + ", " + s.longitude, new Runnable() {
                    @Override
                    public void run() {
                        activityCallback.hideSearchView();
                        app.focusOnPoint(position, true);
                    }
                }));
            }
        }
        mGeometriesAdapter.setRows(rows);
    }

    private static boolean matches(String name, String pattern) {
        // An empty pattern matches everything, geometries with a null name included; otherwise a
        // null name never matches.
        return pattern.isEmpty() || (name != null && name.toLowerCase().contains(pattern));
    }

    /**
     * One line of a list: icon, title, optional subtitle and the action of a tap.
     */
    static class Row {
        final int icon;
        final String title, subtitle;
        final Runnable action;

        Row(int icon, String title, String subtitle, Runnable action) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.action = action;
        }
    }

    static class RowAdapter extends BaseAdapter<RowAdapter.RowHolder, Row> {
        private final View emptyView;

        RowAdapter(Context context, View emptyView) {
            super(context, new ArrayList<Row>());
            this.emptyView = emptyView;
        }

        void setRows(ArrayList<Row> rows) {
            // The list reference is kept rather than copied, so each caller hands over a fresh
            // list; notifyDataSetChanged then redraws every row.
            mData = rows;
            notifyDataSetChanged();
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public RowHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(mContext).inflate(R.layout.search_dropdown_item, parent, false));
        }

        @Override
        protected void onBindViewHolder(RowHolder holder, final Row row, int position) {
            holder.icon.setImageResource(row.icon);
            holder.title.setText(row.title);
            holder.subtitle.setText(row.subtitle);
            // A null subtitle hides the line, as history and suggestion rows have none;
            // setText(null) first clears text left from a recycled row.
            holder.subtitle.setVisibility(row.subtitle != null ? View.VISIBLE : View.GONE);
            // A new listener is set on every bind, so a recycled holder runs the action of the row
            // it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.action.run();
                }
            });
        }

        static class RowHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title, subtitle;

            RowHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.search_item_icon);
                title = (TextView) itemView.findViewById(R.id.search_item_title);
                subtitle = (TextView) itemView.findViewById(R.id.search_item_subtitle);
            }
        }
    }
}
