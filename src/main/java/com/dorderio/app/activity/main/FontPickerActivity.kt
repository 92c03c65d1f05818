/*
 * Hosts a font picker whose pager pages all show the same font screen: the user's own assets, plus
 * workspace and, when the restrictions allow, stock pages. Restrictions come from the launching
 * intent, and each bound page gets the intent's extras. Picking a font closes the activity.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.UsedFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.defaultRestrictions
import com.dorderio.app.utilities.hasRestriction
import com.dorderio.app.utilities.usesWorkspace
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.businesscards.R
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import org.json.JSONObject

class FontPickerActivity : PagerActivity() {

    /**
     * Kept until onCreate replaces it with the JSON from the intent's argRestrictions extra.
     */
    var restrictions: JSONObject = defaultRestrictions()

    override val usesTabs get() = false

    override fun rebuildPages() {
        addPage(Screen.FONT_PICKER, R.string.my_assets, contentDescription = fontPicker.button.brandKit.key)

        val hasWorkspace = usesWorkspace

        if (hasWorkspace) {
            addPage(Screen.FONT_PICKER, R.string.workspace_assets, contentDescription = fontPicker.button.companyAssets.key)

            if (hasRestriction(restrictions, "function_use_dorderio_font"))
                addPage(Screen.FONT_PICKER, getStringRes(R.string.stock), contentDescription = fontPicker.button.stock.key)
        } else {
            // Without a workspace only one page exists, so the tabs are hidden.
            tabLayout?.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent?.hasExtra("argRestrictions") == true) {
            restrictions = JSONObject(intent.getStringExtra("argRestrictions")!!)
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        // Only a selection carrying a UsedFont ends the picker.
        if (event.command == "cmdFontSelected" && event.data is UsedFont)
            finish()
    }

    override fun onPause() {
        Fonts.releaseFontThread(this)
        super.onPause()
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        // Arguments passed to the activity reach every page fragment this way.
        intent.extras?.let { pageFragment.ensureArguments().putAll(it) }

        if (position < 2) {
            pageFragment.ensureArguments().putInt(
                "argBrandKitContext",
                when (page) {
                    // If indexOfPage returns 0, position 0 gets USER_ASSETS and position 1 gets
                    // COMPANY_ASSETS; the stock page at position 2 gets no context.
                    Screen.FONT_PICKER -> if (position > indexOfPage(page)) BrandKitContext.COMPANY_ASSETS else BrandKitContext.USER_ASSETS
                    else -> BrandKitContext.USER_ASSETS
                }.ordinal
            )
        }
    }
}
