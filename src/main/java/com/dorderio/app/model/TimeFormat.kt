package com.dorderio.app.model

import androidx.annotation.IntRange
import java.util.Date
import kotlin.math.min

/**
 * @param [msPlaces] Set to 0 to disable milliseconds in the output
 */
fun Long.formatTimeWithMillis(vararg additionalTimes: Long, @IntRange(from = 0, to = 3) msPlaces: Int = 3): String =
    if (msPlaces > 0)
        /**
         * The Long is passed both as a Date and as the raw value alongside the extra times.
         */
        with(AppFlags) { Date(this@formatTimeWithMillis).ms(this@formatTimeWithMillis, min(msPlaces, 3), *additionalTimes) }
    else
        formatTime(*additionalTimes)

fun Long.formatTime(vararg additionalTimes: Long): String = with(AppFlags) { Date(this@formatTime).formatClock(this@formatTime, *additionalTimes) }

/**
 * Parses a date time from a string.
 */
fun String.parseDate(): Date? = with(AppFlags) { this@parseDate.parseDate() }
