/*
 * Responds to a bus event that asks to add a video. If the app can edit videos itself, or the
 * event type is ADD, it opens that video part directly. Otherwise, for non-VIDEO types with a
 * companion app installed, it hands off to that app through a redirect URL that carries the
 * company flag and the event type. In the remaining cases it shows an alert that offers editing in
 * the companion app or its store listing, plus a plain video picker.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canEditVideosInApp
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.openStoreListing
import com.dorderio.businesscards.R
import com.dorderio.core.util.alert
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.display
import com.dorderio.core.util.redirectUrl

suspend fun BrandKitVideos.onEventMainThread(event: BusEvent) {
    if (canEditVideosInApp() || event.data == VideoPart.Type.ADD) {
        // If event.data is not a VideoPart.Type, the safe cast passes null.
        openVideoPart(event.data as? VideoPart.Type)
    } else {
        val edit = event.data != VideoPart.Type.VIDEO && (App.DORDERIO.isInstalled(this) || App.DORDERIO_PRO.isInstalled(this))

        if (edit) {
            (activity ?: return).openInApp(
                if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else App.DORDERIO,
                redirectUrl(RedirectTarget.ADD_VIDEO) + "?company=${brandKitContext.isCompany}&type=${event.data}"
            )
        } else {
            // This branch is reached for the VIDEO type, or when no companion app is installed.
            // The variable a is null only in the second case.
            val a = when {
                App.DORDERIO_PRO.isInstalled(this) -> {
                    App.DORDERIO_PRO
                }
                App.DORDERIO.isInstalled(this) -> {
                    App.DORDERIO
                }
                else -> {
                    null
                }
            }

            alert(
                R.string.want_to_quickly_edit_your_videos_first_before_uploading_them_to_your_designs_q
            ) { alert ->
                if (a != null) {
                    alert.positiveButton(R.string.edit) {
                        activity?.openInApp(a, "${redirectUrl(RedirectTarget.ADD_VIDEO)}?company=${brandKitContext.isCompany}&type=${event.data}")
                    }
                } else {
                    // With no companion app installed, the positive button opens the store listing
                    // of the regular app.
                    alert.positiveButton(R.string.get_dorderio_for_free) {
                        activity?.openStoreListing(App.DORDERIO.packageName, "video editing")
                    }
                }

                // This button skips editing and starts VideoPickerActivity in the library video
                // flow, passing the brand kit context ordinal and the folder id. It does nothing
                // if the fragment has no activity.
                alert.negativeButton(R.string.add_video) {
                    activity?.let {
                        createIntent(
                            it,
                            VideoPickerActivity::class.java,
                            "argMediaPickingFlow" to "LIBRARY_VIDEO",
                            "argBrandKitContext" to brandKitContext.ordinal,
                            "argFolderId" to folderId
                        )
                    }?.let { startActivity(it) }
                }
            }.display()
        }
    }
}
