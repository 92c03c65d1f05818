/*
 * Converts SeekBar progress, kept in tenths and offset by min, into float values for a callback
 * that also receives whether the value is final. While the user drags, values are rounded to whole
 * numbers, shown in tvValue and throttled to updateFps. Programmatic progress changes are reported
 * as final with their tenth kept. changingRef is set while dragging and is read by the text
 * watcher in bindFloatPicker so it skips its parsing. That watcher raises inputChangingRef around
 * its own progress writes so they are not reported a second time here.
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
import kotlin.math.roundToInt

/**
 * SeekBar listener for float pickers whose internal progress is expressed in tenths.
 *
 * While dragging the value is rounded to a whole number, mirrored into [tvValue] and
 * throttled when [updateFps] is positive. Progress changes made programmatically are
 * reported as final unless they come from the manual text input.
 */
class FloatPickerListener(
    private val min: Int,
    private val changingRef: Ref.BooleanRef,
    private val tvValue: TextView?,
    private val updateFps: Int,
    private val inputChangingRef: Ref.BooleanRef,
    private val listener: (Float, Boolean) -> Unit,
    private val insidePullOutPicker: Boolean
) : SeekBar.OnSeekBarChangeListener {
    private var latestProgressUpdate = 0L
    private var lastValueChangeTime = 0L

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, isFromUser: Boolean) {
        val now = System.currentTimeMillis().also { latestProgressUpdate = it }
        // For example, progress 25 with min -10 gives 1.5, which rounds to 2 while dragging.
        val asDouble = (progress + min) / 10.0
        val value: Number = if (isFromUser || changingRef.element)
            asDouble.roundToInt()
        else
            asDouble

        if (isFromUser || changingRef.element) {
            tvValue?.let { it.clearFocus(); it.text = value.toInt().localized }

            when {
                // With updateFps 10 the interval is 100 ms, so a change within 100 ms of the last
                // report is deferred. The deferred call runs only if dragging continues and no
                // newer progress arrived in between.
                updateFps <= 0 || now - lastValueChangeTime >= 1000L / updateFps ->
                    notifyFloatChanged(value, now)

                else ->
                    runDelayed(1000L / updateFps) {
                        if (changingRef.element && now == latestProgressUpdate)
                            notifyFloatChanged(value, now)
                    }
            }
        } else if (!inputChangingRef.element)
            // A change that is neither from the user nor from the text input keeps its tenth, so
            // progress 13 with min 0 is reported as 1.3 and final.
            notifyFloatChanged(value, now, true)
    }

    private fun notifyFloatChanged(asDouble: Number, now: Long, isFinalValue: Boolean = false) {
        "Value picker update to $asDouble (${now - lastValueChangeTime}ms since last update)".logDebug()

        this.lastValueChangeTime = now
        listener(asDouble.toFloat(), isFinalValue)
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

        // Ending a drag reports the rounded value as non-final at once. After one throttle
        // interval it writes the value to tvValue and reports it as final.
        val safeInt = ((seekBar.progress + min) / 10.0).roundToInt()

        "Value picker update final to $safeInt".logDebug()

        listener(safeInt.toFloat(), false)

        runDelayed(if (updateFps > 0) 1000L / updateFps else 0L) {
            applyFloatValue(tvValue, safeInt, listener, safeInt.toFloat())
        }
    }

    private fun applyFloatValue(tvValue: TextView?, safeInt: Int, listener: (Float, Boolean) -> Unit, v: Float) {
        tvValue?.text = safeInt.localized
        listener(v, true)
    }
}
