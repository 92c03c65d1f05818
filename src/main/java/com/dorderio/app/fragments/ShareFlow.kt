/*
 * Shares the first selected page as a JPEG through another app. It shows progress and pings until
 * the page's image link is generated. It then fetches the bitmap on a background dispatcher,
 * writes it under filesDir/shared_images and exposes it through a FileProvider URI. The progress
 * dialog must still be showing after pinging and be dismissed after the background work, or the
 * flow returns without sharing. The share intent targets the item's package and activity.
 */
package com.dorderio.app.fragments

import android.graphics.Bitmap
import androidx.core.content.FileProvider
import com.dorderio.app.model.imageUrl
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingDefaults
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.base.filesDir
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.requestCreator
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.useSuspending
import com.dorderio.multiplatform.data.core.util.withContextCatching
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

suspend fun ExportOptions.shareItem(item: ExportOptions.ShareItem) {
    // With no selected page nothing is shown or shared.
    val page = selectedPages.firstOrNull() ?: return
    val fullImageFallbackUrl = project.pages[page].imageUrl("/1754/", recordedUrl = true)

    showProgress(R.string.preparing_post)

    // Keeps pinging only while the fragment still has its view
    val success = pingForLinkThatIsGeneratingDefaults(fullImageFallbackUrl) { options, _ ->
        options.hasActiveView()
    } ?: return

    // If the progress dialog was closed during pinging, the flow ends here without an error.
    if (!isProgressDialogShowing)
        return

    if (!success) {
        toolbarActivity?.showError()
        return
    }

    // A null result is reported below as an error instead of starting a share.
    val uri = withContextCatching(backgroundDispatcher, 5) {
        val projectImageUrl = project.pages[page].imageUrl("/1754/", project)
        // When the two URLs match, the image loads directly; otherwise a failed fetch of the
        // project URL falls back to the recorded full image URL.
        val shareImage = if (fullImageFallbackUrl == projectImageUrl)
            requestCreator(projectImageUrl).get()
        else
            requestCreator(projectImageUrl).fetchBitmap() ?: requestCreator(fullImageFallbackUrl).get()

        val imageDirectory = File(filesDir, "shared_images").apply {
            mkdirs()
        }
        // For example, title "My Card", page 0 and lastModified L give "My_Card_1_L"; an old file
        // of that name is removed first.
        val tempFile = File(imageDirectory, project.title.replace(' ', '_') + "_" + (page + 1) + "_" + project.pages[page].lastModified).apply {
            if (exists())
                delete()
        }

        FileOutputStream(tempFile).useSuspending {
            shareImage.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }

        FileProvider.getUriForFile(requireActivity(), requireActivity().packageName + ".fileprovider", tempFile)
    }

    if (!dismissProgressDialog())
        return

    if (uri == null) {
        activity?.showError()
    } else {
        val intent = createShareIntent(
            project, listOf(uri), item.packageName, Format.JPG.mimeType, item.resolveInfo.activityInfo?.name
        )

        try {
            startActivity(intent)
        } catch (t: Throwable) {
            // Coroutine cancellation is rethrown so it is not treated as a failed launch.
            if (t is CancellationException)
                throw t
            logThrowable(6, t)

            // A targeted activity gets one retry without the explicit component.
            if (item.resolveInfo.activityInfo?.name != null)
                startActivity(intent.setComponent(null))
            else
                showToastResFromFragment(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
        }
    }
}
