package com.dorderio.core.util

import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps the list's content no wider than the screen's shorter side and centered, by padding both
 * sides once the list is laid out (as on a phone in landscape).
 */
fun RecyclerView.centerContent() {
    doOnLayout {
        val metrics = resources.displayMetrics
        val contentWidth = min(metrics.widthPixels, metrics.heightPixels)
        val side = max(0, (width - contentWidth) / 2)
        setPaddingRelative(side, paddingTop, side, paddingBottom)
        clipToPadding = false
    }
}
