package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.businesscards.R
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.prepareForStart

/**
 * Launches a send intent for the image aimed at the given app, without showing a chooser, and copies the
 * text to the clipboard when there is any.
 */
fun shareImageAndCopyText(c: Context, uri: Uri, text: String, app: App) {
    // No chooser is shown because the intent is pinned to one package, so the activity start
    // throws if that app cannot take it.
    Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).run {
        type = "image/*"
        setPackage(app.packageName)
        prepareForStart(this)
        c.startActivity(this)

        // An empty text leaves the clipboard untouched and shows no toast.
        if (text.isNotEmpty()) {
            c.copyToClipboard(
                text,
                R.string.prewritten_text_copied_to_clipboard,
                R.string.error
            )
        }
    }
}
