/*
 * Provides a form, shared by a Fragment or an Activity, for building a custom page format from a
 * name, a width, a height and a unit chosen in a toggle group, with a picker that can fill these
 * fields from a list of predefined sizes. setupViews must run first: it adds one unit button per
 * limits entry, tags each button with that entry, and wires the size picker and the create button.
 * On create, the inputs are checked against the checked unit's minimum and maximum. Valid input is
 * then either saved as a named custom format on a background dispatcher, or posted once as a
 * cmdFormatSelected bus event when there is no name field. The templateCollection argument limits
 * both the unit buttons and the predefined sizes to px only or to everything but px, and
 * onSaveInstanceState stores the chosen unit under UNIT_KEY so populateUnits can restore it.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.MapHelper
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.PageFormat
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.collectionOrder
import com.dorderio.app.utilities.customFormats
import com.dorderio.app.utilities.customFormatsCollection
import com.dorderio.app.utilities.formatsMatching
import com.dorderio.app.utilities.loadStringList
import com.dorderio.app.utilities.measurementPreferences
import com.dorderio.app.utilities.saveCollectionOrder
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.saveStringList
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.usesPixelDefaults
import com.dorderio.app.widget.TextDrawable
import com.dorderio.businesscards.R
import com.dorderio.core.base.dp
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.loadDrawable
import com.dorderio.core.base.localizedString
import com.dorderio.core.base.localizedValue
import com.dorderio.core.base.showProgress
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.clearError
import com.dorderio.core.util.displayString
import com.dorderio.core.util.doubleOrNull
import com.dorderio.core.util.inflate
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.localizedDigits
import com.dorderio.core.util.logException
import com.dorderio.core.util.selector
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.setErrorText
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.textInputLayout
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.core.util.transformInput
import com.dorderio.core.util.uiDispatcher
import com.google.android.material.button.MaterialButtonToggleGroup
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Implementers supply only the views and hosts, and every one of them is nullable, so the shared
 * logic skips any field a host does not provide.
 */
interface FormatCreator {
    /**
     * Argument lookups and coroutine scopes use the fragment first and fall back to the activity.
     */
    val fragment: Fragment?
    val fragmentActivity: ComponentActivity?
    // A Fragment cannot declare an "activity" property of its own (getActivity() is final there).
    private val activity: ComponentActivity? get() = fragmentActivity

    val commonPaperSizeField: EditText?
    val hasNameField: Boolean get() = nameField != null
    val nameField: EditText?
    val widthField: EditText?
    val heightField: EditText?
    val unitToggleGroup: MaterialButtonToggleGroup?
    val createButton: View?

    /**
     * Collection to take a list of sizes of the context's collection to filter and display it in the UI
     */
    val templateCollection: TemplateCollection? get() {
        // Reads the collection's ordinal from the fragment arguments, otherwise from the activity
        // intent, with -1 meaning none. When a fragment has arguments, the -1 default is already
        // non-null, so the intent is never consulted.
        val collection = (fragment?.arguments?.getInt("argTemplatesCollection", -1)
            ?: activity?.intent?.getIntExtra("argTemplatesCollection", -1))
            ?.takeIf { it > -1 }?.let { TemplateCollection.values()[it] }
        return collection
    }
    /**
     * Both getters read the Dorderio globals again on each access.
     */
    val sizeRepository: SizeRepository get() = Dorderio.sizeRepository
    val formatsRepository: FormatsRepository get() = Dorderio.formatsRepository

    companion object {
        /**
         * Serves as the key for the saved-state Bundle, for fragment arguments and for intent
         * extras, and always holds the unit string.
         */
        const val UNIT_KEY = "UNIT"
    }

    /**
     * Runs on the activity receiver, so the toasts, the progress indicator and hashCode all refer
     * to that activity. Errors are collected for every field rather than stopping at the first,
     * and any failure other than cancellation is logged and ends in the generic error.
     */
    private fun Activity.create() {
        val error = try {
            nameField?.clearError()
            widthField?.clearError()
            heightField?.clearError()

            val name = nameField?.textValue

            val unit = try {
                // checkedButtonId is -1 when nothing is checked. The checked button's tag holds
                // its unit, so a filtered collection still maps to the right entry.
                if (unitToggleGroup?.checkedButtonId != -1) {
                    unitToggleGroup?.run {
                        val viewToAddIndex = findViewById<View>(checkedButtonId)
                        // Matches by equality against the tag, which populateUnits sets to the
                        // limits entry itself.
                        sizeRepository.limits.find { it == viewToAddIndex?.tag }
                    }
                } else
                    null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                null
            }

            // Empty or non-numeric text becomes 0.0. For example, "abc" with a minWidth of 1 then
            // fails the minimum check below.
            val width = widthField?.textValue?.doubleOrNull ?: 0.0
            val height = heightField?.textValue?.doubleOrNull ?: 0.0

            var aborted: Boolean
            // Without a unit only the toast is shown, and no name or size errors are set.
            if (unit == null) {
                toastResource(R.string.invalid_unit)
                aborted = true
            } else {
                val unitString = unit.unit.displayString

                // The name is required only when a name field exists.
                aborted = if (hasNameField && name.isNullOrEmpty()) {
                    nameField?.setErrorFromResource(R.string.format_name_empty)
                    true
                } else
                    false

                // The bounds are inclusive: a value equal to minWidth or maxWidth passes. Width
                // and height are checked separately, so both can show errors from a single tap.
                if (width < unit.minWidth) {
                    widthField?.setErrorText(R.string.the_minimum_allowed_width_is_s1_s2.getStringWithArgs(unit.minWidth.localizedValue, unitString))
                    aborted = true
                } else if (width > unit.maxWidth) {
                    widthField?.setErrorText(R.string.the_maximum_allowed_width_is_s1_s2.getStringWithArgs(unit.maxWidth.localizedValue, unitString))
                    aborted = true
                }

                if (height < unit.minHeight) {
                    heightField?.setErrorText(R.string.the_minimum_allowed_height_is_s1_s2.getStringWithArgs(unit.minHeight.localizedValue, unitString))
                    aborted = true
                } else if (height > unit.maxHeight) {
                    heightField?.setErrorText(R.string.the_maximum_allowed_height_is_s1_s2.getStringWithArgs(unit.maxHeight.localizedValue, unitString))
                    aborted = true
                }
            }

            if (!aborted) {
                // Show a progress bar.
                showProgress()

                // Name, width and height were already copied into locals, so clearing the fields
                // does not change the format built below.
                nameField?.text = null
                widthField?.text = null
                heightField?.text = null

                if (hasNameField) {
                    (fragment?.lifecycleScope ?: activity?.lifecycleScope)?.launchSafely {
                        // The !! operators cannot fail here: reaching this branch needs a
                        // non-empty name and a non-null unit. The unit is passed as its display
                        // string, not its raw value.
                        val layoutFormat = createFormat(name!!, Size(width, height), unit!!.unit.displayString)
                        toast(R.string.added_format_s.getStringWithArgs(layoutFormat.label))
                    }
                } else {
                    // id 0 and isCustom mark a transient format that is never stored. The sizes
                    // are converted to Float for LayoutFormat.
                    val selectedFormat = LayoutFormat().apply {
                        id = 0L
                        this.width = width.toFloat()
                        this.height = height.toFloat()
                        this.unit = unit!!.unit
                        isCustom = true
                    }

                    // Resolves to the activity receiver's hash code, the same id that createFormat
                    // puts on its events.
                    val selectionCode = hashCode()

                    BusEvent("cmdFormatSelected", id = selectionCode, data = selectedFormat).post()
                }
            }
            // The try expression yields null on success or the caught throwable, which decides
            // whether the generic error is shown.
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(6, e)
            e
        }

        if (error != null)
            showGenericError()
    }

    fun setupViews(savedInstanceState: Bundle?) {
        // Units must be populated before anything reads the toggle group's checked button.
        populateUnits(savedInstanceState)
        setupPaperSizes()

        // The click does nothing when there is no activity.
        createButton?.setOnClickListener { activity?.create() }

        myFormats.textField.name.set(nameField)
        myFormats.textField.width.set(widthField)
        myFormats.textField.height.set(heightField)
        myFormats.dropDown.selectCommonPaperSize.set(commonPaperSizeField)
        myFormats.dropDown.unit.set(unitToggleGroup)
        myFormats.button.create.set(createButton)

        // The 1024 default is written only on first creation, so text restored after recreation is
        // not overwritten.
        if (savedInstanceState == null && usesPixelDefaults()) {
            "1024".localizedDigits.let {
                widthField?.setText(it)
                heightField?.setText(it)
            }
        }
    }

    /**
     * Сохраняет выбранную единицу измерения, чтобы восстановить ее после пересоздания экрана.
     * @param outState [Bundle] to put variables for restore the logic after screen rotation.
     */
    fun onSaveInstanceState(outState: Bundle) {
        // Same lookup as in create: reads the unit from the checked button's tag, falling back
        // to null on any failure.
        val unit = try {
            if (unitToggleGroup?.checkedButtonId != -1) {
                unitToggleGroup?.run {
                    val viewToAddIndex = findViewById<View>(checkedButtonId)
                    sizeRepository.limits.find { it == viewToAddIndex?.tag }
                }
            } else
                null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(6, e)
            null
        }
        // With no unit, no key is written, and populateUnits then falls back to the arguments, the
        // intent or the collection defaults.
        if (unit != null)
            outState.putString(UNIT_KEY, unit.unit)
        else
            outState.remove(UNIT_KEY)
    }

    /**
     * Show Predefined Sizes in the dropdown (CPS).
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupPaperSizes() {
        val collection = templateCollection

        // Flattens the groups in order and keeps only formats flagged inCustom. PRINTABLES drops
        // px entries and SOCIAL_MEDIA keeps only px entries, both compared case-insensitively.
        val sizeList = sizeRepository.sizeGroups.flatMap { g -> g.formats.filter { s -> s.inCustom } }.let { list ->
            when (collection) {
                TemplateCollection.PRINTABLES -> list.filter { !it.unit.equals("px", true) }
                TemplateCollection.SOCIAL_MEDIA -> list.filter { it.unit.equals("px", true) }
                else -> list
            }
        }

        // A touch listener is used instead of a click listener, so the picker opens on finger-up
        // and the field never gets focus for typing.
        commonPaperSizeField?.setOnTouchListener { view, event ->
            showPaperSizePicker(sizeList, view, event)
        }

        // Incoming digits are rewritten with localizedDigits, the same form used for the text that
        // selectPaperSize and setupViews write.
        widthField?.transformInput { it.localizedDigits }
        heightField?.transformInput { it.localizedDigits }
    }

    /** Отображает диалог Common Paper Size и заполняет данные в поле */
    private fun showPaperSizePicker(sizeList: List<PageFormat>, view: View, event: MotionEvent): Boolean {
        // Only ACTION_UP opens the picker. Other events return false so the view handles them
        // normally.
        if (event.action == MotionEvent.ACTION_UP) {
            activity?.run {
                // Each entry shows the name plus width × height and the unit, and the chosen index
                // maps straight back into sizeList.
                selector(
                    R.string.select_common_paper_size.localizedString,
                    sizeList.map { s ->
                        R.string.s1_s2_in_brackets.getStringWithArgs(
                            s.name, "${s.size.width.localizedValue} × ${s.size.height.localizedValue} ${s.unit}"
                        )
                    }
                ) { which ->
                    selectPaperSize(sizeList, which)
                }
            }.showDialog()

            // The touch was consumed, so performClick is called to keep the click and its
            // accessibility event, which is why the lint warning is suppressed.
            view.performClick()
            return true
        }

        return false
    }

    /** Заполняет поля названия и размеров выбранным Common Paper Size */
    private fun selectPaperSize(sizeList: List<PageFormat>, which: Int) {
        // which comes from the list built from this same sizeList, so it is always in range.
        val item = sizeList[which]

        val name = nameField?.textValue
        // A name typed by the user is kept, a predefined one gets replaced
        if (name.isNullOrEmpty() || sizeList.any { it.name == name })
            nameField?.setText(item.name)
        widthField?.setText(item.size.width.toString().localizedDigits)
        heightField?.setText(item.size.height.toString().localizedDigits)

        try {
            unitToggleGroup?.run {
                // If the unit or its button is absent, the lookup throws; the exception is logged
                // and the unit selection stays as it was.
                val iChecked = sizeRepository.limits.first { it.unit.equals(item.unit, true) }
                // Checks the button whose tag is the matching limits entry.
                check(findViewWithTag<View>(iChecked).id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(6, e)
        }
    }

    /**
     * Inflates one button per limits entry but adds only those that fit the collection, so
     * filtered buttons are never attached.
     */
    private fun populateUnits(savedInstanceState: Bundle?) {
        val collection = templateCollection

        for (unit in sizeRepository.limits) {
            val button = unitToggleGroup?.inflate(R.layout.item_unit, false) as TextView?
            button?.text = unit.unit.displayString
            button?.tag = unit

            val addThisButton = when (collection) {
                TemplateCollection.PRINTABLES -> !unit.unit.equals("px", true)
                TemplateCollection.SOCIAL_MEDIA -> unit.unit.equals("px", true)
                else -> true
            }
            if (addThisButton) {
                val viewToAdd = button
                unitToggleGroup?.addView(viewToAdd)
            }
        }

        // Priority order: saved state, fragment arguments, intent extra, then the collection
        // default. For example, SOCIAL_MEDIA with nothing saved selects "px", and PRINTABLES takes
        // the first print unit from the measurement preferences.
        val selectedUnit = (savedInstanceState?.getString(UNIT_KEY)
            ?: fragment?.arguments?.getString(UNIT_KEY)
            ?: activity?.intent?.getStringExtra(UNIT_KEY)
            ?: when (collection) {
                TemplateCollection.PRINTABLES -> measurementPreferences().printUnits().firstOrNull()
                TemplateCollection.SOCIAL_MEDIA -> "px"
                else -> if (usesPixelDefaults()) "px" else null
            })
        // A null selectedUnit matches no entry, because equals with null is false.
        val unit = sizeRepository.limits.find { it.unit.equals(selectedUnit, true) }
        if (sizeRepository.limits.isNotEmpty()) {
            unitToggleGroup?.run {
                // Passes 0 when no unit matched or when its button was filtered out, since
                // findViewWithTag then returns null.
                check(unit?.let { findViewWithTag<View>(it) }?.id ?: 0)
            }
        }

        // Without an activity the method returns before the width and height icons are set.
        val resources = activity?.resources ?: return
        val iconTint = ResourcesCompat.getColorStateList(
            resources,
            R.color.mtrl_outlined_icon_color_selector,
            activity?.theme
        ) ?: ColorStateList.valueOf(Color.BLACK)
        val backgroundResources = activity?.resources ?: return
        val iconBackgroundTint = ResourcesCompat.getColorStateList(
            backgroundResources,
            R.color.mtrl_outlined_icon_background_color_selector,
            activity?.theme
        )
        // The width and height fields get a start icon built by TextDrawable from the localized
        // abbreviation and a tinted drawable. The height icon takes one extra argument, (-2f).dp.
        widthField?.let {
            it.textInputLayout?.setStartIconDrawable(TextDrawable(
                R.string.width_abbreviation.localizedString, iconTint, it.textSize, iconBackgroundTint, 12f.dp, 4f.dp,
                activity.loadDrawable(R.drawable.ic_width_24dp).apply { setTintList(iconTint) }
            ))
        }
        heightField?.let {
            it.textInputLayout?.setStartIconDrawable(TextDrawable(
                R.string.height_abbreviated.localizedString, iconTint, it.textSize, iconBackgroundTint, 12f.dp, 4f.dp,
                activity.loadDrawable(R.drawable.ic_height_24dp).apply { setTintList(iconTint) },
                (-2f).dp
            ))
        }
    }

    /**
     * Runs on the background dispatcher. It clones the first format matching the size and unit so
     * that its other properties carry over, or starts from a blank LayoutFormat, then overwrites
     * the identity and size fields.
     */
    private suspend fun createFormat(name: String, size: Size, unit: String): LayoutFormat {
        return withContext(backgroundDispatcher) {
            val newFormat = (formatsMatching(size, unit).firstOrNull()?.clone() ?: LayoutFormat().apply {
                stringId = "custom_size_fake_id"
            }).apply {
                width = size.width
                height = size.height
                this.unit = unit
                id = 0L
                // Each call gets a fresh random stringId, so adding the same size twice gives two
                // distinct formats.
                stringId = UUID.randomUUID().toString()
                title = name
                width = size.width
                height = size.height
                this.unit = unit
                isCustom = true
            }

            Analytics.track("Added custom format", MapHelper.createMap("size", "${newFormat.width}x${newFormat.height}$unit"))

            // New formats go to index 0 of both the stored formats and the key list, so the newest
            // comes first.
            val bcFormats = customFormats()
            bcFormats.add(0, newFormat)
            saveCustomFormats(bcFormats)
            val customFormatKeys = loadStringList("CUSTOM_FORMATS")
            customFormatKeys.add(0, newFormat.key)
            saveStringList(customFormatKeys, "CUSTOM_FORMATS")

            // A size of 1 means this is the first custom format. The CUSTOM_FORMATS collection is
            // then created at the front of the repository, and also of the collection order if
            // that order is non-empty. From the second format on, only the formats of the existing
            // collection are replaced.
            if (bcFormats.size == 1) {
                val updatedCollectionsHierarchy = collectionOrder()
                if (updatedCollectionsHierarchy.isNotEmpty()) {
                    updatedCollectionsHierarchy.add(0, "CUSTOM_FORMATS")
                    saveCollectionOrder(updatedCollectionsHierarchy)
                }

                val customCollection = customFormatsCollection(bcFormats)
                val updatedCollections = formatsRepository.loadFormats().toMutableList()
                updatedCollections.add(0, customCollection)
                formatsRepository.storeFormats(updatedCollections)
                // The event is posted on the UI dispatcher. The flag is true only on the branch
                // that inserted the collection.
                withContext(uiDispatcher) {
                    val id = activity?.hashCode() ?: 0
                    BusEvent("cmdAddCustomFormat", id = id, data = newFormat, flag = true).post()
                }
            } else {
                val updatedCollections = formatsRepository.loadFormats()
                // If no collection is keyed CUSTOM_FORMATS, the loaded list is stored back
                // unchanged.
                updatedCollections.find { it.key == "CUSTOM_FORMATS" }?.formats = bcFormats
                formatsRepository.storeFormats(updatedCollections)
                withContext(uiDispatcher) {
                    val id = activity?.hashCode() ?: 0
                    BusEvent("cmdAddCustomFormat", id = id, data = newFormat, flag = false).post()
                }
            }

            // Returned to the caller, which shows its label in the confirmation toast.
            newFormat
        }
    }
}
