/*
 * Hosts a tabbed video picker whose pages depend on the picking flow, an optional brand kit
 * context and a stored list of video projects. onCreate reads the context and folder id from the
 * intent before the base class starts. rebuildPages then adds pages in a fixed order.
 * onPageFragmentBound copies the context and the intent flags into each page fragment's arguments.
 * tabForFlow picks the default tab index from the same flow, context and project list conditions.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.isDesignStudio
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.VideoAction
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getObject
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import dagger.hilt.android.AndroidEntryPoint

/**
 * @param brandKitContext Null to choose between picking a user video and brand kit video. Defined to choose a certain brand kit option.
 */
@AndroidEntryPoint
class VideoPickerActivity : Hilt_VideoPickerActivity(), VideoAction.VideoActionHost {

    var folderId = 0L
    override var isOnlineOptionsEnabled = false
    override var brandKitContext: BrandKitContext? = null
    override var mediaPickingFlow = MediaPickingFlow.VIDEO

    // Tab index to open by default for the current picking flow
    private val tabForFlow: Int
        get() = when {
            // For library flows, an empty stored project list gives tab 1 and a non-empty one
            // gives tab 2; for example, one saved project gives 2.
            mediaPickingFlow.name.startsWith("LIBRARY") -> {
                if (userPrefs.getObject<List<String>>("prefsKeyVideoProjects", "[]").isEmpty())
                    1
                else
                    2
            }
            brandKitContext == null && isDesignStudio -> 3
            else -> 2
        }

    /**
     * Only the LIBRARY_LOGO and LIBRARY_ICON flows replace the selected tab with tabForFlow; other
     * flows keep the inherited value.
     */
    override var selectedTab: Int
        get() = when (mediaPickingFlow) {
            MediaPickingFlow.LIBRARY_LOGO,
            MediaPickingFlow.LIBRARY_ICON -> tabForFlow
            else -> super.selectedTab
        }
        set(value) {
            super.selectedTab = value
        }

    /**
     * When pickerAction is "ADD_EXTRA", tabForFlow is used instead of the stored last page index.
     */
    override var lastPageIndex: Int
        get() = if (pickerAction == "ADD_EXTRA") tabForFlow else super.lastPageIndex
        set(value) {
            super.lastPageIndex = value
        }

    override fun rebuildPages() {
        // The projects page comes first and is added only for library flows with at least one
        // stored project.
        if (mediaPickingFlow.name.startsWith("LIBRARY") && userPrefs.getObject<List<String>>("prefsKeyVideoProjects", "[]").isNotEmpty())
            addPageByTitleRes(Screen.USER_VIDEOS, R.string.my_projects, key = videoPicker.button.myProjects.key)

        addPageByTitleRes(Screen.DEVICE_VIDEO_PICKER, R.string.gallery, key = videoPicker.button.gallery.key)

        if (!mediaPickingFlow.name.startsWith("LIBRARY")) {
            // "!= true" adds this page both when there is no context and when the context is not
            // an admin one.
            if (brandKitContext?.isAdmin != true)
                addPageByTitleRes(Screen.BRAND_KIT_VIDEOS, R.string.my_assets, key = videoPicker.button.brandKit.key)
            // With a null context, both asset pages can be added, but only when isDesignStudio
            // holds.
            if ((brandKitContext == null || brandKitContext?.isAdmin != false) && isDesignStudio)
                addPageByTitleRes(Screen.BRAND_KIT_VIDEOS, R.string.workspace_assets, key = videoPicker.button.companyAssets.key)
        }

        addPageByTitleRes(Screen.MEDIA_SOURCE_PICKER, R.string.more, key = videoPicker.button.more.key)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The default of -1 means no context. Any larger value is used as an index into
        // BrandKitContext.values(), so it must be a valid ordinal, and the folder id is read only
        // in that case.
        intent.getIntExtra("argBrandKitContext", -1).let {
            if (it > -1) {
                brandKitContext = BrandKitContext.values()[it]

                folderId = intent.getLongExtra("argFolderId", 0)
            }
        }

        // The context fields are set before super.onCreate runs.
        super.onCreate(savedInstanceState)
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        if (brandKitContext != null) {
            // The context is passed as its ordinal, the same form onCreate decodes from the
            // intent.
            pageFragment.ensureArguments().putInt("argBrandKitContext", brandKitContext!!.ordinal)

            if (page == Screen.USER_VIDEOS)
                pageFragment.ensureArguments().putLong("argFolderId", folderId)
        }

        // These three intent flags reach every page and default to false when absent.
        pageFragment.ensureArguments().putBoolean("argDisableOnlineOptions", intent.getBooleanExtra("argDisableOnlineOptions", false))
        pageFragment.ensureArguments().putBoolean("argOfferVideoTransitions", intent.getBooleanExtra("argOfferVideoTransitions", false))
        pageFragment.ensureArguments().putBoolean("argOfferSeparateGifOption", intent.getBooleanExtra("argOfferSeparateGifOption", false))
    }
}
