/*
 * Wraps a PopupWindow around the slideme_menu layout whose radio group id comes from the caller,
 * and forwards listeners and enabled or checked state to the views found in init. The constructor
 * runs init at once, so the setters can be called right after construction. Most setters skip
 * their work when their view was not found. show measures the content, places it above the anchor,
 * and after layout plays a circular reveal of the card. The radio listener is stored so
 * setOnCheckedListening can mute and restore it.
 */
package com.privotec.measuremap.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.utils.Utils;
import com.rey.material.widget.Switch;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

/**
 * Popup holding the slideme_menu layout: an operations radio group, a help switch, and track,
 * pincision and split buttons. All views are looked up once in init().
 */
public class MagicMenuPopupWindow {

	private BaseMainActivity mActivity;
	private App app;
	
	private PopupWindow mPopupWindow;
	private RadioGroup rgSlideMeMenu; 
    private View mRootView;
	/**
	 * Looked up inside the inflated layout; if no view has this id, rgSlideMeMenu is null and the
	 * radio methods that check for null do nothing.
	 */
	private int mRadioGroupId;
    private CardView mCardView;
    private Switch swHelp;
    private View btnTrack;
    private View btnPincision;
    private View btnSplit;
    /**
     * Keeps the last listener passed in so setOnCheckedListening(true) can reattach it after it
     * was removed.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;
    
	public MagicMenuPopupWindow(BaseMainActivity activity, int radioGroupId) {
		mActivity = activity;
		app = ((App)mActivity.getApplication());
		mRadioGroupId = radioGroupId;
		init();
	}
	
	private void init() {
		mRootView = mActivity.getLayoutInflater().inflate(R.layout.slideme_menu, null, false);
	
		mCardView = (CardView)mRootView.findViewById(R.id.magic_menu_card);
		rgSlideMeMenu = (RadioGroup)mRootView.findViewById(mRadioGroupId);
		swHelp = (Switch)mRootView.findViewById(R.id.slideme_help_sw);
		btnTrack = mRootView.findViewById(R.id.menu_track_btn);
		btnPincision = mRootView.findViewById(R.id.slideme_pincision);
		btnSplit = mRootView.findViewById(R.id.slideme_split);
		
		// The popup is 200dp wide and as tall as its content. The non-null background is set so
		// that setOutsideTouchable lets a touch outside close the popup.
		mPopupWindow = new PopupWindow(mRootView, Utils.convertPixelsFromDp(app, 200), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(-1);
		
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
	}

	public void show(View anchor) {
		if (mPopupWindow != null) {
			// Measured at the popup's width, as before the first show the view has no size yet.
			mRootView.measure(View.MeasureSpec.makeMeasureSpec(mPopupWindow.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// In left-to-right layouts the popup is pushed to the right edge of mapWrapperLayout.
			// For example, a 1080px wrapper and a 600px menu give x = 480. In RTL x stays 0.
			int x = 0;
			if (!Utils.hasRtl(app))
				x = mActivity.mapWrapperLayout.getWidth() - mRootView.getMeasuredWidth();

			// The y value puts the popup's bottom at the anchor's top; anchor.getY() is measured
			// in the anchor's parent's coordinates.
			mPopupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP, x, (int) (anchor.getY() - mRootView.getMeasuredHeight()));
			// Posted so the card has been laid out and getWidth and getHeight return real sizes.
			mRootView.post(new Runnable() {
				@Override
				public void run() {
					// The reveal starts at the card's bottom-right corner. dx and dy reduce to the
					// full width and height, so the radius is the diagonal: a 300x400 card gives
					// 500, which covers the whole card.
					int cx = mCardView.getWidth();
			        int cy = mCardView.getHeight();
			        
			        int dx = Math.max(cx, mCardView.getWidth() - cx);
			        int dy = Math.max(cy, mCardView.getHeight() - cy);
			        float finalRadius = (float) Math.hypot(dx, dy);
			        
			        SupportAnimator animator = ViewAnimationUtils.createCircularReveal(mCardView, cx, cy, 0, finalRadius);
			        animator.setInterpolator(new AccelerateDecelerateInterpolator());
			        animator.setDuration(400);
			        animator.start();
				}
			});
			
		}
	}

	public void hide() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	
	public boolean isShown() {
		return mPopupWindow.isShowing();
	}

	public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
		if (rgSlideMeMenu != null) {			
			this.onCheckedChangeListener = onCheckedChangeListener;
			rgSlideMeMenu.setOnCheckedChangeListener(onCheckedChangeListener);
		}
	}
	
	/**
	 * Passing false detaches the listener so that check and clearCheck calls made by code do not
	 * fire it; passing true puts the stored listener back.
	 */
	public void setOnCheckedListening(boolean isListening) {
		if (rgSlideMeMenu != null) {
			rgSlideMeMenu.setOnCheckedChangeListener(isListening? onCheckedChangeListener : null);
		}
	}
	
	public void clearCheck() {
		if (rgSlideMeMenu != null) {
			rgSlideMeMenu.clearCheck();
		}
	}
	
	public void check(int operationId) {
		if (rgSlideMeMenu != null) {
			rgSlideMeMenu.check(operationId);
		}
	}

	/**
	 * Unlike the other setters this has no null check, so the radio group must exist and contain
	 * itemId.
	 */
	public void setItemEnabled(int itemId, boolean enabled) {
		rgSlideMeMenu.findViewById(itemId).setEnabled(enabled);
	}
	
	public void setTrackButtonEnabled(boolean enabled) {
		if (btnTrack != null)
			btnTrack.setEnabled(enabled);
	}
	
	public void setPincisionEnabled(boolean enabled) {
		if (btnPincision != null)
			btnPincision.setEnabled(enabled);
	}
	
	public void setPincisionClickListener(View.OnClickListener pincisionClickListener) {
		if (btnPincision != null)
			btnPincision.setOnClickListener(pincisionClickListener);
	}
	
	public void setSplitClickListener(View.OnClickListener splitClickListener) {
		if (btnSplit != null)
			btnSplit.setOnClickListener(splitClickListener);
	}
	
	public void setTrackModeClickListener(View.OnClickListener trackModeClickListener) {
		if (btnTrack != null)
			btnTrack.setOnClickListener(trackModeClickListener);
	}

	public void setHelpSwitchCheckChangeListener(Switch.OnCheckedChangeListener helpSwitchCheckChangeListener) {
		if (swHelp != null)
			swHelp.setOnCheckedChangeListener(helpSwitchCheckChangeListener);
	}

	public void setHelpChecked(boolean checked) {
		if (swHelp != null) {
			swHelp.setChecked(checked);
		}
	}
}
