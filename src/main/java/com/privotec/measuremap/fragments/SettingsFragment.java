/*
 * Presents the app's map and measurement settings as one scrolling screen. It fills the controls
 * from the "prefs_settings" SharedPreferences and writes a changed value back from the listener
 * callbacks. Some changes are also pushed into the shared App object (units, map type, tile
 * options, the current polygon) and reported to the host activity through
 * ActivitySettingsCommunicator. onCreateView binds the views and attaches listeners, then runs
 * setupUi and loadSettings. While controls are filled in, nullifyListeners clears
 * isListenersEnabled so the radio-group and switch handlers ignore programmatic changes, and
 * setListeners turns them back on. Sliders preview in onSliderChange and persist only in
 * onStopTrack.
 */
package com.privotec.measuremap.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.MaterialSlider;
import com.privotec.measuremap.imageutils.BaseCache;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.TextIconGenerator;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeScrollView;
import com.shaji.android.custom.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the listener for all of its own controls. Each callback tells its sources apart by view
 * id (radio groups, switches, spinners, buttons) or by comparing the slider reference.
 */
public class SettingsFragment extends Fragment
        implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, Spinner.OnItemSelectedListener,
        AwesomeScrollView.OnAwesomeScrollChangeListener, MaterialSlider.OnSliderChangeListener,
        Switch.OnCheckedChangeListener {
    public static final String TAG = "SettingsFragment";

    /**
     * Default stored line width. The width slider shows it as progress 9, because the stored width
     * is progress + 1.
     */
    private static final int DEF_WIDTH = 10;

    private static final int DEF_HUE = 0;
    /**
     * Default area transparency when "area-trans" is unset; 127 of a possible 255.
     */
    private static final int DEF_ALPHA = 127;
    private static final int DEF_ALPHA_DESC = 200;
    private static final int DEF_ALPHA_DIST = 200;

    /**
     * Slider maxima: width progress 0..50 (widths 1..51), hue 0..360 degrees, alpha 0..255.
     * Text-size progress runs 0..12, which is added to 12 to give sizes 12..24.
     */
    private static final int WIDTH_MAX = 50;
    private static final int HUE_MAX = 360;
    private static final int ALPHA_MAX = 255;
    private static final int TEXT_SIZE_MAX = 12;
    /**
     * Default hues for the area and line color sliders. They are static but are only filled in
     * onCreate, so they read as zero until some instance's onCreate has run.
     */
    private static int DEF_HUE_AREA;
    private static int DEF_HUE_LINE;

    /**
     * Set in onAttach. It holds the state shared with the map screen (map, units, current polygon,
     * tile provider) that many handlers read and write.
     */
    private App app;
    private File mTileCacheDir;
    /**
     * The host activity seen through its callback interface. It is notified after map type,
     * measure, color, toolbar, scale bar and location changes.
     */
    private ActivitySettingsCommunicator ac;
    /**
     * Last scroll offset of the settings view. Because the instance is retained, these fields
     * outlive the view and are reapplied in onActivityCreated.
     */
    private int scrollPositionX;
    private int scrollPositionY;
    private AwesomeScrollView svMain;
    /**
     * Gate read by both onCheckedChanged handlers. It is false between nullifyListeners and
     * setListeners, so programmatic checks during setup write nothing.
     */
    private boolean isListenersEnabled;
    private SystemBarTintManager tintManager;
    /**
     * Build the preview bitmaps for description and distance labels. They are re-rendered whenever
     * a size or alpha slider moves.
     */
    private TextIconGenerator descLabel, distLabel;

    /**
     * Store for every setting on this screen, opened in onCreate. Most handlers write it with
     * commit, which saves synchronously.
     */
    private SharedPreferences privatePrefs;
    private boolean isViewCreated = false;

    @Bind(R.id.setting_rg_kind_map) AwesomeSegmentedGroup rgMapType;
    @Bind(R.id.setting_rg_coordinate_unit) AwesomeSegmentedGroup rgCoordinateType;
    @Bind(R.id.setting_rg_measure_unit) AwesomeSegmentedGroup rgMeasureUnit;
    @Bind(R.id.setting_rl_reset_crosshair) Button rlResetCrosshair;
    @Bind(R.id.setting_iv_area_color_trans) ImageView ivAreaSetting;
    @Bind(R.id.setting_iv_line_color_width) ImageView ivLineSetting;
    @Bind(R.id.setting_iv_desc_size) ImageView ivDescSize;
    @Bind(R.id.setting_iv_dist_size) ImageView ivDistSize;
    @Bind(R.id.setting_sb_area_color) MaterialSlider sbAreaColor;
    @Bind(R.id.setting_sb_line_color) MaterialSlider sbLineColor;
    @Bind(R.id.setting_sb_area_trans) MaterialSlider sbAreaTrans;
    @Bind(R.id.setting_sb_line_width) MaterialSlider sbLineWidth;
    @Bind(R.id.setting_sb_desc_size) MaterialSlider sbDescSize;
    @Bind(R.id.setting_sb_dist_size) MaterialSlider sbDistSize;
    @Bind(R.id.setting_sb_desc_alpha) MaterialSlider sbDescAlpha;
    @Bind(R.id.setting_sb_dist_alpha) MaterialSlider sbDistAlpha;
    @Bind(R.id.setting_spinner_length) Spinner spLength;
    @Bind(R.id.setting_spinner_surface) Spinner spSurface;
    @Bind(R.id.setting_spinner_utm_datum) Spinner spUtmDatum;
    @Bind(R.id.setting_switch_crosshair_tap) Switch swCrosshairTap;
    @Bind(R.id.setting_switch_intermediate_distances) Switch swInterDist;
    @Bind(R.id.setting_switch_pin_sound) Switch swPinSound;
    @Bind(R.id.setting_switch_sleep_mode) Switch swSleepMode;
    @Bind(R.id.setting_switch_trans_toolbar) Switch swToolbarTrans;
    @Bind(R.id.setting_switch_use_short_length) Switch swUseShortLength;
    @Bind(R.id.setting_switch_use_short_surface) Switch swUseShortSurface;
    @Bind(R.id.setting_switch_user_location) Switch swUserLocation;
    @Bind(R.id.setting_switch_geodesic) Switch swGeodesic;
    @Bind(R.id.setting_switch_show_scalebar) Switch swShowScalebar;
    @Bind(R.id.setting_switch_show_compass_pictures) Switch swShowCompass;
    @Bind(R.id.setting_switch_preview_crosshair_op) Switch swPreviewCrosshairOp;
    @Bind(R.id.setting_switch_buildings) Switch swShowBuildings;
    @Bind(R.id.setting_switch_wifi_only) Switch swWifiOnly;
    @Bind(R.id.setting_switch_offline_maps) Switch swOfflineMaps;
    @Bind(R.id.setting_switch_hd_tiles) Switch swHDTiles;
    @Bind(R.id.setting_switch_help_box) Switch swHelpBox;
    @Bind(R.id.setting_btn_clear_cache) Button btnClearCache;
    @Bind(R.id.setting_tv_cache_size) TextView tvCacheSize;


    /**
     * Creates a fragment with no arguments; all of its state comes from preferences and the App
     * object.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Both casts throw ClassCastException unless the application is an App and the host
        // context implements ActivitySettingsCommunicator.
        super.onAttach(context);
        app = (App) context.getApplicationContext();
        ac = (ActivitySettingsCommunicator) context;
    }

    /**
     * Depends on onAttach having set app, because the theme color is read from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        privatePrefs = this.getActivity().getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);

        float[] hsv = new float[3];
        int areaColor = app.themeColor;
        // Keeps only the hue, truncated to an int: a hue of 210.7 becomes 210. Saturation and
        // value are dropped because the color sliders store hue alone and previews use full
        // saturation and value.
        Color.colorToHSV(areaColor, hsv);
        DEF_HUE_AREA = (int) hsv[0];

        // The default line hue comes from this fixed color string rather than from the theme.
        areaColor = Color.parseColor("#f44444");
        Color.colorToHSV(areaColor, hsv);
        DEF_HUE_LINE = (int) hsv[0];

        // The folder whose size is shown on screen and measured again after the tile cache is
        // cleared.
        mTileCacheDir = Constants.Dirs.getDiskCacheDir(app, "tiles");
    }

    /**
     * Builds and fills the view on each call: it binds the fields, attaches the listeners not
     * handled by setListeners, loads the stored values, then pads for the system bars.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained (setRetainInstance), so onCreateView can run again on the same
        // object. Per-view state is reset here for the new views; the scroll position is kept for
        // onActivityCreated to restore.
        isViewCreated = false;
        // The layout root is cast to AwesomeScrollView, so settings.xml must have that class as
        // its root.
        svMain = (AwesomeScrollView) inflater.inflate(R.layout.settings, null);

        // Must run before any use of the bound fields below; until it runs they are null or point
        // at a previous view.
        ButterKnife.bind(this, svMain);
        svMain.setOnAwesomeScrollChangeListener(this);

        // These listeners are attached once here. rgMeasureUnit, spLength, spSurface and the
        // short-unit and geodesic switches are instead attached and detached by setListeners and
        // nullifyListeners.
        rgMapType.setOnCheckedChangeListener(this);
        rgCoordinateType.setOnCheckedChangeListener(this);
        rlResetCrosshair.setOnClickListener(this);

        sbAreaColor.setOnSliderChangeListener(this);
        sbAreaTrans.setOnSliderChangeListener(this);
        sbDescSize.setOnSliderChangeListener(this);
        sbDistSize.setOnSliderChangeListener(this);
        sbDescAlpha.setOnSliderChangeListener(this);
        sbDistAlpha.setOnSliderChangeListener(this);
        sbLineColor.setOnSliderChangeListener(this);
        sbLineWidth.setOnSliderChangeListener(this);

        spUtmDatum.setOnItemSelectedListener(this);

        swCrosshairTap.setOnCheckedChangeListener(this);
        swInterDist.setOnCheckedChangeListener(this);
        swPinSound.setOnCheckedChangeListener(this);
        swSleepMode.setOnCheckedChangeListener(this);
        swToolbarTrans.setOnCheckedChangeListener(this);
        swUserLocation.setOnCheckedChangeListener(this);
        swShowBuildings.setOnCheckedChangeListener(this);
        swShowScalebar.setOnCheckedChangeListener(this);
        swShowCompass.setOnCheckedChangeListener(this);
        swPreviewCrosshairOp.setOnCheckedChangeListener(this);
        swWifiOnly.setOnCheckedChangeListener(this);
        swOfflineMaps.setOnCheckedChangeListener(this);
        swHDTiles.setOnCheckedChangeListener(this);
        swHelpBox.setOnCheckedChangeListener(this);

        btnClearCache.setOnClickListener(this);
        // The offliner button has no bound field; it is found directly and routed into the same
        // onClick.
        svMain.findViewById(R.id.setting_btn_map_offliner).setOnClickListener(this);

        // setupUi runs first. It copies the stored units into app, and reloadMeasureUnits, called
        // from loadSettings, reads those values to choose the unit arrays.
        setupUi();
        loadSettings();

        // Made for each view, so the insets are those of the current activity and orientation.
        tintManager = new SystemBarTintManager(this.getActivity());
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Adds the top system-bar inset to the existing top padding, and replaces the bottom
        // padding with the bottom inset. This keeps the content clear of both bars.
        svMain.setPadding(svMain.getPaddingLeft(), svMain.getPaddingTop() + config.getPixelInsetTop(false),
                svMain.getPaddingRight(), config.getPixelInsetBottom());

        return svMain;
    }

    /**
     * Marks the view as created; onCreateView resets this flag for each new view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining here keeps this object, including the scroll fields and labels, across
        // activity recreation.
        setRetainInstance(true);
        Logger.i(TAG, "onActivityCreated");

        // Posted rather than run now, so the scroll happens after the new view has been attached
        // and measured and has content to scroll within.
        svMain.post(new Runnable() {
            @Override
            public void run() {
                svMain.scrollTo(scrollPositionX, scrollPositionY);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Copies every stored setting into the controls. nullifyListeners at the start and
     * setListeners at the end keep these programmatic changes from being written back or
     * forwarded.
     */
    private void setupUi() {
        nullifyListeners();

        descLabel = new TextIconGenerator(getActivity());
        descLabel.setStyle(8);
        // The label previews default to size 15, the same default the description slider uses
        // below.
        descLabel.setTextSize(privatePrefs.getInt("description-size", 15));
        descLabel.setAlpha(privatePrefs.getInt("description-alpha", DEF_ALPHA_DESC));
        descLabel.setContentPadding(0, 0, 0, 0);
        // Renders a sample description label so the preview shows the stored size and alpha.
        ivDescSize.setImageBitmap(descLabel.makeIcon("Polygon-" + 0));

        distLabel = new TextIconGenerator(getActivity());
        distLabel.setStyle(4);
        distLabel.setTextSize(privatePrefs.getInt("distance-size", 15));
        distLabel.setAlpha(privatePrefs.getInt("distance-alpha", DEF_ALPHA_DIST));
        distLabel.setContentPadding(0, 0, 0, 0);
        ivDistSize.setImageBitmap(distLabel.makeIcon("326.42 m"));

        // The hue slider spans 0..360, matching HSV hue degrees.
        sbAreaColor.setMax(HUE_MAX);
        sbAreaColor.setProgress(privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));

        sbLineColor.setMax(HUE_MAX);
        sbLineColor.setProgress(privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));

        sbAreaTrans.setMax(ALPHA_MAX);
        sbAreaTrans.setProgress(privatePrefs.getInt("area-trans", DEF_ALPHA));

        sbLineWidth.setMax(WIDTH_MAX);
        // The stored width is progress + 1 (see onStopTrack).
        sbLineWidth.setProgress(privatePrefs.getInt("line-width", DEF_WIDTH) - 1);

        // Text-size progress is size minus 12: a stored 15 gives progress 3, and the slider
        // maximum of 12 allows sizes up to 24.
        sbDescSize.setMax(TEXT_SIZE_MAX);
        sbDescSize.setProgress(privatePrefs.getInt("description-size", 15) - 12);

        sbDescAlpha.setMax(ALPHA_MAX);
        sbDescAlpha.setProgress(privatePrefs.getInt("description-alpha", DEF_ALPHA_DESC));

        sbDistSize.setMax(TEXT_SIZE_MAX);
        sbDistSize.setProgress(privatePrefs.getInt("distance-size", 14) - 12);

        sbDistAlpha.setMax(ALPHA_MAX);
        sbDistAlpha.setProgress(privatePrefs.getInt("distance-alpha", DEF_ALPHA_DIST));

        // Each switch shows its stored flag, or the literal default when the key has never been
        // written.
        swCrosshairTap.setChecked(privatePrefs.getBoolean("crosshair-tap", true));
        swInterDist.setChecked(privatePrefs.getBoolean("intermediate-distances", true));
        swPinSound.setChecked(privatePrefs.getBoolean("pin-sound", true));
        swSleepMode.setChecked(privatePrefs.getBoolean("sleep-mode", true));
        swToolbarTrans.setChecked(privatePrefs.getBoolean("transparent-toolbar", false));
        swUseShortLength.setChecked(privatePrefs.getBoolean("use-short-length", false));
        swUseShortSurface.setChecked(privatePrefs.getBoolean("use-short-surface", false));
        swGeodesic.setChecked(privatePrefs.getBoolean("is-geodesic", false));
        swShowBuildings.setChecked(privatePrefs.getBoolean("show-buildings", false));
        swUserLocation.setChecked(privatePrefs.getBoolean("show-user-location", true));
        swShowScalebar.setChecked(privatePrefs.getBoolean("show-scale-bar", true));
        swShowCompass.setChecked(privatePrefs.getBoolean("show-compass-in-pics", true));
        swPreviewCrosshairOp.setChecked(privatePrefs.getBoolean("preview-crosshair-operation", false));
        swWifiOnly.setChecked(privatePrefs.getBoolean("download-wifi-only", false));
        swOfflineMaps.setChecked(privatePrefs.getBoolean("cache-map", false));
        swHDTiles.setChecked(privatePrefs.getBoolean("hd-tiles", false));
        swHelpBox.setChecked(privatePrefs.getBoolean("is-slideme-help", true));

        // Unit choices are mirrored into app. The length and surface values are positions in the
        // unit arrays that reloadMeasureUnits later puts into the spinners.
        app.mMeasureUnit = privatePrefs.getInt("measure-unit", Constants.MeasureUnits.UNIT_METRIC);
        app.mLengthUnit = privatePrefs.getInt("length-unit", 0);
        app.mSurfaceUnit = privatePrefs.getInt("surface-unit", 0);
        // Any stored value other than metric checks the imperial button.
        rgMeasureUnit.check((app.mMeasureUnit == Constants.MeasureUnits.UNIT_METRIC) ? R.id.btn_metric : R.id.btn_imperial);
        spLength.setSelection(app.mLengthUnit);
        spSurface.setSelection(app.mSurfaceUnit);

        // An unknown stored map type leaves the satellite button checked.
        int mapTypeId = R.id.btn_satellite;
        switch (privatePrefs.getInt("map-type", Constants.MapType.TYPE_SATELLITE)) {
            case Constants.MapType.TYPE_MAP:
                mapTypeId = R.id.btn_map;
                break;
            case Constants.MapType.TYPE_SATELLITE:
                mapTypeId = R.id.btn_satellite;
                break;
            case Constants.MapType.TYPE_HYBRID:
                mapTypeId = R.id.btn_hybrid;
                break;
            case Constants.MapType.TYPE_TERRAIN:
                mapTypeId = R.id.btn_terrain;
                break;
            default:
                break;
        }
        rgMapType.check(mapTypeId);

        // An unknown stored coordinate unit leaves the decimal button checked.
        int cUnitId = R.id.btn_decimal;
        switch (privatePrefs.getInt("coordinate-unit", Constants.CoordinateUnit.UNIT_DECIMAL)) {
            case Constants.CoordinateUnit.UNIT_DECIMAL:
                cUnitId = R.id.btn_decimal;
                break;
            case Constants.CoordinateUnit.UNIT_DMS:
                cUnitId = R.id.btn_dms;
                break;
            case Constants.CoordinateUnit.UNIT_DM:
                cUnitId = R.id.btn_dm;
                break;
            case Constants.CoordinateUnit.UNIT_UTM:
                cUnitId = R.id.btn_utm;
                break;
            case Constants.CoordinateUnit.UNIT_OS:
                cUnitId = R.id.btn_os;
                break;
            default:
                break;
        }
        rgCoordinateType.check(cUnitId);

        ArrayAdapter<String> adapterDatum = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.utm_datums));
        spUtmDatum.setAdapter(adapterDatum);
        // The stored index selects an entry of R.array.utm_datums. The same index later picks a
        // radius in onItemSelected, so the two must stay aligned.
        spUtmDatum.setSelection(privatePrefs.getInt("utm-datum-index", 0));

        // Sets the color and width sliders again and also paints the preview swatches and the line
        // height from the stored values.
        reloadColors();
        // Turns the gate back on only after every control holds its stored value.
        setListeners();
    }


    /**
     * Applies the settings that act outside the controls: the window's keep-screen-on flag, the
     * cache size text and the unit spinner contents.
     */
    private void loadSettings() {
        // "sleep-mode" true, which is the default, keeps the screen on; false clears the flag.
        if (privatePrefs.getBoolean("sleep-mode", true)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        updateTileCacheSize();

        reloadMeasureUnits();
    }

    /**
     * Shows used tile-cache bytes against 90 percent of free space. For example, with 50 MiB used
     * and 1000 MiB free, the second figure is computed from 900 MiB.
     */
    public void updateTileCacheSize() {
        long size = Utils.getFolderSize(mTileCacheDir);
        tvCacheSize.setText(BaseCache.bytesToHuman(size) + "/" + BaseCache.bytesToHuman((long) (BaseCache.getFreeSpace(app) * 0.9)));
    }

    /**
     * Refills the length and surface spinners with the arrays for app.mMeasureUnit. The spinner
     * listeners are detached throughout, so setSelection here does not fire onItemSelected.
     */
    private void reloadMeasureUnits() {
        nullifyListeners();

        ArrayAdapter<String> adapterLength = null;
        ArrayAdapter<String> adapterSurface = null;

        switch (app.mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                adapterLength = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item,
                        getResources().getStringArray(R.array.metric_length_units));
                adapterSurface = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item,
                        getResources().getStringArray(R.array.metric_surface_units));
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                adapterLength = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item,
                        getResources().getStringArray(R.array.imperial_length_units));
                adapterSurface = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item,
                        getResources().getStringArray(R.array.imperial_surface_units));
                break;
        }

        spLength.setAdapter(adapterLength);
        spSurface.setAdapter(adapterSurface);
        // The stored positions must be valid in the new arrays. The measure-unit handler resets
        // both to 0 before calling this.
        spLength.setSelection(app.mLengthUnit);
        spSurface.setSelection(app.mSurfaceUnit);

        setListeners();
    }

    /**
     * Detaches only the four color and width slider listeners while their progress is set. The
     * swatches are then painted from stored colors directly, not derived from slider callbacks.
     */
    public void reloadColors() {
        sbAreaColor.setOnSliderChangeListener(null);
        sbLineColor.setOnSliderChangeListener(null);
        sbAreaTrans.setOnSliderChangeListener(null);
        sbLineWidth.setOnSliderChangeListener(null);

        // Stored width is progress + 1, so the slider gets lineWidth - 1. The default of 10 gives
        // progress 9.
        int lineWidth = privatePrefs.getInt("line-width", DEF_WIDTH);

        sbAreaColor.setProgress(privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));
        sbLineColor.setProgress(privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));
        sbAreaTrans.setProgress(privatePrefs.getInt("area-trans", DEF_ALPHA));
        sbLineWidth.setProgress(lineWidth - 1);
        // With no stored color, the fill and stroke fall back to AwesomePolygon's defaults.
        int areaColor = privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
        ivAreaSetting.setBackgroundColor(areaColor);
        int lineColor = privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor());
        ivLineSetting.setBackgroundColor(lineColor);


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLineSetting.getLayoutParams();
        // The stored width is already progress + 1, so the preview is as tall as onSliderChange draws it.
        params.height = lineWidth;
        ivLineSetting.setLayoutParams(params);

        sbAreaColor.setOnSliderChangeListener(this);
        sbLineColor.setOnSliderChangeListener(this);
        sbAreaTrans.setOnSliderChangeListener(this);
        sbLineWidth.setOnSliderChangeListener(this);
    }

    /**
     * Detaches only the measure-unit group, the two unit spinners and three switches. The other
     * radio groups and switches keep their listeners and are held back only by the cleared flag.
     */
    private void nullifyListeners() {
        isListenersEnabled = false;
        rgMeasureUnit.setOnCheckedChangeListener(null);
        spLength.setOnItemSelectedListener(null);
        spSurface.setOnItemSelectedListener(null);
        swUseShortLength.setOnCheckedChangeListener(null);
        swUseShortSurface.setOnCheckedChangeListener(null);
        swGeodesic.setOnCheckedChangeListener(null);
    }

    /**
     * Counterpart of nullifyListeners; the two calls are meant to bracket every batch of
     * programmatic updates.
     */
    private void setListeners() {
        isListenersEnabled = true;
        rgMeasureUnit.setOnCheckedChangeListener(this);
        spLength.setOnItemSelectedListener(this);
        spSurface.setOnItemSelectedListener(this);
        swUseShortLength.setOnCheckedChangeListener(this);
        swUseShortSurface.setOnCheckedChangeListener(this);
        swGeodesic.setOnCheckedChangeListener(this);
    }

    /**
     * Re-reads the map type and the two hue sliders from preferences without touching the listener
     * gate or the other controls.
     */
    public void update() {
        int mapTypeId = R.id.btn_satellite;
        switch (privatePrefs.getInt("map-type", Constants.MapType.TYPE_SATELLITE)) {
            case Constants.MapType.TYPE_MAP:
                mapTypeId = R.id.btn_map;
                break;
            case Constants.MapType.TYPE_SATELLITE:
                mapTypeId = R.id.btn_satellite;
                break;
            case Constants.MapType.TYPE_HYBRID:
                mapTypeId = R.id.btn_hybrid;
                break;
            case Constants.MapType.TYPE_TERRAIN:
                mapTypeId = R.id.btn_terrain;
                break;
            default:
                break;
        }
        rgMapType.check(mapTypeId);

        sbAreaColor.setProgress(privatePrefs.getInt("area-color-progress", DEF_HUE_AREA));
        sbLineColor.setProgress(privatePrefs.getInt("line-color-progress", DEF_HUE_LINE));
    }

    /**
     * Does nothing while isListenersEnabled is false.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (isListenersEnabled) {
            switch (group.getId()) {
                case R.id.setting_rg_kind_map:
                    // Without a map the choice is neither applied nor reported, although the
                    // button stays checked.
                    if (app.mMap == null) break;

                    if (checkedId == R.id.btn_map) {
                        app.setMapType(Constants.MapType.TYPE_MAP);
                    } else if (checkedId == R.id.btn_terrain) {
                        app.setMapType(Constants.MapType.TYPE_TERRAIN);
                    } else if (checkedId == R.id.btn_satellite) {
                        app.setMapType(Constants.MapType.TYPE_SATELLITE);
                    } else if (checkedId == R.id.btn_hybrid) {
                        app.setMapType(Constants.MapType.TYPE_HYBRID);
                    }

                    ac.onMapTypeChanged();
                    break;
                case R.id.setting_rg_coordinate_unit:
                    // Starts from UTM, so an unrecognized button id is saved as UTM.
                    int cUnit = Constants.CoordinateUnit.UNIT_UTM;
                    if (checkedId == R.id.btn_decimal) {
                        cUnit = Constants.CoordinateUnit.UNIT_DECIMAL;
                    } else if (checkedId == R.id.btn_dms) {
                        cUnit = Constants.CoordinateUnit.UNIT_DMS;
                    } else if (checkedId == R.id.btn_dm) {
                        cUnit = Constants.CoordinateUnit.UNIT_DM;
                    } else if (checkedId == R.id.btn_utm) {
                        cUnit = Constants.CoordinateUnit.UNIT_UTM;
                    } else if (checkedId == R.id.btn_os) {
                        cUnit = Constants.CoordinateUnit.UNIT_OS;
                    }
                    // The coordinate unit is only persisted here; nothing in app or the host is
                    // told.
                    privatePrefs.edit().putInt("coordinate-unit", cUnit).commit();
                    break;
                case R.id.setting_rg_measure_unit:
                    int measureUnit = Constants.MeasureUnits.UNIT_METRIC;
                    if (checkedId == R.id.btn_metric) {
                        measureUnit = Constants.MeasureUnits.UNIT_METRIC;
                    } else if (checkedId == R.id.btn_imperial) {
                        measureUnit = Constants.MeasureUnits.UNIT_IMPERIAL;
                    }

                    privatePrefs.edit().putInt("measure-unit", measureUnit).commit();
                    app.mMeasureUnit = measureUnit;
                    // Length and surface are reset to the first entry, because a position from the
                    // old unit system's array does not carry over to the other system's array.
                    privatePrefs.edit().putInt("length-unit", 0).commit();
                    app.mLengthUnit = 0;
                    privatePrefs.edit().putInt("surface-unit", 0).commit();
                    app.mSurfaceUnit = 0;
                    // Spinners are refilled before the host and app recompute, so the displayed
                    // units match the reset indexes.
                    reloadMeasureUnits();
                    ac.onMeasureChanged();
                    app.reloadMeasures();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_rl_reset_crosshair:
                ac.onCrosshairReset();
                break;
            case R.id.setting_btn_clear_cache:
                // With no tile provider, the handler returns and the cache text is left unchanged.
                if (app.mTileProvider == null) return;
                app.mTileProvider.clearTileCache();
                // Integer division gives whole MiB, rounded down: 5,000,000 bytes shows "4 MB".
                // Unlike updateTileCacheSize, it shows only the used size.
                long size = Utils.getFolderSize(mTileCacheDir) / 1024 / 1024;
                tvCacheSize.setText(size+" MB");
                break;
            case R.id.setting_btn_map_offliner:
                ac.startMapOffliner();
                break;
        }
    }

    @Override
    public void onAwesomeScrollChange(AwesomeScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The new position is stored. onActivityCreated scrolls back to it.
        scrollPositionX = x;
        scrollPositionY = y;
    }

    /**
     * Not gated by isListenersEnabled. The length and surface spinners are kept quiet during setup
     * by removing their listener instead.
     */
    @Override
    public void onItemSelected(Spinner parent, View view, int position, long itemId) {
        if (parent == null) return;

        switch (parent.getId()) {
            case R.id.setting_spinner_length:
                // Stores the position in the current unit array and mirrors it into app before
                // measures are recomputed.
                privatePrefs.edit().putInt("length-unit", position).commit();
                app.mLengthUnit = position;
                app.reloadMeasures();
                ac.onMeasureChanged();
                break;
            case R.id.setting_spinner_surface:
                privatePrefs.edit().putInt("surface-unit", position).commit();
                app.mSurfaceUnit = position;
                app.reloadMeasures();
                ac.onMeasureChanged();
                break;
            case R.id.setting_spinner_utm_datum:
                privatePrefs.edit().putInt("utm-datum-index", position).commit();
                // The position indexes EQUATORIAL_RADIUS, so that array must follow the order of
                // R.array.utm_datums. The radius is set before app.reloadMeasures runs.
                SphericalUtil.setEarthRadiusMajor(Constants.Ellipsoide.EQUATORIAL_RADIUS[position]);
                app.reloadMeasures();
                break;
            default:
                break;
        }
    }

    /**
     * Preview only: it repaints swatches and labels while the slider moves, and nothing is saved
     * until onStopTrack.
     */
    @Override
    public void onSliderChange(MaterialSlider slider, int progress, boolean fromUser) {
        if (slider == sbAreaColor) {
            int areaColor = privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
            // Fully saturated, full-value hue with the stored fill's alpha. Progress 120 with
            // alpha 127 gives 0x7F00FF00.
            ivAreaSetting.setBackgroundColor(Color.HSVToColor(Color.alpha(areaColor), new float[]{progress, 1f, 1f}));
        } else if (slider == sbLineColor) {
            // The line preview is always opaque.
            ivLineSetting.setBackgroundColor(Color.HSVToColor(ALPHA_MAX, new float[]{progress, 1f, 1f}));
        } else if (slider == sbAreaTrans) {
            int areaColor = privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
            // Keeps the red, green and blue of the stored fill color, not an unsaved hue still
            // being dragged, and swaps in the new alpha.
            ivAreaSetting.setBackgroundColor(Color.argb(progress, Color.red(areaColor), Color.green(areaColor), Color.blue(areaColor)));
        } else if (slider == sbLineWidth) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLineSetting.getLayoutParams();
            // Progress 0 maps to 1 pixel, so the preview line never collapses to zero height.
            params.height = progress + 1;
            ivLineSetting.setLayoutParams(params);
        } else if (slider == sbDescSize) {
            // The same +12 offset as setupUi, so progress 3 previews size 15.
            descLabel.setTextSize(progress + 12);
            ivDescSize.setImageBitmap(descLabel.makeIcon("Polygon-" + 0));
        } else if (slider == sbDescAlpha) {
            descLabel.setAlpha(progress);
            ivDescSize.setImageBitmap(descLabel.makeIcon("Polygon-" + 0));
        } else if (slider == sbDistSize) {
            distLabel.setTextSize(progress + 12);
            ivDistSize.setImageBitmap(distLabel.makeIcon("326.42 m"));
        } else if (slider == sbDistAlpha) {
            distLabel.setAlpha(progress);
            ivDistSize.setImageBitmap(distLabel.makeIcon("326.42 m"));
        }
    }

    /**
     * Persists the released value. Colors and width change only the current polygon and notify the
     * host. Label sizes and alphas change every polygon from app.getPolygons and do not notify the
     * host.
     */
    @Override
    public void onStopTrack(MaterialSlider slider, int progress) {
        AwesomePolygon currentPolygon = app.mCurrentPolygon;
        ArrayList<AwesomePolygon> polys = app.getPolygons();
        // The base color comes from the current polygon when there is one, otherwise from
        // preferences. The hue step keeps its alpha and the transparency step keeps its RGB.
        int curAreaColor = (currentPolygon != null) ? currentPolygon.getFillColor() :
                privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));

        if (slider == sbAreaColor) {
            // For example, progress 120 on a base alpha of 127 gives 0x7F00FF00.
            int color = Color.HSVToColor(Color.alpha(curAreaColor), new float[]{progress, 1f, 1f});
            if (currentPolygon != null) {
                currentPolygon.setFillColor(color);
            }
            // Saves both the color and the raw progress, so setupUi can restore the slider without
            // converting the color back to a hue.
            privatePrefs.edit().putInt("area-color", color).putInt("area-color-progress", progress).commit();
            ac.onColorsChanged();
        } else if (slider == sbLineColor) {
            int color = Color.HSVToColor(ALPHA_MAX, new float[]{progress, 1f, 1f});
            if (currentPolygon != null) {
                currentPolygon.setStrokeColor(color);
            }
            privatePrefs.edit().putInt("line-color", color).putInt("line-color-progress", progress).commit();
            ac.onColorsChanged();
        } else if (slider == sbAreaTrans) {
            // Progress 200 on a base of 0x7F00FF00 gives 0xC800FF00.
            int color = Color.argb(progress, Color.red(curAreaColor), Color.green(curAreaColor), Color.blue(curAreaColor));
            if (currentPolygon != null) {
                currentPolygon.setFillColor(color);
            }

            privatePrefs.edit().putInt("area-color", color).putInt("area-trans", progress).commit();
            ac.onColorsChanged();
        } else if (slider == sbLineWidth) {
            // Saved as progress + 1: progress 9 stores 10, which equals DEF_WIDTH.
            privatePrefs.edit().putInt("line-width", progress + 1).commit();
            if (currentPolygon != null) {
                currentPolygon.setStrokeWidth(progress + 1);
            }
            ac.onColorsChanged();
        } else if (slider == sbDescSize) {
            // Saved as the real text size (progress + 12) and applied to each polygon when the
            // list is non-null.
            privatePrefs.edit().putInt("description-size", progress + 12).commit();
            if (polys != null) {
                for (AwesomePolygon poly : polys) {
                    poly.setDescriptionTextSize(progress + 12);
                }
            }
        } else if (slider == sbDescAlpha) {
            privatePrefs.edit().putInt("description-alpha", progress).commit();
            if (polys != null) {
                for (AwesomePolygon poly : polys) {
                    poly.setDescriptionLabelAlpha(progress);
                }
            }
        } else if (slider == sbDistSize) {
            privatePrefs.edit().putInt("distance-size", progress + 12).commit();
            if (polys != null) {
                for (AwesomePolygon poly : polys) {
                    poly.setDistancesTextSize(progress + 12);
                }
            }
        } else if (slider == sbDistAlpha) {
            privatePrefs.edit().putInt("distance-alpha", progress).commit();
            if (polys != null) {
                for (AwesomePolygon poly : polys) {
                    poly.setDistanceLabelsAlpha(progress);
                }
            }
        }
    }

    /**
     * The listener is removed around setChecked, so re-reading the stored flag does not run the
     * handler.
     */
    public void updateHelpSwitch() {
        swHelpBox.setOnCheckedChangeListener(null);
        swHelpBox.setChecked(privatePrefs.getBoolean("is-slideme-help", true));
        swHelpBox.setOnCheckedChangeListener(this);
    }

    /**
     * Each case saves its flag under its own key. Some cases also apply it at once to app, the
     * window or the map, or report it to the host.
     */
    @Override
    public void onCheckedChanged(Switch view, boolean isChecked) {
        if (!isListenersEnabled) {
            // listeners are disabled while the UI is being filled in
            return;
        }
        switch (view.getId()) {
            case R.id.setting_switch_crosshair_tap:
                privatePrefs.edit().putBoolean("crosshair-tap", isChecked).commit();
                break;
            case R.id.setting_switch_intermediate_distances:
                privatePrefs.edit().putBoolean("intermediate-distances", isChecked).commit();
                // Only the current polygon's distance labels are switched; others keep their
                // state.
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.setDistancesVisible(isChecked);
                }
                break;
            case R.id.setting_switch_pins:
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.setPinsVisible(isChecked, true);
                }
                break;
            case R.id.setting_switch_area_measure:
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.showAreaMeasure = isChecked;
                    app.mCurrentPolygon.updateTitleLabel();
                }
                break;
            case R.id.setting_switch_perimeter_measure:
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.showPerimeterMeasure = isChecked;
                    app.mCurrentPolygon.updateTitleLabel();
                }
                break;
            case R.id.setting_switch_pin_sound:
                privatePrefs.edit().putBoolean("pin-sound", isChecked).commit();
                break;
            case R.id.setting_switch_sleep_mode:
                privatePrefs.edit().putBoolean("sleep-mode", isChecked).commit();
                // Applies the keep-screen-on flag immediately, the same way loadSettings does at
                // startup.
                if (isChecked) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case R.id.setting_switch_trans_toolbar:
                privatePrefs.edit().putBoolean("transparent-toolbar", isChecked).commit();
                ac.onTransparentToolbar(isChecked);
                break;
            // Both short-unit switches trigger a measure recompute and a host notification, like a
            // unit change.
            case R.id.setting_switch_use_short_length:
                privatePrefs.edit().putBoolean("use-short-length", isChecked).commit();
                app.reloadMeasures();
                ac.onMeasureChanged();
                break;
            case R.id.setting_switch_use_short_surface:
                privatePrefs.edit().putBoolean("use-short-surface", isChecked).commit();
                app.reloadMeasures();
                ac.onMeasureChanged();
                break;
            case R.id.setting_switch_show_scalebar:
                privatePrefs.edit().putBoolean("show-scale-bar", isChecked).commit();
                ac.onShowScaleBar(isChecked);
                break;
            case R.id.setting_switch_show_compass_pictures:
                privatePrefs.edit().putBoolean("show-compass-in-pics", isChecked).commit();
                break;
            case R.id.setting_switch_preview_crosshair_op:
                privatePrefs.edit().putBoolean("preview-crosshair-operation", isChecked).commit();
                break;
            case R.id.setting_switch_user_location:
                privatePrefs.edit().putBoolean("show-user-location", isChecked).commit();
                ac.onMyLocationEnabled(isChecked);
                break;
            case R.id.setting_switch_geodesic:
                privatePrefs.edit().putBoolean("is-geodesic", isChecked).commit();
                app.setGeodesic(isChecked);
                break;
            case R.id.setting_switch_buildings:
                privatePrefs.edit().putBoolean("show-buildings", isChecked).commit();
                // Indoor and building layers are switched only when a map exists; otherwise the
                // flag is just stored.
                if (app.mMap != null) {
                    app.mMap.setIndoorEnabled(isChecked);
                    app.mMap.setBuildingsEnabled(isChecked);
                }
                break;
            case R.id.setting_switch_wifi_only:
                privatePrefs.edit().putBoolean("download-wifi-only", isChecked).commit();
                break;
            case R.id.setting_switch_offline_maps:
                // The tile options are mirrored into app fields as well as saved.
                app.mIsCacheTile = isChecked;
                privatePrefs.edit().putBoolean("cache-map", isChecked).commit();
                break;
            case R.id.setting_switch_hd_tiles:
                app.mHDTiles = isChecked;
                privatePrefs.edit().putBoolean("hd-tiles", isChecked).commit();
                break;
            case R.id.setting_switch_help_box:
                privatePrefs.edit().putBoolean("is-slideme-help", isChecked).commit();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the switch from outside without its listener, so neither the preference nor the current
     * polygon is changed.
     */
    public void setIntermediateDistancesEnabled(boolean isEnabled) {
        swInterDist.setOnCheckedChangeListener(null);
        swInterDist.setCheckedImmediately(isEnabled);
        swInterDist.setOnCheckedChangeListener(this);
    }

}
