package com.privotec.measuremap.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.MaterialSlider;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;

public class SettingsFragment$$ViewBinder<T extends com.privotec.measuremap.fragments.SettingsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up in source, which is the inflated settings layout passed to
   * ButterKnife.bind. findRequiredView fails with an exception naming the field if the id is
   * absent. castView fails if the view is not of the field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text is used only in the failure message to name the field.
    view = (View) finder.findRequiredView(source, R.id.setting_rg_kind_map, "field 'rgMapType'");
    target.rgMapType = (AwesomeSegmentedGroup) finder.castView(view, R.id.setting_rg_kind_map, "field 'rgMapType'");
    view = (View) finder.findRequiredView(source, R.id.setting_rg_coordinate_unit, "field 'rgCoordinateType'");
    target.rgCoordinateType = (AwesomeSegmentedGroup) finder.castView(view, R.id.setting_rg_coordinate_unit, "field 'rgCoordinateType'");
    view = (View) finder.findRequiredView(source, R.id.setting_rg_measure_unit, "field 'rgMeasureUnit'");
    target.rgMeasureUnit = (AwesomeSegmentedGroup) finder.castView(view, R.id.setting_rg_measure_unit, "field 'rgMeasureUnit'");
    view = (View) finder.findRequiredView(source, R.id.setting_iv_area_color_trans, "field 'ivAreaSetting'");
    target.ivAreaSetting = (ImageView) finder.castView(view, R.id.setting_iv_area_color_trans, "field 'ivAreaSetting'");
    view = (View) finder.findRequiredView(source, R.id.setting_iv_desc_size, "field 'ivDescSize'");
    target.ivDescSize = (ImageView) finder.castView(view, R.id.setting_iv_desc_size, "field 'ivDescSize'");
    view = (View) finder.findRequiredView(source, R.id.setting_iv_dist_size, "field 'ivDistSize'");
    target.ivDistSize = (ImageView) finder.castView(view, R.id.setting_iv_dist_size, "field 'ivDistSize'");
    view = (View) finder.findRequiredView(source, R.id.setting_iv_line_color_width, "field 'ivLineSetting'");
    target.ivLineSetting = (ImageView) finder.castView(view, R.id.setting_iv_line_color_width, "field 'ivLineSetting'");
    view = (View) finder.findRequiredView(source, R.id.setting_rl_reset_crosshair, "field 'rlResetCrosshair'");
    target.rlResetCrosshair = (Button) finder.castView(view, R.id.setting_rl_reset_crosshair, "field 'rlResetCrosshair'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_area_color, "field 'sbAreaColor'");
    target.sbAreaColor = (MaterialSlider) finder.castView(view, R.id.setting_sb_area_color, "field 'sbAreaColor'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_area_trans, "field 'sbAreaTrans'");
    target.sbAreaTrans = (MaterialSlider) finder.castView(view, R.id.setting_sb_area_trans, "field 'sbAreaTrans'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_line_color, "field 'sbLineColor'");
    target.sbLineColor = (MaterialSlider) finder.castView(view, R.id.setting_sb_line_color, "field 'sbLineColor'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_line_width, "field 'sbLineWidth'");
    target.sbLineWidth = (MaterialSlider) finder.castView(view, R.id.setting_sb_line_width, "field 'sbLineWidth'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_desc_size, "field 'sbDescSize'");
    target.sbDescSize = (MaterialSlider) finder.castView(view, R.id.setting_sb_desc_size, "field 'sbDescSize'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_dist_size, "field 'sbDistSize'");
    target.sbDistSize = (MaterialSlider) finder.castView(view, R.id.setting_sb_dist_size, "field 'sbDistSize'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_desc_alpha, "field 'sbDescAlpha'");
    target.sbDescAlpha = (MaterialSlider) finder.castView(view, R.id.setting_sb_desc_alpha, "field 'sbDescAlpha'");
    view = (View) finder.findRequiredView(source, R.id.setting_sb_dist_alpha, "field 'sbDistAlpha'");
    target.sbDistAlpha = (MaterialSlider) finder.castView(view, R.id.setting_sb_dist_alpha, "field 'sbDistAlpha'");
    view = (View) finder.findRequiredView(source, R.id.setting_spinner_length, "field 'spLength'");
    target.spLength = (Spinner) finder.castView(view, R.id.setting_spinner_length, "field 'spLength'");
    view = (View) finder.findRequiredView(source, R.id.setting_spinner_surface, "field 'spSurface'");
    target.spSurface = (Spinner) finder.castView(view, R.id.setting_spinner_surface, "field 'spSurface'");
    view = (View) finder.findRequiredView(source, R.id.setting_spinner_utm_datum, "field 'spUtmDatum'");
    target.spUtmDatum = (Spinner) finder.castView(view, R.id.setting_spinner_utm_datum, "field 'spUtmDatum'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_crosshair_tap, "field 'swCrosshairTap'");
    target.swCrosshairTap = (Switch) finder.castView(view, R.id.setting_switch_crosshair_tap, "field 'swCrosshairTap'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_intermediate_distances, "field 'swInterDist'");
    target.swInterDist = (Switch) finder.castView(view, R.id.setting_switch_intermediate_distances, "field 'swInterDist'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_pin_sound, "field 'swPinSound'");
    target.swPinSound = (Switch) finder.castView(view, R.id.setting_switch_pin_sound, "field 'swPinSound'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_sleep_mode, "field 'swSleepMode'");
    target.swSleepMode = (Switch) finder.castView(view, R.id.setting_switch_sleep_mode, "field 'swSleepMode'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_trans_toolbar, "field 'swToolbarTrans'");
    target.swToolbarTrans = (Switch) finder.castView(view, R.id.setting_switch_trans_toolbar, "field 'swToolbarTrans'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_use_short_length, "field 'swUseShortLength'");
    target.swUseShortLength = (Switch) finder.castView(view, R.id.setting_switch_use_short_length, "field 'swUseShortLength'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_use_short_surface, "field 'swUseShortSurface'");
    target.swUseShortSurface = (Switch) finder.castView(view, R.id.setting_switch_use_short_surface, "field 'swUseShortSurface'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_user_location, "field 'swUserLocation'");
    target.swUserLocation = (Switch) finder.castView(view, R.id.setting_switch_user_location, "field 'swUserLocation'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_geodesic, "field 'swGeodesic'");
    target.swGeodesic = (Switch) finder.castView(view, R.id.setting_switch_geodesic, "field 'swGeodesic'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_show_scalebar, "field 'swShowScalebar'");
    target.swShowScalebar = (Switch) finder.castView(view, R.id.setting_switch_show_scalebar, "field 'swShowScalebar'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_show_compass_pictures, "field 'swShowCompass'");
    target.swShowCompass = (Switch) finder.castView(view, R.id.setting_switch_show_compass_pictures, "field 'swShowCompass'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_preview_crosshair_op, "field 'swPreviewCrosshairOp'");
    target.swPreviewCrosshairOp = (Switch) finder.castView(view, R.id.setting_switch_preview_crosshair_op, "field 'swPreviewCrosshairOp'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_buildings, "field 'swShowBuildings'");
    target.swShowBuildings = (Switch) finder.castView(view, R.id.setting_switch_buildings, "field 'swShowBuildings'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_wifi_only, "field 'swWifiOnly'");
    target.swWifiOnly = (Switch) finder.castView(view, R.id.setting_switch_wifi_only, "field 'swWifiOnly'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_offline_maps, "field 'swOfflineMaps'");
    target.swOfflineMaps = (Switch) finder.castView(view, R.id.setting_switch_offline_maps, "field 'swOfflineMaps'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_hd_tiles, "field 'swHDTiles'");
    target.swHDTiles = (Switch) finder.castView(view, R.id.setting_switch_hd_tiles, "field 'swHDTiles'");
    view = (View) finder.findRequiredView(source, R.id.setting_switch_help_box, "field 'swHelpBox'");
    target.swHelpBox = (Switch) finder.castView(view, R.id.setting_switch_help_box, "field 'swHelpBox'");
    view = (View) finder.findRequiredView(source, R.id.setting_btn_clear_cache, "field 'btnClearCache'");
    target.btnClearCache = (Button) finder.castView(view, R.id.setting_btn_clear_cache, "field 'btnClearCache'");
    view = (View) finder.findRequiredView(source, R.id.setting_tv_cache_size, "field 'tvCacheSize'");
    target.tvCacheSize = (TextView) finder.castView(view, R.id.setting_tv_cache_size, "field 'tvCacheSize'");
  }

  /**
   * Clears every bound field so the fragment does not hold on to old views. Afterwards, any
   * handler that touches these fields hits a null reference until bind runs again.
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
