/*
 * Builds the editor's tabbed element picker and decides which pages appear, based on the requested
 * element type and a series of restriction checks. onCreate reads the element type and the
 * own-elements flag from the arguments, and rebuildPages relies on those fields, so they must be
 * set before pages are built. As each page fragment is bound, it receives the own-elements flag
 * and a brand kit context. Shape pages also get a delegation flag, and logo or icon pages get
 * restrictions that confine them to one kind of asset.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.hasStockAccess
import com.dorderio.app.utilities.isWorkspaceMember
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments

class ElementPickerFragment : PullOutSearchBoxPicker() {

    /**
     * One page beyond the tab limit is allowed, presumably for the search results page;
     * the limit comes from the base class.
     */
    override val maxPageCount get() = super.maxPageCount + 1

    /**
     * Null when the arguments carry no element type, which sends rebuildPages to its general
     * branch of stock, shape and brand kit pages.
     */
    private var elementType: ElementType? = null
    /**
     * Defaults to false, is forwarded to every bound page, and also gates the gallery and more
     * pages.
     */
    private var addOwnElements = false

    override val screen: Screen = Screen.PULL_OUT_ELEMENT_PICKER

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Connects the base class's search field and clear button to the elementPicker handles.
        elementPicker.textField.search.set(searchField)
        elementPicker.button.clearSearch.set(clearButton)
    }

    /**
     * For logo and icon types the same brand kit screen can be added twice, once for the user's
     * assets and once for workspace members; onPageFragmentBound tells the two apart by position.
     */
    override fun rebuildPages() {
        when (elementType) {
            ElementType.logo -> {
                val s = Screen.BRAND_KIT_LOGOS

                addPage(s, R.string.my_assets, contentDescription = elementPicker.button.brandKit.key)
                if (isWorkspaceMember())
                    addPage(s, R.string.workspace_assets, contentDescription = elementPicker.button.companyAssets.key)
            }

            ElementType.icon -> {
                val s = Screen.BRAND_KIT_ICONS

                addPage(s, R.string.my_assets, contentDescription = elementPicker.button.brandKit.key)
                if (isWorkspaceMember())
                    addPage(s, R.string.workspace_assets, contentDescription = elementPicker.button.companyAssets.key)
            }

            else -> {
                // Stock and shapes require both vector restrictions; a workspace member
                // additionally needs stock access, while a non-member only needs the restrictions.
                if (hasRestriction("vector_add") &&
                        hasRestriction("function_use_dorderio_vector") &&
                        (hasStockAccess() || !isWorkspaceMember())
                ) {
                    addPage(Screen.STICKER_PICKER, R.string.stock, contentDescription = elementPicker.button.sticker.key)
                    addPage(Screen.SHAPE_PICKER, R.string.shapes, contentDescription = elementPicker.button.shape.key)
                }

                when {
                    // Only one brand kit screen is added here, so when both icon_add and logo_add
                    // hold, icons win.
                    hasRestriction("icon_add") -> {
                        val s = Screen.BRAND_KIT_ICONS

                        addPage(s, R.string.my_assets, contentDescription = elementPicker.button.brandKit.key)
                        if (isWorkspaceMember())
                            addPage(s, R.string.workspace_assets, contentDescription = elementPicker.button.companyAssets.key)
                    }
                    hasRestriction("logo_add") -> {
                        val s = Screen.BRAND_KIT_LOGOS

                        addPage(s, R.string.my_assets, contentDescription = elementPicker.button.brandKit.key)
                        if (isWorkspaceMember())
                            addPage(s, R.string.workspace_assets, contentDescription = elementPicker.button.companyAssets.key)
                    }
                }

                // Gallery and more pages appear only when own elements may be added, vectors are
                // allowed, and logos or icons are allowed.
                if (addOwnElements && hasRestriction("vector_add") &&
                        (hasRestriction("logo_add") || hasRestriction("icon_add"))) {
                    addPage(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, contentDescription = elementPicker.button.gallery.key)
                    addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, contentDescription = elementPicker.button.more.key)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            if (containsKey("argElementType"))
                // The stored int is an ordinal into ElementType, so a value outside its range
                // throws.
                elementType = ElementType.values()[ensureArguments().getInt("argElementType")]

            // getBoolean yields false when the key is absent.
            addOwnElements = getBoolean("argAddOwnElements")
        }
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        pageFragment.ensureArguments().putBoolean("argAddOwnElements", addOwnElements)
        // The context is passed as an enum ordinal, so the receiving page must map it back by
        // index.
        pageFragment.ensureArguments().putInt("argBrandKitContext", run {
            // The workspace assets page comes after the user's own page of the same screen
            val isCompanyAsset = (page == Screen.BRAND_KIT_ICONS || page == Screen.BRAND_KIT_LOGOS) && position > indexOfPage(page)
            if (isCompanyAsset)
                BrandKitContext.EDITOR_COMPANY_ASSETS.ordinal
            else
                BrandKitContext.EDITOR_USER_ASSETS.ordinal
        })

        if (page == Screen.SHAPE_PICKER)
            // Forwards false when this picker has no arguments or lacks the flag.
            pageFragment.ensureArguments().putBoolean("argDelegateShapeRequests", arguments?.getBoolean("argDelegateShapeRequests") == true)
        else if (page == Screen.BRAND_KIT_LOGOS || page == Screen.BRAND_KIT_ICONS) {
            // Logo pickers forbid icon_add and icon pickers forbid logo_add on their brand kit
            // pages, passed as a JSON string; the general branch leaves restrictions untouched.
            when (elementType) {
                ElementType.logo -> pageFragment.ensureArguments().putString("argRestrictions", newJsonObject().put("icon_add", false).toString())
                ElementType.icon -> pageFragment.ensureArguments().putString("argRestrictions", newJsonObject().put("logo_add", false).toString())
                else -> {}
            }
        }
    }
}
