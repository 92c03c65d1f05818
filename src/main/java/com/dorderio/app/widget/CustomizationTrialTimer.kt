/*
 * Shows how long remains until a company's customization trial expires as a countdown in a
 * TextView, refreshed once a second while the view lifecycle is at least STARTED. Implementers
 * supply the company, the view, and a UTC calendar and time format, which the two helpers can
 * create. startTimer renders once and then loops, recomputing from the clock on each tick.
 * Rendering writes whole days plus a time of day, and swaps the colors only when the urgency tier
 * changes, using the view tag as a record of the current tier.
 */
package com.dorderio.app.widget

import android.annotation.SuppressLint
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dorderio.app.model.Company
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.logThrowable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.max

interface CustomizationTrialTimer {
    var company: Company?

    // A new UTC calendar on each call
    fun createUtcCalendar(): Calendar = Calendar.getInstance().apply { timeZone = TimeZone.getTimeZone("UTC") }

    // A new UTC time format on each call
    fun createUtcTimeFormat(): DateFormat = DateFormat.getTimeInstance().apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    var timeCalendar: Calendar
    var timeFormat: DateFormat
    val timerView: TextView?

    private fun computeRemainingMillis(): Long {
        // A missing company or expiry counts as zero remaining, and a past expiry is clamped to
        // zero, so the display never shows negative time.
        val expiryMs = company?.customizationTrialExpiryMs?.toLong()
        val remaining = if (expiryMs != null) expiryMs - System.currentTimeMillis() else 0L
        return max(0L, remaining)
    }

    suspend fun startTimer(scope: CoroutineScope, viewLifecycleOwner: LifecycleOwner) {
        var remainingMs = computeRemainingMillis()
        // Rendering before the loop means an expired trial still shows zero, in red.
        applyRemainingMillis(remainingMs)

        if (remainingMs > 0) {
            // The block is cancelled on STOP and rerun on START. Each tick reads the clock afresh,
            // so missed ticks cause no drift, and once zero is reached a restart does nothing.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    while (remainingMs > 0) {
                        delay(1_000)
                        remainingMs = computeRemainingMillis()
                        applyRemainingMillis(remainingMs)
                    }
                } catch (t: Throwable) {
                    // Cancellation is rethrown so the lifecycle can stop the loop; any other error
                    // is logged and ends the countdown.
                    if (t is CancellationException) throw t
                    // Error level, with stack trace
                    logThrowable(6, t)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun applyRemainingMillis(remainingMs: Long) {
        val totalDays = TimeUnit.MILLISECONDS.toDays(remainingMs).toInt()
        // In UTC, the remaining millis read as a date give the time left after whole days. For
        // example, 90,061,000 ms gives 1 day and the time 01:01:01.
        timeCalendar.timeInMillis = remainingMs
        timerView?.text = "${getQuantityStringWithArgs(R.plurals.p_days, totalDays)} ${timeFormat.format(timeCalendar.time)}"

        // More than 3 days is green, 1 to 3 days is orange, and under one day is red. For example,
        // 3 days 23 h gives totalDays 3, which is orange.
        val colorString = if (totalDays > 3)
            R.string.timer_green
        else if (totalDays > 0)
            R.string.timer_orange
        else
            R.string.timer_red
        val colorName = getStringRes(colorString)

        if (colorName != timerView?.tag) {
            timerView?.run {
                tag = colorName
                setBackgroundResource(
                    when (colorString) {
                        R.string.timer_green -> R.drawable.timer_green
                        R.string.timer_orange -> R.drawable.timer_orange
                        else -> R.drawable.timer_red
                    }
                )
                setTextColor(
                    resolveColor(
                        context,
                        when (colorString) {
                            R.string.timer_green -> R.color.timer_green
                            R.string.timer_orange -> R.color.timer_orange
                            else -> R.color.timer_red
                        }
                    )
                )
            }
        }
    }
}
