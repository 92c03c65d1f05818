package com.dorderio.core.util

import androidx.palette.graphics.Palette
import java.util.Comparator

/** Orders swatches by their HSL saturation (index 1). */
class SaturationComparator<T> : Comparator<Palette.Swatch> {
    override fun compare(a: Palette.Swatch?, b: Palette.Swatch?): Int {
        // Both swatches must be non-null; a null argument throws instead of sorting first or last.
        return compareValues(a!!.hsl[1], b!!.hsl[1])
    }
}
