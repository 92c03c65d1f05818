/*
 * Shares the assembled video file through an Android send intent, offering a Reels target as well
 * when an app handles it, and falls back to the plain send intent if anything fails.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.core.content.FileProvider
import com.dorderio.app.utilities.MediaFormats
import com.dorderio.app.utilities.mimeType
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.addNewTaskFlag
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

internal suspend inline fun VideoProject.shareAssembledVideoTo(context: Context, extension: String?) {
    val authority = "${context.packageName}.fileprovider"
    val file = getAssembledVideoFile(context, extension)
    val uri = FileProvider.getUriForFile(context, authority, file)
    // With no extension, the MIME type comes from the first known video extension.
    val mt = (extension ?: MediaFormats.videoExtensions.values.first()).mimeType()

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = mt
        // flags is assigned before addNewTaskFlag so it does not erase the new-task flag Android
        // needs when starting from a non-Activity context.
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        putExtra(Intent.EXTRA_STREAM, uri)

        if (context !is Activity)
            addNewTaskFlag()
    }

    try {
        val reelsIntent = Intent("com.facebook.reels.SHARE_TO_REEL").apply {
            setDataAndType(uri, mt)
            putExtra("com.facebook.platform.extra.APPLICATION_ID", getStringRes(R.string.facebook_app_id))
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            if (context !is Activity)
                addNewTaskFlag()
        }

        val otherShares = context.packageManager.queryIntentActivities(reelsIntent, 0).isNotEmpty()

        // Offer Reels next to the general share targets when both can be handled
        val intentToShare = if (otherShares) {
            val generalShares = context.packageManager.queryIntentActivities(shareIntent, 0).isNotEmpty()

            if (generalShares)
                Intent.createChooser(shareIntent, getStringRes(R.string.complete_action_using))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(reelsIntent))
            else
                reelsIntent
        } else {
            shareIntent
        }

        withContext(mainDispatcher) {
            context.startActivity(intentToShare)
        }
    } catch (t: Throwable) {
        // Rethrowing cancellation lets the caller's coroutine stop; other failures are logged and
        // the plain send intent is started instead.
        if (t is CancellationException) throw t

        logThrowable(6, t)

        withContext(uiDispatcher) {
            context.startActivity(shareIntent)
        }
    }
}
