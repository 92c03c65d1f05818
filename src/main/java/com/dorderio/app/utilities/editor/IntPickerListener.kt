/*
 * Converts SeekBar progress, offset by min, into integer values for a callback that also receives
 * whether the value is final. changingRef is set while the user drags and is read by the text
 * watcher in bindIntPicker, so that watcher skips its parsing while the bar writes tvValue.
 * Dragging updates tvValue on every change but reports to the listener at most once per
 * 1000/updateFps ms. Programmatic changes, such as those the text watcher makes, are reported at
 * once as final.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.BusEvent
import com.dorderio.core.base.dismissKeyboard
import com.dorderio.core.base.localized
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.logDebug
import kotlin.jvm.internal.Ref

/**
 * SeekBar listener for integer pickers.
 *
 * Mirrors the value into [tvValue] while dragging, throttles intermediate updates when
 * [updateFps] is positive and toggles the pull-out panel block while tracking.
 * Progress changes made programmatically are reported as final.
 */
class IntPickerListener(
    private val min: Int,
    private val changingRef: Ref.BooleanRef,
    private val tvValue: TextView?,
    private val updateFps: Int,
    private val listener: (Int, Boolean) -> Unit,
    private val insidePullOutPicker: Boolean
) : SeekBar.OnSeekBarChangeListener {
    private var latestProgressUpdate = 0L
    private var lastValueChangeTime = 0L

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, isFromUser: Boolean) {
        val now = System.currentTimeMillis().also { latestProgressUpdate = it }
        // Progress 0 maps to min, so with min -10 a progress of 15 reports 5.
        val safeInt = progress + min

        if (isFromUser || changingRef.element) {
            tvValue?.let { it.clearFocus(); it.text = safeInt.localized }

            when {
                updateFps <= 0 || now - lastValueChangeTime >= 1000L / updateFps ->
                    notifyIntChanged(safeInt, now)

                else ->
                    runDelayed(1000L / updateFps) {
                        // Only the most recent deferred update fires, and none fires after the
                        // drag ends, because onStopTrackingTouch clears changingRef.
                        if (changingRef.element && now == latestProgressUpdate)
                            notifyIntChanged(safeInt, now)
                    }
            }
        } else
            notifyIntChanged(safeInt, now, true)
    }

    private fun notifyIntChanged(safeInt: Int, now: Long, isFinalValue: Boolean = false) {
        "Value picker update to $safeInt (${now - lastValueChangeTime}ms since last update)".logDebug()

        this.lastValueChangeTime = now
        listener(safeInt, isFinalValue)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        changingRef.element = true
        tvValue?.dismissKeyboard()
        if (insidePullOutPicker)
            BusEvent("cmdBlockPullOutPicker", boolean = true).postDelayed()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        changingRef.element = false
        if (insidePullOutPicker)
            BusEvent("cmdBlockPullOutPicker", boolean = false).postDelayed()
        // The final value is reported first as non-final. After one throttle interval, or 0 ms
        // when updateFps is 0 or less, it is shown in tvValue and reported as final.
        val safeInt = seekBar.progress + min
        "Value picker update final to $safeInt".logDebug()

        listener(safeInt, false)

        runDelayed(if (updateFps > 0) 1000L / updateFps else 0L) {
            applyIntValue(tvValue, safeInt, listener)
        }
    }

    private fun applyIntValue(tvValue: TextView?, safeInt: Int, listener: (Int, Boolean) -> Unit) {
        tvValue?.text = safeInt.localized
        listener(safeInt, true)
    }
}
