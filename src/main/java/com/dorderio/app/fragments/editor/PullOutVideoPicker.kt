/*
 * Builds the tab pages of the editor's pull-out video picker on top of the media picker. A My
 * projects tab appears only when the stored video project list is non-empty, followed by gallery,
 * own brand-kit videos, workspace videos when a workspace exists, and More. onCreate keeps an
 * optional YouTube flag, and every bound page then gets the use-in-editor-after-upload flag, that
 * YouTube flag when present, and a brand-kit context.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.hasWorkspace
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.fromJson

class PullOutVideoPicker : PullOutMediaPicker() {
    override val screen: Screen
        get() = Screen.PULL_OUT_VIDEO_PICKER
    override var pickingFlow: MediaPickingFlow = MediaPickingFlow.EDITOR_VIDEO

    override val isFixedTabMode: Boolean get() = false

    /**
     * When the preference is absent the default "[]" is parsed. If parsing yields null, the
     * fallback parse of "[]" gives an empty list, so no My projects tab is added.
     */
    override fun rebuildPages() {
        // We only check if there's anything in there
        val savedVideoProjects = userPrefs().getString("prefsKeyVideoProjects", "[]")!!.fromJson<List<String>>()
            ?: "[]".fromJson<List<String>>()!!
        val haveSavedVideos = savedVideoProjects.isNotEmpty()

        if (haveSavedVideos)
            addPage(Screen.USER_VIDEOS, R.string.my_projects, contentDescription = videoPicker.button.myProjects.key)

        addPage(Screen.DEVICE_VIDEO_PICKER, R.string.gallery, contentDescription = videoPicker.button.gallery.key)

        addPage(Screen.BRAND_KIT_VIDEOS, R.string.my_assets, contentDescription = videoPicker.button.brandKit.key)

        if (hasWorkspace)
            addPage(Screen.BRAND_KIT_VIDEOS, R.string.workspace_assets, contentDescription = videoPicker.button.companyAssets.key)

        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, contentDescription = videoPicker.button.more.key)
    }

    /**
     * A null value means the argument was never given, so pages then receive no argYouTube key at
     * all.
     */
    private var youTube: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // containsKey is needed because getBoolean returns false for a missing key, which would
        // turn "absent" into "false".
        if (arguments?.containsKey("argYouTube") == true)
            youTube = requireArguments().getBoolean("argYouTube")
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        pageFragment.ensureArguments().putBoolean("argUseInEditorAfterUploadToBrandKit", true)

        youTube?.let {
            pageFragment.ensureArguments().putBoolean("argYouTube", it)
        }

        // Only a BRAND_KIT_VIDEOS page after its first occurrence counts as company assets. With
        // saved projects and a workspace the pages are Projects 0, Gallery 1, My assets 2,
        // Workspace 3 and More 4, so only position 3 gets EDITOR_COMPANY_ASSETS.
        pageFragment.ensureArguments().putInt("argBrandKitContext", (if (page == Screen.BRAND_KIT_VIDEOS && position > indexOfPage(page))
            BrandKitContext.EDITOR_COMPANY_ASSETS
        else
            BrandKitContext.EDITOR_USER_ASSETS).ordinal)
    }
}
