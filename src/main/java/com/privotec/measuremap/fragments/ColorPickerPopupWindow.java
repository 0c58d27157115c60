/*
 * Builds the swatch grid once in the constructor and keeps the popup for show, isShowing and
 * dismiss. Each swatch carries its hue into onColorPicked. That method works out the two colours
 * and applies them to the current polygon, if there is one. It then writes them with their hue to
 * the private preferences, tells the activity and closes the popup.
 */
package com.privotec.measuremap.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.PopupWindow;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Utils;

/**
 * Popup of colour swatches under the colour button. A tap gives the current polygon that hue for
 * its area (keeping the area's transparency) and its line, stores it as the colour for new
 * polygons, as the colour sliders in the settings do, and closes the popup.
 */
public class ColorPickerPopupWindow {

	// Hues of the swatches, in degrees
	private static final int HUE_STEP = 30;

	private BaseMainActivity mActivity;
	private App app;
	private ColorPickerButtonView mButton;
	private PopupWindow mPopupWindow;

	public ColorPickerPopupWindow(BaseMainActivity activity, ColorPickerButtonView button) {
		mActivity = activity;
		mButton = button;
		app = (App) mActivity.getApplication();
		init();
	}

	private void init() {
		View rootView = mActivity.getLayoutInflater().inflate(R.layout.color_picker_popup, null, false);
		GridLayout grid = (GridLayout) rootView.findViewById(R.id.color_picker_grid);
		int size = Utils.convertPixelsFromDp(app, 36);
		int margin = Utils.convertPixelsFromDp(app, 6);

		// 360 / 30 gives 12 swatches, at hues 0, 30, … 330, each drawn at full saturation and
		// brightness.
		for (int hue = 0; hue < 360; hue += HUE_STEP) {
			final int progress = hue;
			View swatch = new View(mActivity);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
			swatch.setBackgroundDrawable(circle);
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = size;
			lp.height = size;
			lp.setMargins(margin, margin, margin, margin);
			swatch.setLayoutParams(lp);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onColorPicked(progress);
				}
			});
			grid.addView(swatch);
		}

		mPopupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup is focusable, has a background and accepts outside touches, so a tap outside
		// it closes it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
	}

	private void onColorPicked(int hue) {
		SharedPreferences prefs = app.privatePrefs;
		AwesomePolygon poly = app.mCurrentPolygon;
		// The transparency comes from the current polygon's fill, otherwise from the stored area
		// colour, otherwise from the default.
		int curAreaColor = (poly != null) ? poly.getFillColor() :
				prefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app));
		// Example: an area colour with alpha 128 and hue 120 gives 0x8000FF00 for the area and
		// 0xFF00FF00 for the line, which is always opaque.
		int areaColor = Color.HSVToColor(Color.alpha(curAreaColor), new float[]{hue, 1f, 1f});
		int lineColor = Color.HSVToColor(255, new float[]{hue, 1f, 1f});
		if (poly != null) {
			poly.setFillColor(areaColor);
			poly.setStrokeColor(lineColor);
		}
		// The hue goes into both progress keys, the values the colour sliders use. commit writes
		// synchronously, so the activity reads the new values next.
		prefs.edit().putInt("area-color", areaColor).putInt("area-color-progress", hue)
				.putInt("line-color", lineColor).putInt("line-color-progress", hue).commit();
		mActivity.onColorsChanged();
		dismiss();
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	public void show() {
		// Anchored below the colour button.
		mPopupWindow.showAsDropDown(mButton);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
