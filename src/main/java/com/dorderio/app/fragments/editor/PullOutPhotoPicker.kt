/*
 * Builds the tabs of an editor media picker. rebuildPages adds each page in a fixed order, and
 * only when the company, stock and restriction checks for that page pass. onCreate reads the flag
 * that can drop the background page. onPageFragmentBound then writes a brand-kit context into each
 * page fragment's arguments.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.hidesPreviouslyUploaded
import com.dorderio.app.utilities.isStockAvailable
import com.dorderio.app.utilities.isWorkspaceUser
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.toKey
import com.dorderio.businesscards.R

class PullOutPhotoPicker : PullOutMediaPicker() {
    /**
     * Stays false until onCreate reads the argument, so rebuildPages drops the background page
     * only if it runs after that.
     */
    private var disableBackgroundPicker: Boolean = false
    override var pickingFlow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE
    override val screen = Screen.PULL_OUT_PHOTO_PICKER
    override val pagingState get() = screen

    override val isFixedTabMode: Boolean get() = false

    override fun rebuildPages() {
        if (isWorkspaceUser()) {
            currentCompany()?.let { company ->
                if (!company.mlsSearchTypes.isNullOrEmpty() && (!company.mlsTitleFields.isNullOrEmpty()))
                    addPage(Screen.MLS, company.companyName, contentDescription = imagePicker.button.mls.key)
            }
        }
        if (hasRestriction("function_use_web_images")) {
            if (isStockAvailable())
                addPage(Screen.ONLINE_PHOTO_PICKER, R.string.stock, contentDescription = imagePicker.button.stock.key)
        }
        if (hasRestriction("function_use_own_images"))
            addPage(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, contentDescription = imagePicker.button.gallery.key)
        // && binds tighter than ||, so each flow is paired with its own asset check: image assets
        // for EDITOR_IMAGE and background assets for EDITOR_BACKGROUND.
        if (pickingFlow == MediaPickingFlow.EDITOR_IMAGE && hasRestriction("function_use_asset_images")
                || pickingFlow == MediaPickingFlow.EDITOR_BACKGROUND && hasRestriction("function_use_asset_background")) {
            // Workspace users get this screen twice, and onPageFragmentBound tells the two pages
            // apart by position.
            Screen.BRAND_KIT_IMAGES.let {
                addPage(it, R.string.my_assets, contentDescription = imagePicker.button.brandKit.key)
                if (isWorkspaceUser())
                    addPage(it, R.string.workspace_assets, contentDescription = imagePicker.button.companyAssets.key)
            }
        }
        // If a workspace user has no background entry, the check below yields null, which is not
        // true, so the page is left out.
        val backgrounds = restrictions.optJSONObject(ElementType.background.toKey())
        // Workspace users only get the background picker if their restrictions leave something to pick
        if (!disableBackgroundPicker && (!isWorkspaceUser() || (backgrounds?.let {
                val basic = it.optJSONObject("basic")
                // A missing basic object or color key counts as allowed, because both null and the
                // default true differ from false. Elvis binds before >, so a missing list counts
                // as 0.
                basic?.optBoolean("color", true) != false ||
                        (hasRestriction("function_use_dorderio_background") && basic?.optBoolean("image") != false) ||
                        it.optJSONObject("images")?.optJSONArray("list")?.length() ?: 0 > 0
            } == true)))
            addPage(Screen.BACKGROUND_PICKER, R.string.backgrounds, contentDescription = imagePicker.button.backgrounds.key)
        if (hasRestriction("function_use_own_images")) {
            addPage(Screen.FACEBOOK_PHOTO_PICKER, R.string.facebook, contentDescription = imagePicker.button.facebook.key)
            if (!hidesPreviouslyUploaded())
                addPage(Screen.PLATFORM_PHOTO_PICKER, R.string.previously_uploaded, contentDescription = imagePicker.button.previouslyUploaded.key)
            addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, contentDescription = imagePicker.button.more.key)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disableBackgroundPicker = arguments?.getBoolean("argDisableBackgroundPicker") == true
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        // A brand-kit page placed after the position indexOfPage reports gets the company-assets
        // context. Every other page gets the user-assets context, which is stored as the enum
        // ordinal.
        pageFragment.ensureArguments().putInt(
            "argBrandKitContext", (if (page == Screen.BRAND_KIT_IMAGES && position > indexOfPage(page))
                BrandKitContext.EDITOR_COMPANY_ASSETS
            else
                BrandKitContext.EDITOR_USER_ASSETS).ordinal
        )
    }
}
