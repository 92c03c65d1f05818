package com.dorderio.app.fragments

import android.content.pm.ResolveInfo
import com.dorderio.app.utilities.App
import java.util.Comparator

class PackageComparator(val preferredPackages: List<String>, val skipDorderioFirst: Boolean) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        val aPackageName = a.activityInfo.packageName
        // Listed packages rank by their list position; unlisted ones rank after them, with
        // Dorderio packages at size and others at size + 1 unless skipDorderioFirst, e.g. two
        // preferred entries give 2 and 3.
        val aIndex = preferredPackages.indexOf(aPackageName).takeIf { it > -1 } ?: (preferredPackages.size + if (skipDorderioFirst || !(aPackageName.startsWith("com.dorderio") || aPackageName == App.DORDERIO.packageName))
            1
        else
            0)

        val bPackageName = b.activityInfo.packageName
        val bIndex = preferredPackages.indexOf(bPackageName).takeIf { it > -1 } ?: (preferredPackages.size + if (skipDorderioFirst || !(bPackageName.startsWith("com.dorderio") || bPackageName == App.DORDERIO.packageName))
            1
        else
            0)

        // Ties keep equal rank, so a stable sort leaves unlisted apps of the same tier in their
        // incoming order.
        return compareValues(aIndex, bIndex)
    }
}
