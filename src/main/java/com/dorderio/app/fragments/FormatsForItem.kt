/*
 * Looks up a share item's formats entry, keyed by formatsKey from its ResolveInfo.
 */
package com.dorderio.app.fragments

import androidx.fragment.app.FragmentActivity
import com.dorderio.core.fragment.TitledIconInfo

fun ExportOptions.formatsForItem(activity: FragmentActivity, item: TitledIconInfo) =
    formats[formatsKey(activity, (item as ExportOptions.ShareItem).resolveInfo)]
