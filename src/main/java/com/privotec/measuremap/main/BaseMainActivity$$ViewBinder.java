/*
 * Wires the views of the main screen's layout to fields of a BaseMainActivity, or of any subclass,
 * through Butter Knife. bind looks up each view by its resource id in the given source through the
 * Finder, casts it to the field's type and stores it straight into the target's field. unbind sets
 * those same fields back to null. bind must run after the layout is in place, and unbind once the
 * views are no longer needed, so the activity stops holding them. The target fields are read and
 * written directly, so they cannot be private.
 */
package com.privotec.measuremap.main;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.AwesomeTrackBtn;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.shaji.android.custom.AwesomeCardView;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;

// Generated code from Butter Knife. Do not modify!
public class BaseMainActivity$$ViewBinder<T extends BaseMainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The Finder decides how a view is found in source; for an activity, source is the activity
   * itself and lookup goes through its view hierarchy. Lookups run one after another, so if one
   * fails with an exception, fields assigned above it stay set and the rest keep their old values.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; it only carries a view from findRequiredView to
    // castView and is never kept.
    View view;
    // findRequiredView throws instead of returning null when the id is missing from the hierarchy,
    // and the quoted text is used only in that error. For example, a layout without R.id.nav_view
    // fails here with a message naming field 'mNavigationView', and no field in this method is
    // set.
    view = finder.findRequiredView(source, R.id.nav_view, "field 'mNavigationView'");
    // castView casts to the field's declared type, inferred from the assignment. A view with id
    // nav_view that is not of that type fails with the same field name in the message, wrapped as
    // an IllegalStateException rather than a bare ClassCastException.
    target.mNavigationView = finder.castView(view, R.id.nav_view, "field 'mNavigationView'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findRequiredView(source, R.id.main_above_rl, "field 'rlMainAbove'");
    target.rlMainAbove = finder.castView(view, R.id.main_above_rl, "field 'rlMainAbove'");
    // The id and the field name need not match: here map_relative_layout lands in
    // mapWrapperLayout. Renaming an id in the layout means changing both the findRequiredView and
    // the castView call of that pair.
    view = finder.findRequiredView(source, R.id.map_relative_layout, "field 'mapWrapperLayout'");
    target.mapWrapperLayout = finder.castView(view, R.id.map_relative_layout, "field 'mapWrapperLayout'");
    view = finder.findRequiredView(source, R.id.slideme_rl, "field 'mSlideMeBtn'");
    target.mSlideMeBtn = finder.castView(view, R.id.slideme_rl, "field 'mSlideMeBtn'");
    view = finder.findRequiredView(source, R.id.toolbar_showhide_sv, "field 'svToolbarShowHide'");
    target.svToolbarShowHide = finder.castView(view, R.id.toolbar_showhide_sv, "field 'svToolbarShowHide'");
    view = finder.findRequiredView(source, R.id.info_top_rl, "field 'cvInfoTop'");
    target.cvInfoTop = finder.castView(view, R.id.info_top_rl, "field 'cvInfoTop'");
    // Each id is passed twice, once to find and once to cast, and the two must stay equal.
    // castView uses the id only to build its error message.
    view = finder.findRequiredView(source, R.id.crosshair_distance, "field 'crosshairTitle'");
    target.crosshairTitle = finder.castView(view, R.id.crosshair_distance, "field 'crosshairTitle'");
    view = finder.findRequiredView(source, R.id.crosshair_angle, "field 'crosshairSubtitle'");
    target.crosshairSubtitle = finder.castView(view, R.id.crosshair_angle, "field 'crosshairSubtitle'");
    view = finder.findRequiredView(source, R.id.info_top_perimeter_tv, "field 'infoTopPerimeter'");
    target.infoTopPerimeter = finder.castView(view, R.id.info_top_perimeter_tv, "field 'infoTopPerimeter'");
    view = finder.findRequiredView(source, R.id.info_top_area_tv, "field 'infoTopArea'");
    target.infoTopArea = finder.castView(view, R.id.info_top_area_tv, "field 'infoTopArea'");
    view = finder.findRequiredView(source, R.id.map_provider_iv, "field 'ivMapProvider'");
    target.ivMapProvider = finder.castView(view, R.id.map_provider_iv, "field 'ivMapProvider'");
    view = finder.findRequiredView(source, R.id.crosshair_rl, "field 'rlCrosshair'");
    target.rlCrosshair = finder.castView(view, R.id.crosshair_rl, "field 'rlCrosshair'");
    view = finder.findRequiredView(source, R.id.toolbar_et_search, "field 'etSearch'");
    target.etSearch = finder.castView(view, R.id.toolbar_et_search, "field 'etSearch'");
    view = finder.findRequiredView(source, R.id.toolbar_top_rl, "field 'cvToolbarTop'");
    target.cvToolbarTop = finder.castView(view, R.id.toolbar_top_rl, "field 'cvToolbarTop'");
    view = finder.findRequiredView(source, R.id.toolbar_bottom, "field 'mToolbarBottom'");
    target.mToolbarBottom = finder.castView(view, R.id.toolbar_bottom, "field 'mToolbarBottom'");
    view = finder.findRequiredView(source, R.id.compass_iv, "field 'ivCompass'");
    target.ivCompass = finder.castView(view, R.id.compass_iv, "field 'ivCompass'");
    view = finder.findRequiredView(source, R.id.autosave_tv, "field 'tvAutosave'");
    target.tvAutosave = finder.castView(view, R.id.autosave_tv, "field 'tvAutosave'");
    view = finder.findRequiredView(source, R.id.toolbar_top_vs, "field 'vsToolbarControls'");
    target.vsToolbarControls = finder.castView(view, R.id.toolbar_top_vs, "field 'vsToolbarControls'");
    view = finder.findRequiredView(source, R.id.search_clear_ib, "field 'ibClearSearch'");
    target.ibClearSearch = finder.castView(view, R.id.search_clear_ib, "field 'ibClearSearch'");
    view = finder.findRequiredView(source, R.id.main_color_picker, "field 'mColorPicker'");
    target.mColorPicker = finder.castView(view, R.id.main_color_picker, "field 'mColorPicker'");
    view = finder.findRequiredView(source, R.id.main_map_type_srg, "field 'mMapTypeGroup'");
    target.mMapTypeGroup = finder.castView(view, R.id.main_map_type_srg, "field 'mMapTypeGroup'");
    view = finder.findRequiredView(source, R.id.main_help_tv, "field 'tvHelp'");
    target.tvHelp = finder.castView(view, R.id.main_help_tv, "field 'tvHelp'");
    view = finder.findRequiredView(source, R.id.scale_bar, "field 'mScaleBar'");
    target.mScaleBar = finder.castView(view, R.id.scale_bar, "field 'mScaleBar'");
    view = finder.findRequiredView(source, R.id.track_mode_btn, "field 'btnTrackMode'");
    target.btnTrackMode = finder.castView(view, R.id.track_mode_btn, "field 'btnTrackMode'");
    view = finder.findRequiredView(source, R.id.search_voice_btn, "field 'btnVoiceSearch'");
    target.btnVoiceSearch = finder.castView(view, R.id.search_voice_btn, "field 'btnVoiceSearch'");
    view = finder.findRequiredView(source, R.id.menu_ib, "field 'ibMenu'");
    target.ibMenu = finder.castView(view, R.id.menu_ib, "field 'ibMenu'");
    // Every view here is required. A toolbar button left out of a layout variant, such as a
    // landscape or tablet layout, makes bind fail rather than leaving the field null.
    view = finder.findRequiredView(source, R.id.menu_search, "field 'btnSearch'");
    target.btnSearch = finder.castView(view, R.id.menu_search, "field 'btnSearch'");
    view = finder.findRequiredView(source, R.id.menu_my_location, "field 'btnMyLocation'");
    target.btnMyLocation = finder.castView(view, R.id.menu_my_location, "field 'btnMyLocation'");
    // The field name btnGeometries is used exactly as it stands, both in the assignment and in
    // the error text. Renaming the field in BaseMainActivity without regenerating this binder
    // breaks compilation.
    view = finder.findRequiredView(source, R.id.menu_polygons, "field 'btnGeometries'");
    target.btnGeometries = finder.castView(view, R.id.menu_polygons, "field 'btnGeometries'");
    view = finder.findRequiredView(source, R.id.menu_crosshair_mode, "field 'btnCrosshairMode'");
    target.btnCrosshairMode = finder.castView(view, R.id.menu_crosshair_mode, "field 'btnCrosshairMode'");
    view = finder.findRequiredView(source, R.id.menu_snapshot, "field 'btnSnapshot'");
    target.btnSnapshot = finder.castView(view, R.id.menu_snapshot, "field 'btnSnapshot'");
    view = finder.findRequiredView(source, R.id.menu_help, "field 'ibHelp'");
    target.ibHelp = finder.castView(view, R.id.menu_help, "field 'ibHelp'");
    view = finder.findRequiredView(source, R.id.settings_ib, "field 'ibSettings'");
    target.ibSettings = finder.castView(view, R.id.settings_ib, "field 'ibSettings'");
    // The order of these pairs does not change the result, because each lookup depends only on
    // source and its own id, not on fields set before it.
    view = finder.findRequiredView(source, R.id.menu_redo, "field 'btnRedo'");
    target.btnRedo = finder.castView(view, R.id.menu_redo, "field 'btnRedo'");
    view = finder.findRequiredView(source, R.id.menu_undo, "field 'btnUndo'");
    target.btnUndo = finder.castView(view, R.id.menu_undo, "field 'btnUndo'");
    view = finder.findRequiredView(source, R.id.toolbar_bottom_map_extensions, "field 'btnMapExtensions'");
    target.btnMapExtensions = finder.castView(view, R.id.toolbar_bottom_map_extensions, "field 'btnMapExtensions'");
    view = finder.findRequiredView(source, R.id.menu_clear_pins, "field 'btnClearMap'");
    target.btnClearMap = finder.castView(view, R.id.menu_clear_pins, "field 'btnClearMap'");
    view = finder.findRequiredView(source, R.id.menu_lock_polygon, "field 'btnLockPolygon'");
    target.btnLockPolygon = finder.castView(view, R.id.menu_lock_polygon, "field 'btnLockPolygon'");
    view = finder.findRequiredView(source, R.id.toolbar_bottom_showhide_ib, "field 'ibShowHide'");
    target.ibShowHide = finder.castView(view, R.id.toolbar_bottom_showhide_ib, "field 'ibShowHide'");
    view = finder.findRequiredView(source, R.id.toolbar_show_pins_ib, "field 'ibShowPins'");
    target.ibShowPins = finder.castView(view, R.id.toolbar_show_pins_ib, "field 'ibShowPins'");
    view = finder.findRequiredView(source, R.id.toolbar_show_polygons_ib, "field 'ibShowPolygons'");
    target.ibShowPolygons = finder.castView(view, R.id.toolbar_show_polygons_ib, "field 'ibShowPolygons'");
    view = finder.findRequiredView(source, R.id.toolbar_show_holes_ib, "field 'ibShowHoles'");
    target.ibShowHoles = finder.castView(view, R.id.toolbar_show_holes_ib, "field 'ibShowHoles'");
    view = finder.findRequiredView(source, R.id.toolbar_show_labels_ib, "field 'ibShowLabels'");
    target.ibShowLabels = finder.castView(view, R.id.toolbar_show_labels_ib, "field 'ibShowLabels'");
    // Last lookup. Only when it succeeds has every field been set, so code in the activity can
    // count on all of them being non-null only after bind returns.
    view = finder.findRequiredView(source, R.id.toolbar_show_crosshair_ib, "field 'ibShowCrosshair'");
    target.ibShowCrosshair = finder.castView(view, R.id.toolbar_show_crosshair_ib, "field 'ibShowCrosshair'");
  }

  /**
   * Clears each field that bind sets, in the same order, so the activity no longer keeps views of
   * a layout that is being torn down. It does not touch the views themselves. After this call any
   * use of these fields in the target gives null, so it must come after the last code that reads
   * them.
   */
  @Override public void unbind(final T target) {
    // A field added to bind without a matching line here stays referenced after unbind.
    target.mNavigationView = null;
    target.mDrawerLayout = null;
    target.rlMainAbove = null;
    target.mapWrapperLayout = null;
    target.mSlideMeBtn = null;
    target.svToolbarShowHide = null;
    target.cvInfoTop = null;
    target.crosshairTitle = null;
    target.crosshairSubtitle = null;
    target.infoTopPerimeter = null;
    target.infoTopArea = null;
    target.ivMapProvider = null;
    target.rlCrosshair = null;
    target.etSearch = null;
    target.cvToolbarTop = null;
    target.mToolbarBottom = null;
    target.ivCompass = null;
    target.tvAutosave = null;
    target.vsToolbarControls = null;
    target.ibClearSearch = null;
    target.mColorPicker = null;
    target.mMapTypeGroup = null;
    target.tvHelp = null;
    target.mScaleBar = null;
    target.btnTrackMode = null;
    target.btnVoiceSearch = null;
    target.ibMenu = null;
    target.btnSearch = null;
    target.btnMyLocation = null;
    target.btnGeometries = null;
    target.btnCrosshairMode = null;
    target.btnSnapshot = null;
    target.ibHelp = null;
    target.ibSettings = null;
    target.btnRedo = null;
    target.btnUndo = null;
    target.btnMapExtensions = null;
    target.btnClearMap = null;
    target.btnLockPolygon = null;
    target.ibShowHide = null;
    target.ibShowPins = null;
    target.ibShowPolygons = null;
    target.ibShowHoles = null;
    target.ibShowLabels = null;
    // unbind does no lookups and cannot fail on a missing view, so it can run even when bind
    // stopped part way; fields never set are simply set to null again.
    target.ibShowCrosshair = null;
  }
}
