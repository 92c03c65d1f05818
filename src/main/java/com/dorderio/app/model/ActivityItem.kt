/*
 * Wraps a resolved activity for display, reading its label, icon and package name once at
 * construction; the content description falls back to empty text without a package name.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.pm.ResolveInfo

open class ActivityItem(context: Context, resolveInfo: ResolveInfo) : HasPackageName {
    override val title = resolveInfo.loadLabel(context.packageManager)?.toString()
    override val icon = resolveInfo.loadIcon(context.packageManager)
    override val packageName = resolveInfo.activityInfo?.packageName
    override val contentDescription get() = packageName ?: ""
    override val iconRes: Int? = null
    override val titleRes: Int? = null
    var tintColor: Int? = null
    var badgeCount: Int? = null
}
