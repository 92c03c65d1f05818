package com.dorderio.app.fragments.template

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.businesscards.R
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.mainDispatcher
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.withContext

/**
 * The templates of one layout format generated with the user's own placeholder details
 * (Screen.GENERATED_TEMPLATES). The server renders them as SVG files, which are downloaded as a
 * zip archive into the SVG cache and shown as web previews.
 */
open class GeneratedTemplates : Templates() {

    override val screen: Screen = Screen.GENERATED_TEMPLATES

    /** Runs once a brand font file has been fetched; redraws the previews that use it. */
    internal val fontFileUrl: suspend (Boolean) -> Unit = { refresh -> onFontFileChanged(refresh) }

    /** Runs when the brand kit returned no fonts at all. */
    internal val fontsMissingHandler: suspend WeakRefHolder<FontsFileWriter>.() -> Unit = {
        withContext(mainDispatcher) { showNetworkError() }
    }

    /**
     * Unpacks the downloaded archive into the SVG cache, one file per entry (named after the
     * entry), then redraws the list.
     */
    internal suspend fun copyZipEntries(zis: ZipInputStream, refresh: Boolean, limit: Int) {
        var count = 0
        var entry = zis.nextEntry
        while (entry != null) {
            if (!entry.isDirectory) {
                FileOutputStream(File(RestrictedTemplate.cacheDir, File(entry.name).name)).use { zis.copyTo(it) }
                count++
            }
            zis.closeEntry()
            entry = zis.nextEntry
        }

        withContext(mainDispatcher) {
            if (hasActiveView()) {
                isLoading = false
                refreshAdapter()
            }
        }
    }

    /** The archive could not be read: tells the user and shows the current items again. */
    internal fun reportDownloadError() = onItemsFailed()

    /** A generated template shown as its SVG in a web view. */
    inner class TemplateViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val webView: WebView = v.findViewById(R.id.wvPreview)
    }
}
