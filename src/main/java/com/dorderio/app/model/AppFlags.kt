/*
 * Formats millisecond durations as clock strings with a fractional-second tail, and parses such
 * strings back into Dates. Both directions treat a Date's millisecond value as elapsed time,
 * because each shared format is set to UTC and, when the device uses 12 hours, rewritten to a 24
 * hour pattern. ms builds the fraction itself and hands whole minutes and hours to formatClock.
 * parseDate tries epoch seconds first, then TIME_FORMAT, then TIME_FORMAT_US. The init block fills
 * TIME_FORMAT through resetTimeFormat.
 */
package com.dorderio.app.model

import androidx.annotation.IntRange
import com.dorderio.app.utilities.appLocale
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.localized
import com.dorderio.core.base.use24HourFormat
import com.dorderio.core.util.runCancellableCatching
import com.dorderio.core.util.sanitizeNumberString
import com.dorderio.core.util.toIntegerOrNull
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object AppFlags {
    private val nonDigitsOrColon by lazy { Regex("""[^0-9:\p{Digit}]+""") }
    private val digits by lazy { Regex("""[0-9\p{Digit}]+""") }
    private val nonDigits by lazy { Regex("""[^0-9\p{Digit}]+""") }
    /**
     * Matches a run of two or more non-digits and captures the first one, so parseDate can shrink
     * the run to that single character.
     */
    private val nonDigitRun by lazy { Regex("""([^0-9\p{Digit}])[^0-9\p{Digit}]+""") }
    private val amPmRegex by lazy { Regex(" ?a ?") }

    /**
     * Fixed US pattern, used as the last parsing fallback for colon-separated clocks.
     */
    @JvmField
    val TIME_FORMAT_US: DateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).to24HourFormat()

    /**
     * Holds the default locale and use24HourFormat as they were at the last resetTimeFormat call.
     */
    lateinit var TIME_FORMAT: DateFormat

    init {
        resetTimeFormat()
    }

    val decimalSeparator: Char get() = decimalFormatSymbols.decimalSeparator
    val zeroDigit: Char get() = decimalFormatSymbols.zeroDigit

    /**
     * Additional times let several values share one layout: if any of them reaches a minute, all
     * use the clock form, and single-digit seconds are padded to match a two-digit one.
     */
    fun Date.ms(time: Long, @IntRange(from = 1, to = 3) msPlaces: Int, vararg additionalTimes: Long): String {
        val remainderMs = time % 1_000L
        val remainderSeparator = decimalSeparator
        val zeroString = zeroDigit.toString()
        // Zero padding keeps the place value of the fraction; for example, remainder 7 gives two
        // zeros and ".007".
        val leadingZeros = zeroString.repeat(
            if (remainderMs == 0L && msPlaces == 1)
                 0
            else if (remainderMs < 10)
                2
            else if (remainderMs < 100)
                1
            else
                 0
        )
        val remainderMsRounded = if (msPlaces < 1 || msPlaces > 2 || remainderMs % 10 > 0) // 3 places requested or the last digit is significant
            remainderMs.localized() // keep the full remainder
        else if (msPlaces != 2 && remainderMs % 100 <= 0) // 1 place requested and only the first digit is significant
            (remainderMs / 100.0).roundToLong().localized()
        else // keep the first 2 digits
            (remainderMs / 10.0).roundToLong().localized()
        // With "." as separator and msPlaces 1, remainder 500 gives ".5" and remainder 120 gives
        // ".12", so only trailing zeros are dropped.
        val remainder = "$remainderSeparator$leadingZeros${remainderMsRounded}"

        // Under a minute the receiver is not formatted; only the seconds of time are printed
        // before the fraction.
        return if (TimeUnit.MILLISECONDS.toMinutes(time) == 0L && additionalTimes.all { TimeUnit.MILLISECONDS.toMinutes(it) == 0L }) {
            val s = TimeUnit.MILLISECONDS.toSeconds(time)
            // Pad single digit seconds only when another time has two digit seconds
            if (s < 10 && additionalTimes.any { TimeUnit.MILLISECONDS.toSeconds(it) >= 10 }) {
                val sLead = "$zeroDigit${s.localized()}"
                "$sLead$remainder"
            } else {
                val sLead = s.localized()
                "$sLead$remainder"
            }
        } else formatClock(time, *additionalTimes) + remainder
    }

    /**
     * @return The date formatted with [TIME_FORMAT], without the leading hour field when neither `time` nor any of `additionalTimes` reaches an hour
     */
    fun Date.formatClock(time: Long, vararg additionalTimes: Long): String {
        return TIME_FORMAT.format(this)
            .run {
                // The hour test reads the time argument, not the receiver.
                if (TimeUnit.MILLISECONDS.toHours(time) == 0L && additionalTimes.all { additionalMs -> TimeUnit.MILLISECONDS.toHours(additionalMs) == 0L }) {
                    // Removes the first digit run and then the separator after it, so "00:05:30"
                    // becomes "05:30".
                    nonDigits.replaceFirst(digits.replaceFirst(this, ""), "")
                } else this
            }
    }

    private fun DateFormat.to24HourFormat(): DateFormat {
        var format = this

        // Switch to a 24 hour pattern unless the device already uses one
        if (!use24HourFormat && format is SimpleDateFormat) {
            // Rewrites "h:mm:ss a" as "HH:mm:ss", and turns a "hh" field into "HH" as well.
            val pattern = format.toPattern()
                .replace(amPmRegex, "")
                .replace("hh", "h")
                .replace("h", "HH")

            // The rebuilt format uses the app locale but copies number and symbol settings from
            // the original.
            val f = SimpleDateFormat(pattern, appLocale())
            f.numberFormat = format.numberFormat
            f.dateFormatSymbols = format.dateFormatSymbols

            format = f
        }

        // Format in UTC so that no zone offset is applied
        format.timeZone = TimeZone.getTimeZone("UTC")

        return format
    }

    fun String.parseDate(): Date? {
        // Runs of separators shrink to their first character, so "1 : 30" becomes "1 30". A null
        // result from sanitizeNumberString makes the whole parse return null.
        val sanitized = nonDigitRun.replace(this, "$1").sanitizeNumberString() ?: return null
        // The fraction is what follows the locale decimal separator, else '.', else ','. With none
        // of these it is empty.
        val fraction = sanitized.substringAfter(decimalSeparator, sanitized.substringAfter('.', sanitized.substringAfter(',', "")))
        // Scales the fraction to milliseconds: "5" is 500 and "25" is 250. Longer fractions are
        // rounded from their first four digits, so "1236" gives 124. A fraction that is not
        // numeric returns null.
        val fractionMs = when (fraction.length) {
            0 -> 0
            1 -> fraction.toIntegerOrNull()?.let { it * 100 }
            2 -> fraction.toIntegerOrNull()?.let { it * 10 }
            3 -> fraction.toIntegerOrNull()
            else -> fraction.substring(0, 4).toIntegerOrNull()?.let { (it / 10.0).roundToInt() }
        } ?: return null
        val wholePart = sanitized.substringBefore(decimalSeparator, sanitized.substringBefore('.', sanitized.substringBefore(',')))

        // Try epoch seconds first, then the localized time format, then an H:mm:ss clock
        val asEpoch = runCancellableCatching { Date(wholePart.toLong() * 1000) }.getOrElse {
            runCancellableCatching { TIME_FORMAT.parse(wholePart) }.getOrElse {
                var sanitizedTime = nonDigitsOrColon.replace(wholePart, ":").trim { it == ':' }
                // Missing fields are prepended as zeros until there are two colons, so "5:30"
                // becomes "00:5:30".
                while (sanitizedTime.count { char -> char == ':' } < 2) sanitizedTime = "00:$sanitizedTime"

                runCancellableCatching { TIME_FORMAT_US.parse(sanitizedTime) }.getOrNull()
            }
        }

        // The fraction is added after parsing because every parser sees only the whole part.
        asEpoch?.apply { time += fractionMs }

        return asEpoch
    }

    /**
     * Rebuilds TIME_FORMAT from the current default locale; all later formatting and parsing use
     * the new instance.
     */
    fun resetTimeFormat() {
        TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM)
            .to24HourFormat()
    }
}
