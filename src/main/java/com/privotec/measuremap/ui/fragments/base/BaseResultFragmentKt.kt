/*
 * Launches activities from a BaseResultFragment and registers the one-shot callback that
 * onActivityResult later calls with the returned intent.
 */
@file:JvmName("BaseResultFragmentKt")

package com.privotec.measuremap.ui.fragments.base

import android.app.Activity
import android.content.Intent

import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> BaseResultFragment.startForResult(vararg params: Pair<String, Any?>, requestCode: Int = -1,
                                                     noinline callback: (Intent) -> Unit) {
    // A requestCode of -1 means auto-generate: the first such call uses 1000 and leaves the
    // counter at 1001, so -1 itself can never be chosen explicitly.
    nextRequestCode = if (requestCode == -1) autoGenerateRequestCode++ else requestCode
    nextResultCallback = callback
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), nextRequestCode)
}

fun BaseResultFragment.startForResult(intent: Intent, requestCode: Int = -1,
                                                                     callback: (Intent) -> Unit) {
    nextRequestCode = if (requestCode == -1) autoGenerateRequestCode++ else requestCode
    nextResultCallback = callback
    startActivityForResult(intent, nextRequestCode)
}
