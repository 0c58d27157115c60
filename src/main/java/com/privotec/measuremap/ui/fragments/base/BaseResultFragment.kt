/*
 * Fragment base that routes one pending activity result to a callback; the startForResult
 * extensions record the request code and callback, and onActivityResult consumes and clears them.
 */
package com.privotec.measuremap.ui.fragments.base

import android.content.Intent

import androidx.fragment.app.Fragment

import com.shaji.kotlina.extension.generic.isOk

abstract class BaseResultFragment : Fragment() {

    @PublishedApi
    internal var nextResultCallback: ((Intent) -> Unit)? = null
    @PublishedApi
    internal var autoGenerateRequestCode = 1000
    @PublishedApi
    internal var nextRequestCode = -1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the latest request is tracked, so a result for an earlier or unrelated code passes
        // through untouched.
        if (requestCode == nextRequestCode) {
            if (resultCode.isOk() && data != null) {
                nextResultCallback?.invoke(data)
            }
            // clear next request configs
            nextRequestCode = -1
            nextResultCallback = null
        }
    }
}
