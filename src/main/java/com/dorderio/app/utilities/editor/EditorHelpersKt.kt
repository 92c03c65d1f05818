@file:JvmName("EditorHelpersKt")

package com.dorderio.app.utilities.editor

import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.TimeInputFormat
import com.dorderio.app.model.formatTimeWithMillis
import com.dorderio.app.model.parseDate
import com.dorderio.app.utilities.LocalizedDateTimeKeyListener
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.emptyJsonObject
import com.dorderio.app.utilities.hasWideLayout
import com.dorderio.app.utilities.isDorderio
import com.dorderio.businesscards.R
import com.dorderio.core.base.activity
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.dismissKeyboard
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.localizeDouble
import com.dorderio.core.base.localizeDoubleWithSeparator
import com.dorderio.core.base.localized
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.addAfterTextChangedWithPreviousListener
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logIt
import com.dorderio.core.util.parseDoubleInRange
import com.dorderio.core.util.parseDoubleUpTo
import com.dorderio.core.util.parseIntInRange
import com.dorderio.core.util.parseIntUpTo
import com.dorderio.core.util.singleLine
import com.dorderio.core.util.textString
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_UPDATE_FPS = 10

const val TEXT_DEBOUNCE_MS = 250L

const val PICKER_STEP = 1

const val MIN_LETTER_SPACING = -10

const val MIN_LINE_SPACING = -10

const val MIN_OPACITY = 0

const val MIN_SHADOW_OFFSET = -5

const val MIN_SHADOW_BLUR = 0

const val MIN_STROKE_WIDTH = 0

const val MIN_CORNER_RADIUS = 0

const val MIN_ROTATION = 0

const val MAX_STROKE_WIDTH = 10

const val MIN_FONT_SIZE = 0

const val ZERO_MS = 0L

const val MS_PER_SECOND = 1000L

const val MAX_MS_OF_SECOND = 999

const val MAX_SHADOW_OFFSET = 200

const val MAX_LETTER_SPACING = 300

const val MAX_LINE_SPACING = 300

const val MAX_FONT_SIZE = 300

const val MAX_SHADOW_BLUR = 200

const val MAX_OPACITY = 100

const val MAX_CORNER_RADIUS = 50

const val DEFAULT_DURATION_MS = 30000L

const val MAX_TIME_OF_DAY_MS = 86399999L

val EDITOR_IGNORED_URLS = arrayOf(
    "/assets/build/", "fonts.googleapis.com/", "/gtm.js?id=", "/all.js",
    "/analytics.js", "/doescoverpageexist", "/favicon", "/api/user/current", "/business/users/me",
    "/logos/editor_logo.png", "/logos/webrand-logo.png", "/impression.php/", "/connect/xd_arbiter/",
    "/connect/ping?client_id=", "/library/fonts", "/api/page/by_pagenumber", "/api/management/formatgroups",
    "/r/collect", "/ads/ga-audiences", "/brand/companies", "/brand/designs"
)

/**
 * Converts a raw millisecond value to a SeekBar progress integer for the
 * given [accuracy], rounding to the nearest integer.
 */
fun msToProgress(ms: Long, accuracy: MsPlacesAccuracy) =
    if (accuracy == MsPlacesAccuracy.MS) ms.toInt() else (ms.toDouble() / accuracy.msPerStep).roundToInt()

/**
 * Converts a SeekBar [progress] integer back to a raw millisecond value for
 * the given [accuracy].
 */
fun progressToMs(progress: Int, accuracy: MsPlacesAccuracy) =
    if (accuracy == MsPlacesAccuracy.MS) progress.toLong() else progress * accuracy.msPerStep

// region Picker Widget Binding
/**
 * Binds an integer picker composed of this [SeekBar] and an optional editable
 * [tvValue] to the given ranges and [listener].
 *
 * @param tvValue         Optional displayed value that can be tapped to edit manually.
 * @param min             Minimum display value; the bar progress is offset to [min].
 * @param max             Maximum display value.
 * @param manualInputMax  Upper bound enforced in the manual text-input path (defaults to [max]).
 * @param current         Initial value.
 * @param insidePullOutPicker  True when this picker lives inside the pull-out panel;
 *                        controls focus-blocking behaviour.
 * @param updateFps       Callback rate in Hz while dragging. A positive value throttles
 *                        intermediate updates to this rate; values less than or equal to 0
 *                        notify on every change.
 * @param contentDescription  Accessibility label applied to the bar.
 * @param listener        Callback receiving (value, isFinalValue).
 * @return The [TextWatcher] attached to [tvValue] when it is an [EditText], or `null`
 *         if [tvValue] is not an [EditText] or was not provided.
 */
fun SeekBar.bindIntPicker(
    tvValue: TextView? = null,
    min: Int = 0,
    max: Int = this.max,
    manualInputMax: Int = max,
    current: Int? = null,
    insidePullOutPicker: Boolean = false,
    updateFps: Int = DEFAULT_UPDATE_FPS,
    contentDescription: String? = null,
    listener: (value: Int, isFinalValue: Boolean) -> Unit
): TextWatcher? {
    // Shared with IntPickerListener; true while the bar is being dragged so the text the listener
    // writes into tvValue is not parsed back as manual input.
    val changing = Ref.BooleanRef()

    if (contentDescription != null)
        this.contentDescription = contentDescription

    // Detach the previous listener first so setting max and progress below does not fire callbacks
    // from an earlier binding.
    setOnSeekBarChangeListener(null)
    // The bar runs from 0 to max - min, e.g. min -10 and max 300 give bar max 310, with value 0 at
    // progress 10.
    this.max = max - min

    if (current != null) {
        tvValue?.text = current.localized
        progress = current - min
    }

    val tvWatcher: TextWatcher? = if (tvValue !is EditText)
        null
    else {
        // The signed flag is added only when negative values are reachable.
        tvValue.inputType = if (min < 0) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_NUMBER

        val watcher = tvValue.addAfterTextChangedListener {
            if (!changing.element) {
                val asInt = if (min < 0) it.parseIntInRange(min, manualInputMax) else it.parseIntUpTo(manualInputMax)
                val localized = asInt?.localized

                // Only text that is already in canonical localized form is applied, so partial or
                // padded input does not move the bar.
                if (asInt != null && localized == it) { // As opposed to "09"
                    // Values below min can only arrive when min is positive; they report min and
                    // leave the bar where it is.
                    val v = if (asInt >= min)
                        asInt.also { value -> progress = value - min }
                    else
                        min // Won't set the progress as we don't want this callback

                    listener(v, true)
                }

                // Returns the canonical text for the typed value, or null while the bar is
                // dragging.
                localized
            } else null
        }

        tvValue.setupTextFieldFocus(insidePullOutPicker)
        watcher
    }

    setOnSeekBarChangeListener(IntPickerListener(min, changing, tvValue, updateFps, listener, insidePullOutPicker))

    return tvWatcher
}

/**
 * Posts the command that blocks or unblocks the pull-out picker while the user
 * interacts with a slider or text field.
 */
private fun showBlockPullOutPicker(blocked: Boolean) {
    // Delayed post so the block follows the focus or touch change that caused it.
    BusEvent("cmdBlockPullOutPicker", boolean = blocked).postDelayed()
}

/**
 * Returns the editor flag [valuePath] from the pushed config, or false when it is missing.
 */
fun isEditorFeatureEnabled(valuePath: String): Boolean {
    // A missing config is logged but still treated as a disabled flag.
    if (Dorderio.pushData == null)
        Exception("Config missing, disabling $valuePath").logIt()

    return Dorderio.pushData?.optJSONObject("editor")?.optBoolean(valuePath, false) ?: false
}

/**
 * Handles focus transitions for editor text fields embedded in seek-bar rows.
 *
 * - On losing focus the soft keyboard is dismissed.
 * - When [insidePullOutPicker] is true the pull-out panel lock is engaged/released
 *   to prevent accidental panel slides while the user is typing.
 * - [onFocusChange] is forwarded last so callers can react to both states.
 */
private fun onEditorFocusChanged(
    insidePullOutPicker: Boolean,
    onFocusChange: ((hasFocus: Boolean) -> Unit)?,
    v: View,
    hasFocus: Boolean
) {
    val act = v.context.activity
    // Skip hiding the keyboard once the activity is gone; it is only hidden when focus is lost.
    if (act != null && !act.isDestroyed && !hasFocus)
        act.hideKeyboard(v)

    if (insidePullOutPicker)
        showBlockPullOutPicker(hasFocus)

    onFocusChange?.invoke(hasFocus)
}

/**
 * Configures this text field for editor input: Done IME action without fullscreen
 * editing, single line, and [onEditorFocusChanged] as focus listener.
 */
private fun TextView.setupTextFieldFocus(
    insidePullOutPicker: Boolean,
    onFocusChange: ((hasFocus: Boolean) -> Unit)? = null
) {
    // Done action without the fullscreen extract editor, so the picker stays visible while typing.
    imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE

    singleLine()

    setOnFocusChangeListener { v, hasFocus ->
        onEditorFocusChanged(insidePullOutPicker, onFocusChange, v, hasFocus)
    }
}

/**
 * Binds a picker with one decimal place composed of this [SeekBar] and an optional editable
 * [tvValue]. The bar progress is expressed in tenths of the displayed value.
 */
fun SeekBar.bindFloatPicker(
    tvValue: TextView? = null,
    min: Int = 0,
    max: Int = this.max,
    manualInputMax: Int = max,
    current: Float? = null,
    insidePullOutPicker: Boolean = false,
    updateFps: Int = DEFAULT_UPDATE_FPS,
    contentDescription: String? = null,
    listener: (value: Float, isFinalValue: Boolean) -> Unit
): TextWatcher? {
    // All bar positions are in tenths, e.g. min -5 and max 20 give progressMin -50 and bar max
    // 250.
    val progressMin = min.toTenths()
    // With a positive min, manual input is accepted down to 0.1 (progress 1) even though the bar
    // cannot go below min.
    val manualInputMinInt = if (min > 0) 0.1f.floatToProgress() else progressMin
    val manualInputMaxInt = max.toTenths()
    val currentProgress = current?.floatToProgress() ?: progress.toTenths()

    val changing = Ref.BooleanRef()
    val inputChanging = Ref.BooleanRef()

    if (contentDescription != null)
        this.contentDescription = contentDescription

    setOnSeekBarChangeListener(null)
    this.max = manualInputMaxInt - progressMin

    // The formatted text loses a trailing decimal separator, so a whole value does not end in one.
    tvValue?.text =
        ((currentProgress / 10.0).localizeDoubleWithSeparator())
            .removeSuffix(decimalFormatSymbols().decimalSeparator.toString())
    // Clamped at 0 because current may be below min.
    progress = maxOf(0, currentProgress - progressMin)

    val tvWatcher: TextWatcher? = if (tvValue !is EditText)
        null
    else {
        tvValue.inputType = if (min < 0)
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        else
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        val watcher = tvValue.addAfterTextChangedListener {
            if (!changing.element) {
                val asDouble = if (min < 0) it.parseDoubleInRange(min.toDouble(), manualInputMax.toDouble()) else it.parseDoubleUpTo(manualInputMax.toDouble())
                // The separator form is used only when the user typed a separator, so text like
                // "2," stays canonical while a decimal is still being entered.
                val localized = if (it.contains(decimalFormatSymbols().decimalSeparator)) {
                    asDouble?.localizeDoubleWithSeparator()
                } else {
                    asDouble?.localizeDouble()
                }

                if (asDouble != null && localized == it) { // As opposed to "09"
                    val safeInt = asDouble.doubleToProgress()
                    val newProgress = safeInt - progressMin

                    // Unchanged progress means the value was already reported; this avoids
                    // duplicate final callbacks.
                    if (progress != newProgress) {
                        val v: Double

                        if (safeInt >= manualInputMinInt) {
                            // inputChanging tells FloatPickerListener not to report this
                            // programmatic progress change a second time.
                            inputChanging.element = true
                            // Typed values between manualInputMinInt and min are reported as typed
                            // while the bar rests at 0.
                            progress = maxOf(0, newProgress)
                            inputChanging.element = false

                            v = asDouble
                        } else {
                            // Reset the bar only when a positive min raised the manual floor;
                            // otherwise the bar stays put.
                            if (manualInputMinInt != progressMin) {
                                inputChanging.element = true
                                progress = 0
                                inputChanging.element = false
                            }

                            // Input under the manual floor reports the floor itself, e.g. 0.1 when
                            // min is positive.
                            v = manualInputMinInt.progressToValue()
                        }

                        listener(v.toFloat(), true)
                    }
                }

                localized
            } else null
        }

        tvValue.setupTextFieldFocus(insidePullOutPicker)
        watcher
    }

    setOnSeekBarChangeListener(FloatPickerListener(progressMin, changing, tvValue, updateFps, inputChanging, listener, insidePullOutPicker))

    return tvWatcher
}

private fun Int.toTenths() = times(10) // Support 1 decimal place

private fun Float.floatToProgress(): Int = (this * 10).roundToInt() // Support 1 decimal place

private fun Double.doubleToProgress(): Int = (this * 10).roundToInt() // Support 1 decimal place

private fun Int.progressToValue(): Double = this / 10.0 // Support 1 decimal place

/**
 * Binds a time picker composed of this [SeekBar] and an optional editable [tvValue]
 * showing the time formatted with [msPlacesAccuracy].
 */
fun SeekBar.bindTimePicker(
    tvValue: TextView? = null,
    min: Long = 0L,
    max: Long = this.max.toLong(),
    current: Long? = tvValue?.textString()?.parseDate()?.time,
    manualInputMin: Long = min,
    manualInputMax: Long = max,
    msPlacesAccuracy: MsPlacesAccuracy = MsPlacesAccuracy.MS,
    insidePullOutPicker: Boolean = false,
    contentDescription: String? = null,
    referenceMs: (() -> Long)? = null,
    onFocusChange: ((hasFocus: Boolean) -> Unit)? = null,
    listener: (ms: Long, isFinalValue: Boolean) -> Unit
): TextWatcher? {
    // True only between start and stop of a drag; the text watcher ignores edits made in that
    // window.
    var barChanging = false
    // Combined touched state of bar and text field, used so onFocusChange fires only on
    // transitions.
    var barTouchedPreviously = isFocused

    if (contentDescription != null)
        this.contentDescription = contentDescription

    setOnSeekBarChangeListener(null)

    // A non-positive max leaves the bar's existing max untouched.
    if (max > 0L)
        this.max = msToProgress(max - min, msPlacesAccuracy)

    if (current != null) {
        tvValue?.text =
            if (referenceMs != null)
                current.formatTimeWithMillis(referenceMs(), msPlaces = msPlacesAccuracy.places)
            else
                current.formatTimeWithMillis(msPlaces = msPlacesAccuracy.places)

        progress = msToProgress(current - min, msPlacesAccuracy)
    }

    val tvWatcher: TextWatcher? = if (tvValue !is EditText)
        null
    else {
        tvValue.keyListener = LocalizedDateTimeKeyListener.create(tvValue)

        val watcher = tvValue.addAfterTextChangedWithPreviousListener { oldS, s ->
            if (!barChanging) {
                val millis = s.parseDate()?.time
                var localized: String? = oldS

                // Keep the previous text when the edit only stripped separators from it
                if (s == oldS || s != oldS.replace(TimeInputFormat.separator.toString(), "").replace(".", "").replace(",", "")) {
                    // Typed times above manualInputMax are replaced by the formatted maximum.
                    if (manualInputMax > 0L && millis != null && millis > manualInputMax) {
                        // Clamp to the manual input maximum unless the edit removed a colon
                        if (s != oldS.replaceFirst(":", "")) {
                            val removedLastColon = oldS.count { it == ':' } == 2 &&
                                oldS.indexOfLast { it == ':' }.let { lastColon -> s == oldS.removeRange(lastColon, lastColon + 1) }

                            if (!removedLastColon)
                                localized =
                                    if (referenceMs != null)
                                        manualInputMax.formatTimeWithMillis(referenceMs(), msPlaces = msPlacesAccuracy.places)
                                    else
                                        manualInputMax.formatTimeWithMillis(msPlaces = msPlacesAccuracy.places)
                        }
                    } else
                        localized =
                            if (referenceMs != null)
                                millis?.formatTimeWithMillis(referenceMs(), msPlaces = msPlacesAccuracy.places)
                            else
                                millis?.formatTimeWithMillis(msPlaces = msPlacesAccuracy.places)
                }

                // Acts only when the text is already in canonical form for the parsed time, so
                // intermediate typing does not reach the listener.
                if (millis != null && localized == s) {
                    var value = manualInputMin

                    if (millis >= manualInputMin) {
                        progress = msToProgress(millis - min, msPlacesAccuracy)

                        "Time picker update final to $millis".logDebug()

                        value = millis
                    }

                    // Times below manualInputMin report manualInputMin without moving the bar.
                    listener(value, true)
                }

                localized
            } else null
        }

        barTouchedPreviously = barTouchedPreviously || tvValue.isFocused

        val focusChangeListener: ((hasFocus: Boolean) -> Unit)? =
            if (onFocusChange == null)
                null
            else {{ hasFocus ->
                val changed = hasFocus || barChanging

                // onFocusChange fires only when the combined state actually flips.
                if (changed != barTouchedPreviously) {
                    barTouchedPreviously = changed

                    onFocusChange(changed)
                }
            }}

        tvValue.setupTextFieldFocus(insidePullOutPicker, focusChangeListener)
        watcher
    }

    setOnSeekBarChangeListener(
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, isFromUser: Boolean) {
                // barChanging also covers progress changes made while a drag is in progress.
                if (isFromUser || barChanging) {
                    val ms = progressToMs(progress, msPlacesAccuracy) + min

                    // Focus leaves the text field so a drag and a manual edit are never active
                    // together.
                    tvValue?.clearFocus()
                    tvValue?.run {
                        text = if (referenceMs != null)
                            ms.formatTimeWithMillis(referenceMs(), msPlaces = msPlacesAccuracy.places)
                        else
                            ms.formatTimeWithMillis(msPlaces = msPlacesAccuracy.places)
                    }

                    "Value picker update to $ms".logDebug()

                    listener(ms, false)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                barChanging = true

                tvValue?.dismissKeyboard()

                if (!barTouchedPreviously) {
                    barTouchedPreviously = true

                    onFocusChange?.invoke(true)
                }

                if (insidePullOutPicker)
                    showBlockPullOutPicker(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                barChanging = false

                if (barTouchedPreviously) {
                    val tv = tvValue as? EditText

                    // Stays touched if the text field still holds focus after the drag.
                    if (tv == null || !tv.isFocused) {
                        barTouchedPreviously = false

                        onFocusChange?.invoke(false)
                    }
                }

                if (insidePullOutPicker)
                    showBlockPullOutPicker(false)

                val ms = progressToMs(seekBar.progress, msPlacesAccuracy) + min

                "Time picker update final to $ms".logDebug()

                // The final text and final value are applied after a delay, following the last
                // non-final update.
                runDelayed {
                    tvValue?.text =
                        if (referenceMs != null)
                            ms.formatTimeWithMillis(referenceMs(), msPlaces = msPlacesAccuracy.places)
                        else
                            ms.formatTimeWithMillis(msPlaces = msPlacesAccuracy.places)

                    listener(ms, true)
                }
            }
        }
    )

    return tvWatcher
}
// endregion

// region Entity Builders

val EDITOR_TIPS: List<String>
    get() = listOf(
        getStringRes(if (isDorderio) R.string.editorTip1_dorderio else R.string.editorTip1),
        getStringRes(R.string.editorTip2),
        getStringWithArgs(R.string.editorTip3, SupportContact.displayName(), getStringRes(R.string.www_app_com)),
        getStringRes(R.string.editorTip4),
        getStringWithArgs(R.string.editorTip5, SupportContact.displayName()),
        getStringRes(R.string.editorTip6),
        getStringRes(R.string.editorTip7),
        getStringRes(R.string.editorTip9)
    )

/**
 * Tips are limited to 40 characters on wide layouts and 30 otherwise.
 */
val TIP_MAX_LENGTH
    get() = if (hasWideLayout) 40 else 30

fun nextEditorTip(): String {
    val tips = EDITOR_TIPS
    // Defaults to -1, so the first call shows index 0; each call advances one tip.
    var shownTipIndex = prefs().getInt("prefsKeyLastShownEditorTipIndex", -1) + 1

    // Sanitizing (e.g. if tips get added or removed)
    if (shownTipIndex >= tips.size)
        shownTipIndex = 0

    prefs().put("prefsKeyLastShownEditorTipIndex", shownTipIndex)

    return tips[shownTipIndex]
}

/**
 * Builds the photo payload from the platform photo sizes of this media, paired with
 * the platform code ("in" for Instagram, otherwise "fb").
 */
fun Media.toPlatformPhotoJson(): Pair<JSONArray, String> {
    // "small" and "big" are required and getJSONObject throws without them; "mobile", "tab" and
    // "web" are optional.
    val sizes = JSONObject(platformPhotoSizes)
    val joPhoto = emptyJsonObject()
    joPhoto.put("src", sizes.getJSONObject("small").optString("url"))
    joPhoto.put("src_width", sizes.getJSONObject("small").optString("width"))
    joPhoto.put("src_height", sizes.getJSONObject("small").optString("height"))

    if (sizes.has("mobile")) {
        joPhoto.put("src_mobile", sizes.getJSONObject("mobile").optString("url"))
        joPhoto.put("src_mobile_width", sizes.getJSONObject("mobile").optString("width"))
        joPhoto.put("src_mobile_height", sizes.getJSONObject("mobile").optString("height"))
    }

    if (sizes.has("tab")) {
        joPhoto.put("src_tab", sizes.getJSONObject("tab").optString("url"))
        joPhoto.put("src_tab_width", sizes.getJSONObject("tab").optString("width"))
        joPhoto.put("src_tab_height", sizes.getJSONObject("tab").optString("height"))
    }

    if (sizes.has("web")) {
        joPhoto.put("src_web", sizes.getJSONObject("web").optString("url"))
        joPhoto.put("src_web_width", sizes.getJSONObject("web").optString("width"))
        joPhoto.put("src_web_height", sizes.getJSONObject("web").optString("height"))
    }

    joPhoto.put("src_big", sizes.getJSONObject("big").optString("url"))
    joPhoto.put("src_big_width", sizes.getJSONObject("big").optString("width"))
    joPhoto.put("src_big_height", sizes.getJSONObject("big").optString("height"))

    // put returns the same object, so joItem is joPhoto with two more fields.
    val joItem = joPhoto.put("created", epochDate).put("object_id", mediaId)
    val jaItems = JSONArray().put(joItem)

    return Pair(jaItems, if (type == Media.typeInstagram) "in" else "fb")
}

// endregion
