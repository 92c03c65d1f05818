package com.dorderio.core.util

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R

/*
 * Opening web and app addresses in the app that handles them, through Context.open of Web.kt.
 */

/**
 * Opens [url] in the app that handles it, leaving out the apps of [extraArgs] (package names); [errorMessageId] is
 * shown when no app can, and [callback] runs afterwards either way.
 */
fun Context.openUrl(
    url: String?,
    @StringRes errorMessageId: Int = R.string.unsupported_operation,
    vararg extraArgs: String,
    callback: (() -> Unit)? = null
) = open(url, errorMessageId, if (extraArgs.isEmpty()) null else R.string.open, arrayOf(*extraArgs), callback)

fun Context.openUri(uri: String?, vararg excludePackages: String) = openUrl(uri, extraArgs = excludePackages)

fun Context.openLink(url: String?) = openUrl(url)

fun Fragment.openLink(url: String?) {
    context?.openUrl(url)
}
