/*
 * Shows a dialog for editing one color either as red, green and blue channels or as hue,
 * saturation and value, with the mode and starting color taken from the "item" argument. onCreate
 * reads that argument and sets rgbMode, which layoutId then uses to pick between the two layouts,
 * so the mode must be decided before the view is built. onViewCreated2 fills the fields and
 * attaches input filters, and applyChanges reads them back on OK or on the keyboard's done action.
 * A changed color is posted as a "cmdColorValueEdited" BusEvent, and the dialog then dismisses.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.hsvToInts
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.popup
import com.dorderio.businesscards.R
import com.dorderio.core.base.currentLocale
import com.dorderio.core.base.localizeInt
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.filterInput
import com.dorderio.core.util.onImeDone
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.percentSign
import com.dorderio.core.util.textString
import com.dorderio.core.util.toIntInRangeOrNull

@Suppress("CanBeVal", "PrivatePropertyName")
class ColorEditor : DialogScreenFragment() {
    private val _title = "Color Editor"

    /**
     * Packed color read by the RGB branch; it stays 0 when the argument was not an Int.
     */
    private var rgbValue = 0

    /**
     * Hue, saturation and value as whole numbers, with saturation and value in percent;
     * applyChanges compares the fields against this to decide whether anything changed.
     */
    private var hsvValues = IntArray(3)

    private var rgbMode = false

    private var editable = true // False when no color value was passed in the arguments

    private val redField by FragmentLazyView<TextView>(this, R.id.etRed)

    private val greenField by FragmentLazyView<TextView>(this, R.id.etGreen)

    private val blueField by FragmentLazyView<TextView>(this, R.id.etBlue)

    private val hueField by FragmentLazyView<TextView>(this, R.id.etHue)

    private val satField by FragmentLazyView<TextView>(this, R.id.etSat)

    private val valField by FragmentLazyView<TextView>(this, R.id.etVal)

    private val satPercentField by FragmentLazyView<TextView>(this, R.id.tvSatPercent) // HSV only

    private val valPercentField by FragmentLazyView<TextView>(this, R.id.tvValPercent) // HSV only

    override val name: String
        get() = _title

    override val layoutId get() = if (rgbMode) R.layout.dialog_edit_rgb else R.layout.dialog_edit_hsv

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An Int opens RGB editing and an IntArray or FloatArray opens HSV editing. A Boolean only
        // chooses the mode, and anything else, null included, falls back to RGB; both of these
        // leave the dialog not editable.
        arguments?.get("item").let {
            when (it) {
                is Int -> {
                    rgbMode = true
                    rgbValue = it
                }
                is IntArray -> {
                    rgbMode = false
                    hsvValues = it
                }
                is FloatArray -> {
                    rgbMode = false
                    hsvValues = hsvToInts(it)
                }
                is Boolean -> {
                    rgbMode = it
                    editable = false
                }
                else -> {
                    rgbMode = true
                    editable = false
                }
            }
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // A dialog that is not editable keeps its fields empty and unfiltered.
        if (!editable)
            return

        if (rgbMode) {
            colorPicker.textField.rgbRed.set(redField)
            colorPicker.textField.rgbGreen.set(greenField)
            colorPicker.textField.rgbBlue.set(blueField)

            // Channels are unpacked from the packed int, so 0xFF3366CC gives red 0x33 (51), green
            // 0x66 (102) and blue 0xCC (204).
            redField.text = rgbValue.shr(16).and(0xFF).localizeInt()
            greenField.text = rgbValue.shr(8).and(0xFF).localizeInt()
            blueField.text = rgbValue.and(0xFF).localizeInt()

            redField.filterInput { sanitizeByteInput(it) }
            greenField.filterInput { sanitizeByteInput(it) }
            blueField.filterInput { sanitizeByteInput(it) }

            // Pressing done on the last field applies the edit just as the OK button does.
            blueField.onImeDone { applyChanges() }
        } else {
            colorPicker.textField.hsvHue.set(hueField)
            colorPicker.textField.hsvSat.set(satField)
            colorPicker.textField.hsvVal.set(valField)

            satPercentField.text = currentLocale().percentSign().toString()
            valPercentField.text = currentLocale().percentSign().toString()

            hueField.text = hsvValues[0].localizeInt()
            satField.text = hsvValues[1].localizeInt()
            valField.text = hsvValues[2].localizeInt()

            hueField.filterInput { sanitizeHueInput(it) }
            satField.filterInput { sanitizeSatInput(it) }
            valField.filterInput { sanitizeValInput(it) }

            valField.onImeDone { applyChanges() }
        }
    }

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(android.R.string.ok) { _, _ -> applyChanges() }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> dismiss() }
    }

    override fun onDialogCreated(d: AlertDialog) {
        popup.button.ok.set(d.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(AlertDialog.BUTTON_NEGATIVE))
    }

    private fun applyChanges() {
        if (rgbMode) {
            // Empty or unparseable fields count as 0.
            val red = redField.textString.parseIntOrNull() ?: 0
            val green = greenField.textString.parseIntOrNull() ?: 0
            val blue = blueField.textString.parseIntOrNull() ?: 0

            // Color.rgb always sets alpha to 0xFF, so the comparison below treats any other alpha
            // in rgbValue as a change.
            val newRgb = Color.rgb(red, green, blue)

            if (editable && newRgb != rgbValue)
                BusEvent("cmdColorValueEdited", count = newRgb).postDelayed()
        } else {
            val humanOrdinalH = hueField.textString.parseIntOrNull() ?: 0
            val humanOrdinalS = satField.textString.parseIntOrNull() ?: 0
            val humanOrdinalV = valField.textString.parseIntOrNull() ?: 0

            // HSVToColor needs saturation and value between 0 and 1, so the percent entries are
            // divided by 100: 200, 50, 80 becomes 200f, 0.5f, 0.8f.
            val newHsv = floatArrayOf(
                humanOrdinalH.toFloat(),
                humanOrdinalS.toFloat() / 100f,
                humanOrdinalV.toFloat() / 100f
            )

            val newEventHsv = intArrayOf(humanOrdinalH, humanOrdinalS, humanOrdinalV)

            // The event is posted only when the whole-number triple differs from the starting
            // values. It carries the packed color, the float HSV and the int HSV.
            if (!newEventHsv.contentEquals(hsvValues)) {
                BusEvent(
                    "cmdColorValueEdited",
                    count = Color.HSVToColor(newHsv),
                    data = newHsv,
                    extra = newEventHsv
                ).postDelayed()
            }
        }

        // The dialog closes whether or not an event was posted.
        dismiss()
    }

    companion object {
        /**
         * Each sanitizer parses the text with a bound (255 for a channel, 360 for hue, 100 for
         * percent) and reformats the number through localizeInt. It returns null whenever
         * toIntInRangeOrNull does.
         */
        fun sanitizeByteInput(value: String): String? {
            return value.toIntInRangeOrNull(255)?.localizeInt()
        }

        private fun sanitizeHueInput(value: String): String? {
            return value.toIntInRangeOrNull(360)?.localizeInt()
        }

        private fun sanitizeSatInput(value: String): String? {
            return value.toIntInRangeOrNull(100)?.localizeInt()
        }

        private fun sanitizeValInput(value: String): String? {
            return value.toIntInRangeOrNull(100)?.localizeInt()
        }
    }
}
