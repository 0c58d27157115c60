/*
 * Wires one file-browser row's title, subtitle, thumbnail and checkbox into the row holder's
 * fields, and unbind clears them. Each view is looked up by id as required and then cast to the
 * field's type, so a row layout that lacks an id or holds a view of another type fails in bind.
 * The holder's constructor calls ButterKnife.bind with its item view, which runs this once for
 * each inflated row.
 */
package com.privotec.measuremap.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.rey.material.widget.CheckBox;

public class FileBrowserFragment$FileBrowserAdapter$AwesomeViewHolder$$ViewBinder<T extends FileBrowserFragment.FileBrowserAdapter.AwesomeViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.file_browser_title, "field 'title'");
    target.title = finder.castView(view, R.id.file_browser_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.file_browser_subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.file_browser_subtitle, "field 'subtitle'");
    view = finder.findRequiredView(source, R.id.file_browser_thumb, "field 'thumb_image'");
    target.thumb_image = finder.castView(view, R.id.file_browser_thumb, "field 'thumb_image'");
    view = finder.findRequiredView(source, R.id.file_checkbox, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.file_checkbox, "field 'checkBox'");
  }

  /**
   * After this the holder's view fields are null, so binding a row through this holder would fail
   * until bind runs again.
   */
  @Override public void unbind(T target) {
    target.title = null;
    target.subtitle = null;
    target.thumb_image = null;
    target.checkBox = null;
  }
}
