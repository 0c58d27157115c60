package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * RecyclerView adapter over a list of items: subclasses create holders and bind one item at a
 * time.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected ArrayList<T> mData;

    public BaseAdapter(Context context, ArrayList<T> data) {
        mContext = context;
        mData = data;
    }

    public abstract VH onCreateHolder(ViewGroup parent, int viewType);

    protected abstract void onBindViewHolder(VH holder, T item, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    /**
     * Null for a position outside the data, e.g. RecyclerView.NO_POSITION.
     */
    public T getItem(int position) {
        return (position >= 0 && position < getItemCount()) ? mData.get(position) : null;
    }

    public ArrayList<T> getData() {
        return mData;
    }
}
