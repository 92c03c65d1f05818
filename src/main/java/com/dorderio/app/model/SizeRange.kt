/*
 * Holds a size range in some unit; two ranges are equal and hash alike whenever their units match,
 * whatever their bounds.
 */
package com.dorderio.app.model

class SizeRange(var unit: String, var minWidth: Double = 0.0, var maxWidth: Double = 0.0, var minHeight: Double = 0.0, var maxHeight: Double = 0.0) {
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (unit != (other as? SizeRange)?.unit)
                return false
        }

        return true
    }

    override fun hashCode() = unit.hashCode()
}
