package com.dorderio.core.util

import android.content.Intent

/** Copies the utm_* query parameters of the intent's data URI into its extras, where screens read them. */
fun Intent.putUtmParams(): Intent {
    val uri = data ?: return this
    if (uri.isOpaque) return this
    for (name in uri.queryParameterNames)
        if (name.startsWith("utm_")) uri.getQueryParameter(name)?.let { putExtra(name, it) }
    return this
}
