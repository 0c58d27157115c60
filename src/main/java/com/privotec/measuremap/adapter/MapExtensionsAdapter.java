/*
 * Adapts the picker's items to two row kinds chosen by item id, each inflating its own layout.
 * Provider rows compare their id with the app's current tile provider to colour the selected one,
 * and load a preview through Glide from a URL built by Utils. The purchase row only sends its
 * button's clicks to the picker, which is the click listener.
 */
package com.privotec.measuremap.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privotec.measuremap.R;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Utils;

import java.util.ArrayList;

/**
 * Rows of the map-provider picker: a tile preview and the name for each provider, the current one
 * highlighted, and the purchase row (id -2) whose button goes to the picker.
 */
public class MapExtensionsAdapter extends BaseAdapter<MapExtensionsAdapter.ViewHolder, MapExtensionsPicker.Item> {

    private static final int TYPE_PROVIDER = 0;
    private static final int TYPE_PURCHASE = 1;

    /**
     * Receives the purchase button's clicks; its activity also supplies the context and the
     * application.
     */
    private final MapExtensionsPicker mPicker;
    private final App app;

    public MapExtensionsAdapter(MapExtensionsPicker picker, ArrayList<MapExtensionsPicker.Item> items) {
        super(picker.mActivity, items);
        mPicker = picker;
        app = (App) picker.mActivity.getApplication();
    }

    @Override
    public int getItemViewType(int position) {
        // An id of -2 marks the purchase row; every other id is treated as a provider.
        return getItem(position).getId() == -2 ? TYPE_PURCHASE : TYPE_PROVIDER;
    }

    @Override
    public ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_PURCHASE ? R.layout.map_extensions_purchase_item : R.layout.map_extensions_item;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, MapExtensionsPicker.Item item, int position) {
        holder.title.setText(item.getTitle());
        // Only the purchase layout has this button, so a non-null button means the holder belongs
        // to a purchase row.
        if (holder.purchaseButton != null) {
            holder.purchaseButton.setOnClickListener(mPicker);
        } else {
            // With no tile provider set, the item with id 0 counts as current.
            int current = app.mTileProvider != null ? app.mTileProvider.getMapProvider() : 0;
            // Rows are recycled, so the colour is set both ways: a row that was highlighted gets
            // its layout's default colour back.
            holder.title.setTextColor(item.getId() == current
                    ? ContextCompat.getColor(mContext, R.color.colorPrimary) : holder.defaultTextColor);
            if (item.getUrl() != null) {
                Glide.with(mContext).load(Utils.serverUrl(item.getUrl())).into(holder.preview);
            } else {
                // Clearing the image keeps a recycled row from showing another provider's preview.
                holder.preview.setImageDrawable(null);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView preview;
        View purchaseButton;
        /**
         * The title colour from the layout, read at creation before any highlight changes it.
         */
        int defaultTextColor;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.map_extension_title_tv);
            preview = (ImageView) itemView.findViewById(R.id.map_extension_preview_iv);
            // Null in the provider layout.
            purchaseButton = itemView.findViewById(R.id.map_extension_purchase_btn);
            defaultTextColor = title.getCurrentTextColor();
        }
    }
}
