/*
 * Binds the fragment's recycler list, empty placeholder and loading spinner from its layout into
 * the target's fields, and unbind clears them. Each lookup is required, so a layout missing any of
 * the three ids fails during bind instead of leaving a null field.
 */
package com.privotec.measuremap.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeRecyclerView;
import com.rey.material.widget.ProgressView;

public class FileBrowserFragment$$ViewBinder<T extends FileBrowserFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = view;
    view = finder.findRequiredView(source, R.id.loading_progress, "field 'loadingProgress'");
    target.loadingProgress = finder.castView(view, R.id.loading_progress, "field 'loadingProgress'");
  }

  /**
   * Nulls every bound field so the target holds no views once they are gone; bind must run again
   * before the fields are used.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.emptyView = null;
    target.loadingProgress = null;
  }
}
