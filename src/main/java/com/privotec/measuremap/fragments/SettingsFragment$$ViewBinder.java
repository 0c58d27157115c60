/*
 * Connects every view field of a SettingsFragment to the view with the matching id inside a given
 * source, and disconnects them again. bind looks up each id in the source and casts the view to
 * its field's type before storing it, in one fixed sequence of lookup and cast pairs. unbind
 * clears the same fields in the same order. Between the two calls the fragment's fields point at
 * the views of one inflated layout. The only state involved is those fields on the target.
 */
package com.privotec.measuremap.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.privotec.measuremap.R;

/**
 * T is bounded to SettingsFragment, so the binder works for that class and its subclasses. It
 * writes the fragment's package-private fields directly, so it has to live in the same package,
 * and each field name written here must match a field declared on the fragment.
 */
public class SettingsFragment$$ViewBinder<T extends com.privotec.measuremap.fragments.SettingsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is whatever root the caller passes, and finder resolves ids within it. SettingsFragment
   * passes its freshly inflated settings scroll view. If a lookup fails, the method stops there,
   * and the fields assigned before that point stay set.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // A scratch reference reused for every lookup; only the cast result is kept, in the target's
    // field.
    View view;
    // findRequiredView fails when the id is absent from source. The quoted text names the field in
    // the failure message, so renaming a field means updating this text as well.
    view = finder.findRequiredView(source, R.id.setting_rg_kind_map, "field 'rgMapType'");
    // castView converts the view to the declared type of the field it is assigned to. If the
    // layout holds a different widget class at this id, the failure happens here at bind time
    // rather than at first use.
    target.rgMapType = finder.castView(view, R.id.setting_rg_kind_map, "field 'rgMapType'");
    view = finder.findRequiredView(source, R.id.setting_rg_coordinate_unit, "field 'rgCoordinateType'");
    target.rgCoordinateType = finder.castView(view, R.id.setting_rg_coordinate_unit, "field 'rgCoordinateType'");
    view = finder.findRequiredView(source, R.id.setting_rg_measure_unit, "field 'rgMeasureUnit'");
    target.rgMeasureUnit = finder.castView(view, R.id.setting_rg_measure_unit, "field 'rgMeasureUnit'");
    view = finder.findRequiredView(source, R.id.setting_iv_area_color_trans, "field 'ivAreaSetting'");
    target.ivAreaSetting = finder.castView(view, R.id.setting_iv_area_color_trans, "field 'ivAreaSetting'");
    view = finder.findRequiredView(source, R.id.setting_iv_desc_size, "field 'ivDescSize'");
    target.ivDescSize = finder.castView(view, R.id.setting_iv_desc_size, "field 'ivDescSize'");
    view = finder.findRequiredView(source, R.id.setting_iv_dist_size, "field 'ivDistSize'");
    target.ivDistSize = finder.castView(view, R.id.setting_iv_dist_size, "field 'ivDistSize'");
    view = finder.findRequiredView(source, R.id.setting_iv_line_color_width, "field 'ivLineSetting'");
    target.ivLineSetting = finder.castView(view, R.id.setting_iv_line_color_width, "field 'ivLineSetting'");
    view = finder.findRequiredView(source, R.id.setting_rl_reset_crosshair, "field 'rlResetCrosshair'");
    target.rlResetCrosshair = finder.castView(view, R.id.setting_rl_reset_crosshair, "field 'rlResetCrosshair'");
    view = finder.findRequiredView(source, R.id.setting_sb_area_color, "field 'sbAreaColor'");
    target.sbAreaColor = finder.castView(view, R.id.setting_sb_area_color, "field 'sbAreaColor'");
    view = finder.findRequiredView(source, R.id.setting_sb_area_trans, "field 'sbAreaTrans'");
    target.sbAreaTrans = finder.castView(view, R.id.setting_sb_area_trans, "field 'sbAreaTrans'");
    view = finder.findRequiredView(source, R.id.setting_sb_line_color, "field 'sbLineColor'");
    target.sbLineColor = finder.castView(view, R.id.setting_sb_line_color, "field 'sbLineColor'");
    view = finder.findRequiredView(source, R.id.setting_sb_line_width, "field 'sbLineWidth'");
    target.sbLineWidth = finder.castView(view, R.id.setting_sb_line_width, "field 'sbLineWidth'");
    view = finder.findRequiredView(source, R.id.setting_sb_desc_size, "field 'sbDescSize'");
    target.sbDescSize = finder.castView(view, R.id.setting_sb_desc_size, "field 'sbDescSize'");
    view = finder.findRequiredView(source, R.id.setting_sb_dist_size, "field 'sbDistSize'");
    target.sbDistSize = finder.castView(view, R.id.setting_sb_dist_size, "field 'sbDistSize'");
    view = finder.findRequiredView(source, R.id.setting_sb_desc_alpha, "field 'sbDescAlpha'");
    target.sbDescAlpha = finder.castView(view, R.id.setting_sb_desc_alpha, "field 'sbDescAlpha'");
    view = finder.findRequiredView(source, R.id.setting_sb_dist_alpha, "field 'sbDistAlpha'");
    target.sbDistAlpha = finder.castView(view, R.id.setting_sb_dist_alpha, "field 'sbDistAlpha'");
    // The three spinners and, further down, the switches are the com.rey.material widget types
    // declared on the fragment. The layout must therefore use those classes at these ids, or the
    // cast fails.
    view = finder.findRequiredView(source, R.id.setting_spinner_length, "field 'spLength'");
    target.spLength = finder.castView(view, R.id.setting_spinner_length, "field 'spLength'");
    view = finder.findRequiredView(source, R.id.setting_spinner_surface, "field 'spSurface'");
    target.spSurface = finder.castView(view, R.id.setting_spinner_surface, "field 'spSurface'");
    view = finder.findRequiredView(source, R.id.setting_spinner_utm_datum, "field 'spUtmDatum'");
    target.spUtmDatum = finder.castView(view, R.id.setting_spinner_utm_datum, "field 'spUtmDatum'");
    view = finder.findRequiredView(source, R.id.setting_switch_crosshair_tap, "field 'swCrosshairTap'");
    target.swCrosshairTap = finder.castView(view, R.id.setting_switch_crosshair_tap, "field 'swCrosshairTap'");
    view = finder.findRequiredView(source, R.id.setting_switch_intermediate_distances, "field 'swInterDist'");
    target.swInterDist = finder.castView(view, R.id.setting_switch_intermediate_distances, "field 'swInterDist'");
    view = finder.findRequiredView(source, R.id.setting_switch_pin_sound, "field 'swPinSound'");
    target.swPinSound = finder.castView(view, R.id.setting_switch_pin_sound, "field 'swPinSound'");
    view = finder.findRequiredView(source, R.id.setting_switch_sleep_mode, "field 'swSleepMode'");
    target.swSleepMode = finder.castView(view, R.id.setting_switch_sleep_mode, "field 'swSleepMode'");
    view = finder.findRequiredView(source, R.id.setting_switch_trans_toolbar, "field 'swToolbarTrans'");
    target.swToolbarTrans = finder.castView(view, R.id.setting_switch_trans_toolbar, "field 'swToolbarTrans'");
    view = finder.findRequiredView(source, R.id.setting_switch_use_short_length, "field 'swUseShortLength'");
    target.swUseShortLength = finder.castView(view, R.id.setting_switch_use_short_length, "field 'swUseShortLength'");
    view = finder.findRequiredView(source, R.id.setting_switch_use_short_surface, "field 'swUseShortSurface'");
    target.swUseShortSurface = finder.castView(view, R.id.setting_switch_use_short_surface, "field 'swUseShortSurface'");
    view = finder.findRequiredView(source, R.id.setting_switch_user_location, "field 'swUserLocation'");
    target.swUserLocation = finder.castView(view, R.id.setting_switch_user_location, "field 'swUserLocation'");
    view = finder.findRequiredView(source, R.id.setting_switch_geodesic, "field 'swGeodesic'");
    target.swGeodesic = finder.castView(view, R.id.setting_switch_geodesic, "field 'swGeodesic'");
    view = finder.findRequiredView(source, R.id.setting_switch_show_scalebar, "field 'swShowScalebar'");
    target.swShowScalebar = finder.castView(view, R.id.setting_switch_show_scalebar, "field 'swShowScalebar'");
    view = finder.findRequiredView(source, R.id.setting_switch_show_compass_pictures, "field 'swShowCompass'");
    target.swShowCompass = finder.castView(view, R.id.setting_switch_show_compass_pictures, "field 'swShowCompass'");
    view = finder.findRequiredView(source, R.id.setting_switch_preview_crosshair_op, "field 'swPreviewCrosshairOp'");
    target.swPreviewCrosshairOp = finder.castView(view, R.id.setting_switch_preview_crosshair_op, "field 'swPreviewCrosshairOp'");
    view = finder.findRequiredView(source, R.id.setting_switch_buildings, "field 'swShowBuildings'");
    target.swShowBuildings = finder.castView(view, R.id.setting_switch_buildings, "field 'swShowBuildings'");
    view = finder.findRequiredView(source, R.id.setting_switch_wifi_only, "field 'swWifiOnly'");
    target.swWifiOnly = finder.castView(view, R.id.setting_switch_wifi_only, "field 'swWifiOnly'");
    view = finder.findRequiredView(source, R.id.setting_switch_offline_maps, "field 'swOfflineMaps'");
    target.swOfflineMaps = finder.castView(view, R.id.setting_switch_offline_maps, "field 'swOfflineMaps'");
    view = finder.findRequiredView(source, R.id.setting_switch_hd_tiles, "field 'swHDTiles'");
    target.swHDTiles = finder.castView(view, R.id.setting_switch_hd_tiles, "field 'swHDTiles'");
    view = finder.findRequiredView(source, R.id.setting_switch_help_box, "field 'swHelpBox'");
    target.swHelpBox = finder.castView(view, R.id.setting_switch_help_box, "field 'swHelpBox'");
    // The clear-cache button and the cache-size text are bound like the rest. The map-offliner
    // button has no field here; the fragment looks it up itself with findViewById.
    view = finder.findRequiredView(source, R.id.setting_btn_clear_cache, "field 'btnClearCache'");
    target.btnClearCache = finder.castView(view, R.id.setting_btn_clear_cache, "field 'btnClearCache'");
    view = finder.findRequiredView(source, R.id.setting_tv_cache_size, "field 'tvCacheSize'");
    target.tvCacheSize = finder.castView(view, R.id.setting_tv_cache_size, "field 'tvCacheSize'");
  }

  /**
   * Sets to null exactly the thirty-eight fields that bind assigns, in the same order, so the
   * target stops referring to the views once it is unbound. Adding a field to bind needs a
   * matching line here.
   */
  @Override public void unbind(T target) {
    target.rgMapType = null;
    target.rgCoordinateType = null;
    target.rgMeasureUnit = null;
    target.ivAreaSetting = null;
    target.ivDescSize = null;
    target.ivDistSize = null;
    target.ivLineSetting = null;
    target.rlResetCrosshair = null;
    target.sbAreaColor = null;
    target.sbAreaTrans = null;
    target.sbLineColor = null;
    target.sbLineWidth = null;
    target.sbDescSize = null;
    target.sbDistSize = null;
    target.sbDescAlpha = null;
    target.sbDistAlpha = null;
    target.spLength = null;
    target.spSurface = null;
    target.spUtmDatum = null;
    target.swCrosshairTap = null;
    target.swInterDist = null;
    target.swPinSound = null;
    target.swSleepMode = null;
    target.swToolbarTrans = null;
    target.swUseShortLength = null;
    target.swUseShortSurface = null;
    target.swUserLocation = null;
    target.swGeodesic = null;
    target.swShowScalebar = null;
    target.swShowCompass = null;
    target.swPreviewCrosshairOp = null;
    target.swShowBuildings = null;
    target.swWifiOnly = null;
    target.swOfflineMaps = null;
    target.swHDTiles = null;
    target.swHelpBox = null;
    target.btnClearCache = null;
    target.tvCacheSize = null;
  }
}
