/*
 * Orders palette swatches by population with the largest first, because b is compared against a.
 */
package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

class PopulationDescendingComparator : Comparator<Palette.Swatch> {
    override fun compare(a: Palette.Swatch, b: Palette.Swatch): Int = b.population.compareTo(a.population)
}
