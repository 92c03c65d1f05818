package com.dorderio.app.utilities.editor

/**
 * How finely a duration slider moves and how many decimal places of a second its field shows:
 * to the millisecond, or in half seconds.
 */
enum class MsPlacesAccuracy(val msPerStep: Long, val places: Int) {
    MS(1L, 3),
    MS_500(500L, 1)
}
