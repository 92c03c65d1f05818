package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.FileTransferEvent
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** The import status dialog each activity shows, while it shows one. */
private val importStatusDialogs = WeakHashMap<Activity, WeakReference<AlertDialog>>()

/**
 * Shows, or brings up to date, the dialog with the progress of the PDF import [status] and of the
 * conversion [convert]; [cancelable] lets the user close it. Returns false once the user has
 * closed it (or the screen is gone), so the caller stops refreshing it. Main thread only.
 */
fun Activity.showImportStatusDialog(status: FileTransferEvent?, convert: FileTransferEvent?, cancelable: Boolean): Boolean {
    if (isFinishing || isDestroyed) return false
    val message = listOfNotNull(status, convert)
        .joinToString("\n") { event -> "${event.status} ${if (event.indeterminate) "" else "${event.progress}%"}".trim() }
    val entry = importStatusDialogs[this]
    if (entry != null) {
        val shown = entry.get()
        if (shown == null || !shown.isShowing) {
            importStatusDialogs.remove(this)
            return false
        }
        shown.setMessage(message)
        return true
    }
    importStatusDialogs[this] = WeakReference(AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(cancelable)
        .show())
    return true
}
