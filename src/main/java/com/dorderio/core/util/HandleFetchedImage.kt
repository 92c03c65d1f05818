/*
 * Dismisses any live progress dialog, then passes the image to action; if permissionError is set,
 * an alert asks for storage permission instead, and only its cancel button still delivers the
 * image.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import com.dorderio.businesscards.R
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

internal fun ImageProvider.handleFetchedImage(activity: Activity, progress: WeakReference<Dialog?>, permissionError: Ref.BooleanRef, action: (image: ImageProvider.Companion.ImageItem) -> Unit, image: ImageProvider.Companion.ImageItem) {
    progress.get()?.let { dismissProgress(it) }

    if (!permissionError.element) {
        action(image)
    } else {
        activity.alertCompat(R.string.image_requires_storage_permission) {
            setPositiveButton {
                // This choice requests permissions with code 0 and does not call action.
                activity.askPermissions(0, Permissions.MediaPermissions.imagesPermission)
            }

            setCancelButton {
                action(image)
            }
        }.showOrLog()
    }
}
