package com.dorderio.app.utilities

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import androidx.core.net.toUri
import com.dorderio.core.util.extraReferrer
import com.dorderio.core.util.prepareForStart

/**
 * Prefers Huawei AppGallery when it is among the resolved activities, else falls back to a market URI.
 */
fun buildAppStoreIntent(
    list: List<ResolveInfo>,
    packageName: String,
    referrer: String,
    appGalleryIntent: Intent
): Intent = list.firstOrNull { it.activityInfo.applicationInfo.packageName == "com.huawei.appmarket" }
    ?.let {
        // apply changes the caller's intent object itself rather than a copy.
        appGalleryIntent.apply {
            component = ComponentName(
                it.activityInfo.applicationInfo.packageName,
                it.activityInfo.name
            )
        }
    } ?: Intent(
    Intent.ACTION_VIEW,
    "market://details?id=$packageName$referrer".toUri()
).also {
    it.extraReferrer()
    prepareForStart(it)
}
