/*
 * Shows the device's gallery images in a media picker and selects a tapped image only after its
 * file metadata has been read. Tapping an unchecked item shows progress and reads the file on the
 * IO dispatcher. The flip flags, orientation, size, original size and date are copied onto the
 * item, which is then marked checked. Back on the UI thread, progress is hidden and `select` runs.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.editor.fetchDeviceImages
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.businesscards.R
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.onUiThread
import com.dorderio.core.util.toFile

class DevicePhotoPicker : DeviceMediaPicker() {
    override val screen = Screen.DEVICE_PHOTO_PICKER
    override val permissionRationaleRes get() = R.string.you_dont_seem_to_have_any_photos_on_your_device
    override val mediaTypeRes get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
    override val permission get() = Permissions.MediaPermissions.imagesPermission

    // One extra header (MediaPicker's AI header, view type -2) while no search query is entered
    override val headerCount: Int
        get() = super.headerCount + if (searchString.isEmpty() && isAiAvailable) 1 else 0

    /**
     * Passes true when the flow is LIBRARY_LOGO or LIBRARY_ICON, or when addOwnElements is set.
     */
    override fun Activity.loadMedia(): List<Media>? =
        fetchDeviceImages(flow == MediaPickingFlow.LIBRARY_LOGO || flow == MediaPickingFlow.LIBRARY_ICON || addOwnElements)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Registers the recycler with elementPicker when adding own elements, otherwise with
        // imagePicker.
        if (addOwnElements)
            elementPicker.imageList.gallery.set(recyclerView)
        else
            imagePicker.imageList.gallery.set(recyclerView)
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // Metadata is read once per item, so later taps on the same item select it right away.
        if (item.checkedExif)
            select(item, v, position)
        else {
            showProgress()
            doAsync(scope = lifecycleScope, dispatcher = ioDispatcher) {
                ImageProvider.readImageInfo(item.fileUrl!!.toFile())?.let {
                    item.flippedHorizontally = it.flippedHorizontally
                    item.flippedVertically = it.flippedVertically

                    // Zero values keep the item's current fields, so a width of 0 leaves
                    // size.width as it was.
                    if (it.orientation > 0)
                        item.orientation = it.orientation

                    if (it.width > 0)
                        item.size.width = it.width.toFloat()

                    if (it.height > 0)
                        item.size.height = it.height.toFloat()

                    // The copy happens after both dimensions are set. For example, width 800 with
                    // height 0 stores 800 and the earlier height.
                    if (it.width > 0 || it.height > 0)
                        item.originalSize = item.size.copy()

                    if (it.epochDate > 0L)
                        item.epochDate = it.epochDate
                }

                // This is set even when readImageInfo returns null, so a failed read is not
                // retried.
                item.checkedExif = true

                // hideProgress and select run on the UI thread only after the background updates
                // to the item have finished.
                onUiThread {
                    hideProgress()
                    select(item, v, position)
                }
            }
        }
    }
}
