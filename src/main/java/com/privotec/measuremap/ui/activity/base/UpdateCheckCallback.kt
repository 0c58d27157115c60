/*
 * Runs with a dismissed flag and chooses between forcing an in-app update and only advertising
 * one. It checks the available version code against a fixed limit, then either starts the update
 * and finishes the activity or shows a toolbar button that starts the update when tapped.
 */
package com.privotec.measuremap.ui.activity.base

import com.privotec.measuremap.R
import com.privotec.measuremap.extensions.generic.gone
import com.privotec.measuremap.extensions.generic.startAppUpdate
import com.privotec.measuremap.extensions.generic.visible
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager

import org.jetbrains.anko.textResource

class UpdateCheckCallback(private val appUpdateInfo: AppUpdateInfo,
                          private val activity: BaseMainActivity,
                          private val appUpdateManager: AppUpdateManager) : (Boolean) -> Unit{
    override fun invoke(dismissed: Boolean) {
        // Codes up to 80 pass: 80 - 77 gives 3, which is allowed, while 81 gives 4 and is not.
        val authorized = appUpdateInfo.availableVersionCode() - 77  <= 3
        if (!authorized || dismissed) {
            activity.startAppUpdate(appUpdateManager, appUpdateInfo, 1)
            activity.finish()
        } else {
            activity.binding.layoutToolbarTop.btnPrompt.run {
                visible()
                textResource = R.string.update_available
                setOnClickListener {
                    gone()
                    activity.startAppUpdate(appUpdateManager, appUpdateInfo, 1)
                }
            }
        }
    }
}
