/*
 * Builds the tab pages of a pull-out text picker on top of the search box picker. Which pages
 * appear depends on whether there is a workspace, the current company's MLS settings and the
 * replace-text mode. onCreate reads the replace and own-element flags from the fragment arguments.
 * onPageFragmentBound then copies them into each page's arguments, so onCreate has to run before
 * pages are bound for the flags to reach them. The search field and clear button are also
 * registered with the textPicker test handles.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.hasWorkspace
import com.dorderio.app.utilities.test.textPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments

class PullOutTextPicker : PullOutSearchBoxPicker() {
    var replaceText = false
    var addOwnElements = false

    override val screen: Screen
        get() = Screen.PULL_OUT_TEXT_PICKER

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        textPicker.textField.search.set(searchField)
        textPicker.button.clearSearch.set(clearButton)
    }

    /**
     * Allows one page fewer than the base picker.
     */
    override val maxPageCount get() = super.maxPageCount - 1

    override fun rebuildPages() {
        if (hasWorkspace) {
            currentCompany()?.let { company ->
                if (!company.mlsSearchTypes.isNullOrEmpty() && !company.mlsTitleFields.isNullOrEmpty()) {
                    // Added only when the company has both MLS search types and MLS title fields;
                    // its tab is titled with the company name.
                    addPage(Screen.MLS, company.companyName, contentDescription = textPicker.button.mls.key)
                }
            }
        }

        // In replace mode the plain text banner page is left out.
        if (!replaceText)
            addPage(Screen.TEXT_BANNER_PICKER, R.string.text, contentDescription = textPicker.button.text.key)

        addPage(Screen.BRAND_KIT_TEXTS, R.string.my_assets, contentDescription = textPicker.button.brandKit.key)

        if (hasWorkspace)
            addPage(Screen.BRAND_KIT_TEXTS, R.string.workspace_assets, contentDescription = textPicker.button.companyAssets.key)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Comparing with true turns missing arguments into false.
        replaceText = arguments?.getBoolean("argEditorReplaceText") == true
        addOwnElements = arguments?.getBoolean("argAddOwnElements") == true
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        pageFragment.ensureArguments().putBoolean("argAddOwnElements", addOwnElements)

        if (page == Screen.BRAND_KIT_TEXTS || page == Screen.MLS) {
            pageFragment.ensureArguments().apply {
                // If indexOfPage returns the first index of the screen, a page placed after it
                // gets company assets. For example, with no MLS page and replace mode off, the
                // pages are Text 0, My assets 1 and Workspace assets 2, so position 2 > 1 gives
                // EDITOR_COMPANY_ASSETS and position 1 gives EDITOR_USER_ASSETS.
                putInt("argBrandKitContext", (
                        if (position > indexOfPage(page))
                            BrandKitContext.EDITOR_COMPANY_ASSETS
                        else
                            BrandKitContext.EDITOR_USER_ASSETS
                        ).ordinal)
                putBoolean("argEditorReplaceText", replaceText)
            }
        }
    }
}
