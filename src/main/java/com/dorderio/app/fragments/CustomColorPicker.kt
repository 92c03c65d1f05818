/*
 * Lets the user pick a colour through a hue slider, a saturation/value square, a hex field and
 * editor dialogs, and hands it to the host activity as the "item" extra of RESULT_OK. The input
 * paths converge on setColor, setColorHsv and updateViews. setColorHsv moves the two pickers, and
 * updateViews writes the preview, currentColor, hsv and the text labels. Moving a picker or
 * writing the hex field in code fires the same listeners that a user change fires. So one-shot
 * suppress flags are raised just before such writes and cleared by the listener that consumes
 * them, which breaks the feedback loop.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.TextView
import com.azeesoft.lib.colorpicker.ColorPickerCompatScrollView
import com.azeesoft.lib.colorpicker.HuePicker
import com.azeesoft.lib.colorpicker.SatValPicker
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.defaultColors
import com.dorderio.app.utilities.replaceColor
import com.dorderio.app.utilities.toHsvIntArray
import com.dorderio.app.utilities.editor.onSeekBarChange
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.appLocale
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.defaultBackgroundColorOfFragment
import com.dorderio.core.base.localizeInt
import com.dorderio.core.base.parseHexColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.filterTextChanges
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.percentSign
import com.dorderio.core.util.setLongClickToastRes
import com.dorderio.core.util.textString
import com.dorderio.core.util.toHsv
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgument
import java.util.concurrent.CancellationException

class CustomColorPicker : ScreenFragment() {
    override val screen = Screen.CUSTOM_COLOR_PICKER
    override val layoutRes get() = R.layout.fragment_custom_color_picker

    private val pickButton: View by FragmentLazyView<View>(this, R.id.bPick)
    private val noColorButton: View by FragmentLazyView<View>(this, R.id.bNoColor)
    private val hsvButton: View by FragmentLazyView<View>(this, R.id.bHsv)
    private val rgbButton: View by FragmentLazyView<View>(this, R.id.bRgb)
    private val clearHexButton: View by FragmentLazyView<View>(this, R.id.bClear)
    private val hexField: TextView by FragmentLazyView<TextView>(this, R.id.etHex)
    private val huePicker: HuePicker by FragmentLazyView<HuePicker>(this, R.id.huePicker)
    private val satValPicker: SatValPicker by FragmentLazyView<SatValPicker>(this, R.id.satValPicker)
    private val oldColorPreview: View by FragmentLazyView<View>(this, R.id.vOldColorPreviewBox)
    private val oldColorPreviewFrame: View by FragmentLazyView<View>(this, R.id.flOldColorPreviewBox)
    private val arrowRight: View by FragmentLazyView<View>(this, R.id.ivArrowRight)
    private val scrollView: ColorPickerCompatScrollView by FragmentLazyView<ColorPickerCompatScrollView>(this, R.id.sv)
    private val hueLabel: TextView by FragmentLazyView<TextView>(this, R.id.tvHue)
    private val satLabel: TextView by FragmentLazyView<TextView>(this, R.id.tvSat)
    private val valLabel: TextView by FragmentLazyView<TextView>(this, R.id.tvVal)
    private val redLabel: TextView by FragmentLazyView<TextView>(this, R.id.tvRed)
    private val greenLabel: TextView by FragmentLazyView<TextView>(this, R.id.tvGreen)
    private val blueLabel: TextView by FragmentLazyView<TextView>(this, R.id.tvBlue)
    private val newColorPreview: View by FragmentLazyView<View>(this, R.id.vNewColorPreviewBox)
    private val noColorCircle: View by FragmentLazyView<View>(this, R.id.ivNoColorCircle)

    /** If we have to set the hue in code then onHueChanged will be fired **/
    private var suppressHueUpdate = false
    /**
     * Each suppress flag is one-shot: it is set right before a programmatic change and reset by
     * the first listener call that sees it. It must only be raised when that listener is sure to
     * fire, otherwise it swallows the user's next change. This one keeps the hue label from being
     * rewritten.
     */
    private var suppressHueLabelUpdate = false
    /**
     * Makes the next sat/val selection callback skip updateViews, so moving the pickers in
     * setColorHsv does not overwrite the preview and labels already set from the exact colour.
     */
    private var suppressSatValUpdate = false
    /**
     * Raised by updateViews before it writes the hex field, so the filter passes that text through
     * without parsing it back into setColor.
     */
    private var suppressHexUpdate = false

    /**
     * Colour returned by the pick button; written by setColor and updateViews.
     */
    var currentColor = 0
    var disableNoColorOption = false

    /**
     * Integer HSV of the colour last given to updateViews; this is what the HSV button sends to
     * the editor dialog.
     */
    private var hsv = IntArray(3)

    /**
     * When true, picking also adds the colour to the recent colours.
     */
    var showBrandKitAndAddToRecent = true

    /**
     * Either flag may be overridden by an argument; a missing key keeps the field's current value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBrandKitAndAddToRecent = ensureArguments().getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        disableNoColorOption = ensureArguments().getBoolean("argDisableNoColorOption", disableNoColorOption)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        colorPicker.button.done.set(pickButton)
        colorPicker.button.noColor.set(noColorButton)
        colorPicker.button.hsv.set(hsvButton)
        colorPicker.button.rgb.set(rgbButton)
        colorPicker.button.clearHex.set(clearHexButton)
        colorPicker.textField.hex.set(hexField)
        colorPicker.slider.hue.set(huePicker)
        colorPicker.slider.satVal.set(satValPicker)

        // An "item" of 0 means there is no previous colour, so the old-colour preview and its
        // arrow are hidden instead of filled.
        val selectedColor = ensureArguments().getInt("item")
        val rgbValidator = Regex("[^0-9A-F]+")

        if (selectedColor != 0)
            oldColorPreview.setBackgroundColor(selectedColor)
        else {
            oldColorPreviewFrame.visibility = View.INVISIBLE
            arrowRight.visibility = View.INVISIBLE
        }

        hexField.filters = arrayOf(InputFilter.AllCaps())
        // AllCaps has already raised the letters. This filter drops every character that isn't a
        // hex digit, keeps at most 8, and applies the colour only when parseHexColor(3) yields
        // one; e.g. "#3a6" becomes "3A6". The cleaned string is returned so the field shows it.
        hexField.filterTextChanges {
            if (suppressHexUpdate) {
                suppressHexUpdate = false
                null
            } else {
                val cleaned = it.replace(rgbValidator, "").let { s ->
                    if (s.length > 8)
                        s.substring(0, 8)
                    else
                        s
                }
                cleaned.parseHexColor(3)?.toInt()?.let { color ->
                    setColor(color)
                }
                cleaned
            }
        }

        clearHexButton.setOnClickListener {
            hexField.setText(null)
        }

        // Dragging the hue redraws the sat/val square for the new hue and rewrites the H label;
        // each part is skipped once when its flag was raised. Errors are logged and cancellation
        // is rethrown.
        huePicker.onSeekBarChange { hue, _ ->
            if (hasActiveView) {
                try {
                    if (suppressHueUpdate)
                        suppressHueUpdate = false
                    else
                        satValPicker.refreshSatValPicker(hue.toFloat())

                    if (suppressHueLabelUpdate)
                        suppressHueLabelUpdate = false
                    else
                        hueLabel.text = "H: ${hue.localizeInt()} °"
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }
            }
        }
        // If the hue bitmap can't be built, a reload is retried one second later, provided the
        // view was still active when the failure was reported.
        huePicker.setBitmapGenerationFailedListener {
            if (hasActiveView)
                runDelayed(1000L) { huePicker?.reloadBitmap() }
        }
        // This fires for user drags and for programmatic moves. After setColorHsv, canUpdateHexVal
        // is false, so the hex field and RGB labels keep their value even if updateViews runs. It
        // is reset to true afterwards so the next user drag updates them again.
        satValPicker.setOnColorSelectedListener { color, _ ->
            if (hasActiveView) {
                try {
                    if (suppressSatValUpdate)
                        suppressSatValUpdate = false
                    else
                        updateViews(color, updateHexVal = satValPicker.isCanUpdateHexVal())

                    satValPicker.setCanUpdateHexVal(true)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }
            }
        }

        huePicker.setColorPickerCompatScrollView(scrollView)
        satValPicker.setColorPickerCompatScrollView(scrollView)

        // Both editor buttons open the same dialog: the HSV one passes the integer hsv array, and
        // the RGB one passes the packed currentColor.
        hsvButton.setOnClickListener {
            toolbarActivity?.let {
                val dialog = DialogScreen.COLOR_EDITOR.create()
                dialog.withArgument("item" to hsv)
                it.showDialog(dialog)
            }
        }

        rgbButton.setOnClickListener {
            toolbarActivity?.let {
                val dialog = DialogScreen.COLOR_EDITOR.create()
                dialog.withArgument("item" to currentColor)
                it.showDialog(dialog)
            }
        }

        // Returns currentColor to the calling activity and closes it.
        pickButton.setOnClickListener {
            if (showBrandKitAndAddToRecent)  // Add to the recent colors
                currentColor.addToRecentColors()

            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("item", currentColor))
            activity?.finish()
        }

        if (disableNoColorOption)
            noColorButton.visibility = View.GONE
        else {
            noColorCircle.background.replaceColor(Color.WHITE, defaultBackgroundColorOfFragment(this), activity)
            noColorButton.setLongClickToastRes(R.string.transparent)
            // No-colour returns 0, the same value that means "no previous colour" on the way in.
            noColorButton.setOnClickListener {
                activity?.setResult(Activity.RESULT_OK, Intent().putExtra("item", 0))
                activity?.finish()
            }
        }

        // Skip grey colors: try the default colors in order, then fall back to the accent color
        var matchingColor = selectedColor
        // Walks forward until it holds a non-zero colour whose red, green and blue are not all
        // equal. The default palette is loaded at most once and only if the selected colour fails
        // the check. If every entry fails, the accent colour is taken without checking it. E.g.
        // 0xFF808080 has R=G=B=0x80, so defaultColors()[0] is tried next.
        var palette: List<Int>? = null
        var index = 0
        while (true) {
            if (matchingColor != 0) {
                val green = matchingColor shr 8 and 0xff
                if ((matchingColor shr 16 and 0xff) != green || green != (matchingColor and 0xff))
                    break
            }
            val colors = palette ?: defaultColors().also { palette = it }
            if (index >= colors.size) {
                matchingColor = accentColorOfFragment(this)
                break
            }
            matchingColor = colors[index++]
        }

        val hsv = matchingColor.toHsv()

        // A colour too pale or too dark to show its hue on the pickers is pushed to full
        // saturation and value at the same hue; e.g. 0xFF1A0000 has V≈0.10, so it becomes
        // 0xFFFF0000.
        if (hsv[1] < 0.2 || hsv[2] < 0.2) {
            hsv[1] = 1f  // S
            hsv[2] = 1f  // V

            matchingColor = Color.HSVToColor(hsv)
        }

        // When the selected colour was replaced, the preview, labels and currentColor show the
        // selected colour, and only the pickers move to the substitute. The hue label is
        // suppressed whenever that move changes the hue, so it isn't set to the substitute's hue.
        // Otherwise everything comes from matchingColor, so an empty selection starts on a palette
        // or accent colour.
        if (selectedColor != matchingColor && selectedColor != 0) {
            updateViews(selectedColor)
            suppressHueLabelUpdate = huePicker.progress != Math.rint(matchingColor.toHsv()[0].toDouble()).toInt()
            setColorHsv(matchingColor)
        } else
            setColor(matchingColor)
    }

    /**
     * This is the one writer of the preview, currentColor, hsv and the S, V, hex and RGB labels; H
     * is written only by the hue listener. By default hsv is the integer form of color, with S and
     * V shown as percentages.
     */
    fun updateViews(color: Int, hsv: IntArray = color.toHsvIntArray(), updateHexVal: Boolean = true) {
        newColorPreview.setBackgroundColor(color)
        currentColor = color
        this.hsv = hsv

        val percent = percentSign(appLocale()).toString()
        satLabel.text = "S: ${hsv[1].localizeInt()} $percent"
        valLabel.text = "V: ${hsv[2].localizeInt()} $percent"

        if (updateHexVal) {
            // The hex text is rewritten only when it doesn't already parse to this colour, so text
            // that already denotes it stays as typed.
            if (hexField.textString.parseHexColor(6) != color) {
                suppressHexUpdate = true
                // Drops the first character of colorToHexOpaque, keeping the text within the
                // field's hex-digit filter.
                hexField.setText(color.colorToHexOpaque.substring(1))
            }

            // E.g. 0xFF3366CC gives R 51, G 102, B 204.
            redLabel.text = "R: ${(color shr 16 and 0xff).localizeInt()}"
            greenLabel.text = "G: ${(color shr 8 and 0xff).localizeInt()}"
            blueLabel.text = "B: ${(color and 0xff).localizeInt()}"
        }
    }

    /**
     * The equality check ends the loop hex filter → setColor → updateViews → hex field, and makes
     * a call with the colour already shown do nothing.
     */
    fun setColor(color: Int) {
        if (currentColor != color) {
            currentColor = color
            setColorHsv(color)
            updateViews(color)
        }
    }

    /**
     * Moves both pickers without touching the labels. The hue is rounded to the slider's integer
     * progress (200.6 → 201), while the square is refreshed with the exact float.
     * suppressHueUpdate is set only when the progress really changes, since otherwise no hue
     * callback would clear it.
     */
    fun setColorHsv(color: Int, hsv: FloatArray = color.toHsv()) {
        satValPicker.setCanUpdateHexVal(false)
        suppressSatValUpdate = true
        val hue = Math.rint(hsv[0].toDouble()).toInt()
        suppressHueUpdate = huePicker.progress != hue

        satValPicker.setSaturationAndValue(hsv[1], hsv[2], false)
        huePicker.setProgress(hue)
        satValPicker.refreshSatValPicker(hsv[0])
    }

    /**
     * Invalidates the hue picker 10 ms after the screen becomes visible so that it is redrawn.
     */
    override fun onUserVisibilityChanged(visibleToUser: Boolean) {
        if (visibleToUser) {
            huePicker.postInvalidateDelayed(10L)
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: BusEvent) {
        // When data is present, it holds the float HSV and extra holds the integer HSV of color.
        // Both are applied as given instead of being recomputed from color. Unlike setColor, this
        // path runs even if the colour is unchanged.
        when (event.command) {
            "cmdColorValueEdited" -> {
                if (hasActiveView) {
                    val color = event.count

                    if (event.data != null) {
                        setColorHsv(color, event.data as FloatArray)
                        updateViews(color, event.extra as IntArray)
                    } else
                        setColor(color)
                }
            }
        }
    }
}
