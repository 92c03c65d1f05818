/*
 * Hosts a search picker with three library pages: two share the online photo picker screen and one
 * uses the element picker. Pages on the shared screen are told apart by position when choosing
 * hints and search paths. Resume shows the add-image action and pause hides it, both through bus
 * events, while a FAB press opens the photo picker to add an image.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.editor.PullOutSearchBoxPicker
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.fabEnabled
import com.dorderio.app.utilities.removeBackgroundMode
import com.dorderio.app.utilities.test.discoverImages
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.startActivity

class DiscoverImages : PullOutSearchBoxPicker() {
    override val screen = Screen.IMAGES

    /**
     * Photos and illustrations use the same screen, so later code separates them by comparing the
     * position with indexOfPage(Screen.ONLINE_PHOTO_PICKER).
     */
    override fun rebuildPages() {
        addPage(Screen.ONLINE_PHOTO_PICKER, R.string.photos, contentDescription = discoverImages.button.photos.key)
        addPage(Screen.ONLINE_PHOTO_PICKER, R.string.illustrations, contentDescription = discoverImages.button.illustrations.key)
        addPage(Screen.ONLINE_ELEMENT_PICKER, R.string.elements, contentDescription = discoverImages.button.vectors.key)
    }

    override fun onEventMainThread(event: BusEvent) {
        when {
            // Only a FAB press with id 0 on an active view is handled here; every other event goes
            // to the parent picker.
            event.command == "cmdFabPressed" && event.id == 0 && hasActiveView -> {
                startActivity<PhotoPickerActivity>("argMediaPickingFlow" to MediaPickingFlow.ADD_IMAGE.name)
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onPause() {
        // Hides the add-image action before the base pause runs, undoing the show event posted in
        // onResume.
        BusEvent("cmdToggleAddImageActionVisibility", null, flag = false)
            .post()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The title is set only when the back stack holds at least one entry.
        if (hasActiveView && parentFragmentManager.backStackEntryCount > 0)
            activity?.setTitle(R.string.images)

        if (hasActiveView) {
            BusEvent("cmdToggleAddImageActionVisibility", discoverImages.button.addImage.key,
                flag = true
            ).post()
            // On an active view the add-image action is always shown, but the FAB event is posted
            // only when fabEnabled is true.
            if (fabEnabled)
                BusEvent("cmdShowFab", discoverImages.button.addImage.key).post()
        }
    }

    override fun getHintStringId(position: Int, screen: ScreenDescriptor) =
        when {
            screen == Screen.ONLINE_PHOTO_PICKER && position != indexOfPage(Screen.ONLINE_PHOTO_PICKER)
                -> R.string.search_illustrations
            screen == Screen.ONLINE_PHOTO_PICKER
                -> R.string.search_photos
            else
                -> super.getHintStringId(position, screen)
        }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        pageFragment.requireArguments().putString(
            "argMediaPickingFlow",
            when {
                // removeBackgroundMode is checked first, so with it on even the elements page gets
                // REMOVE_BACKGROUND.
                removeBackgroundMode -> MediaPickingFlow.REMOVE_BACKGROUND
                page == Screen.ONLINE_ELEMENT_PICKER -> MediaPickingFlow.LIBRARY_ICON
                else -> MediaPickingFlow.LIBRARY_IMAGE
            }.name
        )

        pageFragment.requireArguments().putString(
            "argSearchType",
            when {
                page == Screen.ONLINE_ELEMENT_PICKER -> "business/marketplace/search/Vector"
                // Example: the illustrations page is a photo-picker screen at a position other
                // than indexOfPage's, so it gets the Illustration path, while the elements page is
                // matched by screen first.
                position != indexOfPage(Screen.ONLINE_PHOTO_PICKER) -> "business/marketplace/search/Illustration"
                else -> "business/marketplace/search/Image"
            }
        )
    }

}
