/*
 * Maps gestures on the track-mode button to activity actions: a tap toggles track mode, a long
 * press opens the track mode dialog, and a drag slides the button sideways. On release the button
 * glides back, and wasScrolling, set while dragging, decides whether a sound plays and the dialog
 * opens.
 */
package com.privotec.measuremap.ui.activity.base

import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator

import com.privotec.measuremap.R
import com.privotec.measuremap.custom.trackmode.AwesomeTrackBtn

class TrackBtnInteractionListener(private val trackBtn: AwesomeTrackBtn,
                                  private val activity: BaseMainActivity) : AwesomeTrackBtn.InteractionListener {
    internal var wasScrolling = false

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {
        trackBtn.translationX = (e2.x - e1.x) + trackBtn.translationX
        wasScrolling = true
    }

    override fun onLongPress() {
        activity.showTrackModeDialog()
    }

    override fun onClick() {
        wasScrolling = false
        activity.toggleTrackMode()
    }

    override fun onTouchUp() {
        // Both animate() calls return the view's single animator, so the 300 ms duration on the
        // next line applies to this slide back to zero.
        trackBtn.animate().translationX(0f).interpolator = DecelerateInterpolator()
        trackBtn.animate().duration = 300
        if (wasScrolling) {
            activity.mmCore.playSound(R.raw.slide)
            activity.showTrackModeDialog()
        }
    }

    override fun onTouchDown() {
        wasScrolling = false
    }

}
