/*
 * Sorts BrandKitContent by assetId from highest to lowest, and throws ClassCastException for any
 * other element.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BrandKitContent

class ContentDescendingComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return (p1 as BrandKitContent).assetId.compareTo((p0 as BrandKitContent).assetId)
    }
}
