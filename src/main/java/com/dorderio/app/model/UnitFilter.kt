package com.dorderio.app.model

/**
 * Which paper sizes the format lists show, by the unit the sizes are given in. The first entry is
 * the default; the stored form is the lower-case name ("in", "mm", "all_sizes").
 */
enum class UnitFilter(val title: String, val includedUnits: Set<String>) {
    IN("Inches", setOf("in", "px")),
    MM("Millimeters", setOf("mm", "cm", "px")),
    ALL_SIZES("All sizes", setOf("in", "mm", "cm", "px"));

    fun toPrefString(): String = name.lowercase()
}
