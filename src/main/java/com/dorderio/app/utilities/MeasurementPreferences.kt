package com.dorderio.app.utilities

import com.dorderio.app.model.UnitFilter
import java.util.Locale

/**
 * The units the user measures sizes in, from the unit filter picked on the formats screen.
 */
class MeasurementPreferences(private val unitFilter: UnitFilter) {
    /**
     * The print units (pixels left out) of the filter, the one usual where the user lives first:
     * inches in the United States, Liberia and Myanmar, millimetres elsewhere.
     */
    fun printUnits(): List<String> {
        val usual = if (Locale.getDefault().country.uppercase(Locale.ROOT) in INCH_COUNTRIES) "in" else "mm"
        return unitFilter.includedUnits.filter { it != "px" }.sortedBy { if (it == usual) 0 else 1 }
    }

    private companion object {
        val INCH_COUNTRIES = setOf("US", "LR", "MM")
    }
}

fun measurementPreferences(): MeasurementPreferences = MeasurementPreferences(getSelectedUnitFilter())
