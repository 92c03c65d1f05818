/*
 * Post-processes a finished download and passes the result on. invoke first builds a path list by
 * zipping, unzipping or taking the given paths as they are. It can then turn those paths into
 * password-protected PDFs. When several PDFs may be merged, it records them under a new
 * timestamped folder in shared preferences. It then flags secure files, hands everything to
 * download.handleDownloadedFiles on the IO dispatcher, shares if a target package is set, and
 * finally clears this request's share key.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.canMergePdfs
import com.dorderio.app.utilities.convertToPdf
import com.dorderio.app.utilities.flushPdfCache
import com.dorderio.app.utilities.hasSufficientCredits
import com.dorderio.app.utilities.updateShareUi
import com.dorderio.core.base.edit2
import com.dorderio.core.base.fromJson
import com.dorderio.core.base.remove2
import com.dorderio.core.util.dbDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toKey
import com.dorderio.core.util.uiDispatcher
import com.dorderio.businesscards.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.withContext

class ExecuteDownloadCoroutine(
    private val paths: List<String>?,
    private val download: OnDownload,
    private val context: Context,
    private val path: String?,
    private val downloadId: Long?,
    private val userPrefs: SharedPreferences,
    private val url: String,
    private val requestId: String?,
)  {
    suspend operator fun invoke() {
        // Zipping happens only when paths is non-empty and zip is set without zipUnzip, and an
        // empty zip result is dropped. When paths is null, zipUnzip unzips the single path;
        // otherwise that path is used alone.
        val extractedOrArchivedPaths = (
            if (paths?.isNotEmpty() == true && download.zip && !download.zipUnzip)
                listOfNotNull(download.zip(context, paths)).filter { it.length > 0 }
            else when (paths) {
                null -> if (download.zipUnzip) path?.let { download.unzip(context, it, downloadId) }.orEmpty() else listOfNotNull(path)
                else -> paths.toMutableList()
            }
        )
        val processedPaths = extractedOrArchivedPaths.let { files ->
            if (download.setPassword != null && download.format == Format.PDF) {
                // The PDF cache is flushed before any conversion runs.
                flushPdfCache()

                // Files whose conversion returns null are dropped, so processedPaths can be
                // shorter than its input.
                files.mapNotNull {
                    convertToPdf(context, File(it), setPassword = download.setPassword!!, isSecureStart = download.secure)?.path
                }
            } else
                files
        }

        // The toast shows only when there were inputs but none survived processing; with no inputs
        // at all, nothing is shown.
        if (processedPaths.isEmpty()) {
            if (extractedOrArchivedPaths.isNotEmpty())
                withContext(ioDispatcher) { notifyNoFiles(context) }
        } else {
            val share = download.shareToPackage != null
            // A folder is created only for two or more PDFs, and only when merging is allowed and
            // credits suffice. It is named with the project title followed by the current time in
            // yyyy-MM-dd HH:mm:ss form.
            val folder = if (download.format == Format.PDF && processedPaths.size > 1 && canMergePdfs() && hasSufficientCredits())
                Dorderio.repository.addFolderBlock(
                    "${download.project.title} ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().time)}",
                    // At the root, listed under the root folders key of the company
                    0L,
                    "Folder_${Screen.PROJECT_FOLDERS.toKey()}_${activeCompanyId}_0"
                )
            else
                null

            folder?.let {
                userPrefs.fromJson<MutableList<String>>("prefsKeyPdfUrls").apply {
                    val editor = userPrefs.edit2()
                    // Inserting each path at its own index puts the new paths, in their original
                    // order, ahead of the stored ones; each path also gets a key holding the
                    // folder id.
                    processedPaths.forEachIndexed { index, path ->
                        add(index, path)
                        editor.putLong("prefsKeyPdfFolderIdForPath_$path", folder.folderId)
                    }

                    editor.putString("prefsKeyPdfUrls", toJsonString())
                    editor.apply()
                }

                // Project folders are refreshed on the database dispatcher only after the
                // preference edits are applied.
                withContext(dbDispatcher) { updateProjectFolders() }
            }

            // For secure downloads, each resulting path is flagged so that it is not unlocked
            // automatically.
            if (download.secure) {
                val editor = userPrefs.edit2()
                processedPaths.forEach {
                    editor.putBoolean("prefsKeyPdfPreventAutomaticUnlockForPath_$it", true)
                }
                editor.apply()
            }

            withContext(ioDispatcher) {
                download.handleDownloadedFiles(context, downloadId, url, path, processedPaths, download, requestId, share, folder)
            }

            if (share)
                download.share(context, url, processedPaths)

            // updateShareUi runs only when the project is neither locked nor private and the
            // format requires an upgrade for its watermark state and quality; a null quality is
            // passed as empty.
            if (download.project.isLocked || download.project.isPrivate || !download.format.requiresUpgrade(download.project.isWatermarked, download.quality ?: ""))
                Unit
            else
                updateShareUi(download.project.isWatermarked)
        }

        // The request's share key is removed in every case, including when no files remained.
        userPrefs.remove2("prefsKeyShareAfterDownload_$requestId")
    }
}

/** Tells the user that the download left no file to hand on. */
private suspend fun notifyNoFiles(context: Context) = withContext(uiDispatcher) {
    context.showToastRes(R.string.the_selected_file_seems_to_be_missing)
}
