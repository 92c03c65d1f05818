/*
 * A tabbed font picker with a text size control above the font pages. updateSizeControls works out
 * from the element type and restrictions arguments whether the size row is shown, and
 * bindSizeSlider ties the seek bar and edit text together and posts cmdTextSizeChanged events. Bus
 * events change the arguments and size control while the picker is open: a selected font updates
 * the title and style arguments, a silent update merges in a new bundle and rechecks the size row,
 * and a scale change rebinds the slider. Each bound page receives a copy of all arguments, and the
 * first two positions also get a brand kit context.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.core.view.children
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.UsedFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.editor.bindFloatPicker
import com.dorderio.app.utilities.hasCompanyAssets
import com.dorderio.app.utilities.jsonHasKey
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getIntegerRes
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.updateSystemBars
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.setTitle
import org.json.JSONObject

class PullOutFontPicker : PullOutTabsFragment() {
    /**
     * Holds the watcher returned by bindFloatPicker so it can be removed before the next bind;
     * without that, every rebind would add one more listener to the edit text.
     */
    protected var textWatcher: TextWatcher? = null

    override val screen = Screen.PULL_OUT_FONT_PICKER

    protected val sizeEditText: EditText? by FragmentLazyView<EditText>(this, R.id.etSize, true)
    protected val sizeSeekBar: SeekBar? by FragmentLazyView<SeekBar>(this, R.id.sbSize, true)
    protected val sizeContainer: ViewGroup? by FragmentLazyView<ViewGroup>(this, R.id.llSize, true)

    override fun layoutId(): Int = R.layout.fragment_pull_out_font_picker

    private fun updateSizeControls() {
        // -1 means no element type was passed.
        val elementType = ensureArguments().getInt("argElementType", -1)
        sizeContainer?.apply {
            // Shown for a text sticker, or when the restrictions entry for text has text_font_size
            // and the element type is absent or text. For a text sticker, short-circuiting skips
            // the restrictions parse. Otherwise argRestrictions must be present and valid JSON,
            // and a non-negative type must be a valid ElementType ordinal.
            val isSizeVisible = (
                elementType == ElementType.textSticker.ordinal || (
                    jsonHasKey(JSONObject(ensureArguments().getString("argRestrictions")!!).optJSONObject(ElementType.text.key), "text_font_size") && (elementType < 0 || ElementType.values()[elementType] == ElementType.text)
                )
            )

            if (isSizeVisible)
                // The slider is bound only when the row is visible; a missing argFontSize reads as
                // 0.
                bindSizeSlider(ensureArguments().getFloat("argFontSize"))

            // Hidden controls keep a height of 1 instead of collapsing fully
            layoutParams.height = if (isSizeVisible) ViewGroup.LayoutParams.WRAP_CONTENT else 1
            children.forEach {
                // INVISIBLE rather than GONE, so the children keep their place in the layout.
                it.visibility = if (isSizeVisible) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    private fun bindSizeSlider(progress: Float) {
        // The old watcher comes off first so only the new binding reacts to typing.
        textWatcher?.let { sizeEditText?.removeTextChangedListener(it) }

        // Range is 1 to the text_size_max resource, and the edit text also accepts up to 999. The
        // round flag is passed on as the event flag.
        textWatcher = sizeSeekBar?.bindFloatPicker(
            sizeEditText,
            1,
            getIntegerRes(R.integer.text_size_max),
            999,
            progress,
            true,
            contentDescription = fontPicker.slider.textSize.key
        ) { value, round ->
            BusEvent(
                "cmdTextSizeChanged",
                flag = round,
                progress = value
            ).postDelayed()
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        fontPicker.textField.textSize.set(sizeEditText)
        tabLayout?.elevation = 0f

        initialized = false
        // Runs after the view exists because it works on the lazily found size views.
        updateSizeControls()
    }

    /**
     * Every page is FONT_PICKER and they differ only by position and title. Without company assets
     * only the first page exists and the tabs are hidden. The stock page also needs the
     * function_use_dorderio_font restriction.
     */
    override fun rebuildPages() {
        addPage(Screen.FONT_PICKER, R.string.my_assets, contentDescription = elementPicker.button.brandKit.key)

        if (hasCompanyAssets()) {
            addPage(Screen.FONT_PICKER, R.string.workspace_assets, contentDescription = elementPicker.button.companyAssets.key)
            if (hasRestriction("function_use_dorderio_font"))
                addPage(Screen.FONT_PICKER, getStringRes(R.string.stock), contentDescription = elementPicker.button.companyAssets.key)
        } else {
            tabLayout?.visibility = View.GONE
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdFontSelected" -> (event.data as? UsedFont)?.apply {
                setTitle(fontFamily.familyName)
                arguments?.putString("argStyle", style)
                arguments?.putString("argWidth", width)
                // Fonts uploaded to a brand kit carry the context they belong to.
                arguments?.putBoolean("argFamilyIsUploaded", fontFamily.hasContext)
            }
            "cmdSilentUpdate" -> {
                // The data must be a Bundle. The merged arguments can change the element type,
                // restrictions or font size, so the size row is worked out again.
                ensureArguments().putAll(event.data as Bundle)
                updateSizeControls()
            }
            "cmdTextSizeScaleChanged" -> {
                // Rebinding replaces the previous watcher and resets the slider to the event's
                // progress.
                bindSizeSlider(event.progress)
            }
        }
    }

    override fun onPause() {
        // Font thread release happens before the superclass pause.
        Fonts.releaseFontThread(requireActivity())
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateSystemBars()
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        // Pages inherit every argument this picker holds at bind time.
        pageFragment.ensureArguments().putAll(ensureArguments())
        if (position < 2) {
            // Only positions 0 and 1 get a context, stored as an ordinal. A FONT_PICKER page whose
            // position is past indexOfPage(page) gets EDITOR_COMPANY_ASSETS, and otherwise
            // EDITOR_USER_ASSETS.
            pageFragment.ensureArguments().putInt("argBrandKitContext", (if (page == Screen.FONT_PICKER && position > indexOfPage(page)) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal)
        }
    }
}
