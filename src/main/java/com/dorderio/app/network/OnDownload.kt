/*
 * Describes one export or share request and carries it through download, packing and hand-off.
 * execute runs the download step on the network dispatcher and, when that step yields null, runs
 * the share step. The companion registers finished files with the system DownloadManager and posts
 * bus events that announce them. zip and unzip pack or unpack the downloaded files around that
 * flow. share copies the files into private share folders and passes them to another app through a
 * FileProvider.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.core.content.FileProvider

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canOpenImagesInApp
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.app.utilities.defaultUserPrefs
import com.dorderio.app.utilities.mimeTypeOrOctetStream
import com.dorderio.app.utilities.keepZipAfterUnzip
import com.dorderio.app.utilities.showMessageRes
import com.dorderio.app.utilities.startFileDownloadService
import com.dorderio.businesscards.R
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.downloadManager
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.prepareIntent
import com.dorderio.core.util.sanitizeFileName
import com.dorderio.core.util.shareToApp
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.withContextOrNull
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

data class OnDownload(
    @KeepName val project: Project,
    @KeepName val pages: List<Int>? = null,
    @KeepName val shareToPackage: String?,
    @KeepName val shareToComponent: String?,
    @KeepName val format: Format,
    @KeepName val quality: String? = null,
    @KeepName val zip: Boolean = false,
    @KeepName val zipUnzip: Boolean = false,
    @KeepName val printOrder: PrintOrder? = null,
    @KeepName val setPassword: String? = null,
    @KeepName val secure: Boolean = false,
    @KeepName val customIntentAction: String? = null
) {
    companion object {
        val mutex = Mutex()

        /**
         * Matches a title that ends in a dot followed by letters only. For example "Menu.final"
         * matches and becomes "Menu". "Menu.v2" does not match and stays whole. In "a.b.c" only
         * the last suffix is cut, giving "a.b".
         */
        val extensionRegex by lazy { Regex(".+?\\.[a-zA-Z]+") }

        /**
         * Convenience overload that looks up the DownloadManager from the context. The title
         * defaults to the file name and the MIME type to one derived from the extension.
         */
        suspend fun addCompletedDownload(
            context: Context, file: File, title: String = file.name,
            description: String = getStringWithArgs(R.string.s_download, AppInfo.appName()),
            mimeType: String = file.extension.mimeTypeOrOctetStream()
        ) =
            addCompletedDownload(context.downloadManager, file, title, description, mimeType)

        suspend fun addCompletedDownload(
            downloadManager: DownloadManager, file: File, title: String = file.name,
            description: String = getStringWithArgs(R.string.s_download, AppInfo.appName()),
            mimeType: String = file.extension.mimeTypeOrOctetStream()
        ): Long? =
            withContextOrNull(backgroundDispatcher) {
                // Both boolean flags are true, so the entry is offered to the media scanner and
                // shows a notification. The returned id is the new download id, and the function
                // yields null when withContextOrNull yields null.
                downloadManager.addCompletedDownload(title, description, true, mimeType, file.path, file.length(), true)
            }

        /**
         * Removes a download from the system download manager.
         */
        suspend fun removeDownload(context: Context, downloadId: Long): Int? =
            withContextOrNull(backgroundDispatcher) { context.downloadManager.remove(downloadId) }

        /**
         * Announces a finished file through exactly one bus event. The branches are checked in
         * order: a print order goes first, then a project folder, and otherwise a general
         * file-transfer event.
         */
        fun showDownloaded(
            context: Context, downloadId: Long?, url: String, path: String, paths: List<String> = listOf(path),
            name: String? = null,
            requestId: String? = null, sharing: Boolean = false, printOrder: PrintOrder? = null, project: Project? = null,
            pages: List<Int>? = null, projectFolder: ProjectFolder? = null
        ) {
            Analytics.track("Downloaded file")

            // An id of 0 is treated like a missing id, so the monitor starts only for real
            // DownloadManager ids.
            if (downloadId != null && downloadId != 0L)
                context.launchSafely(true) {
                    // The download monitor follows the download from its id until it has ended.
                    startFileDownloadService(context, downloadId)
                }

            // Local paths and remote URLs fall back to the download URL as the reference
            val idSystemReference = if (requestId == null || requestId.startsWithHttp || requestId.startsWith("file:") || requestId.startsWith('/')) url else requestId

            // A print order takes priority over a folder, so a request that has both never opens
            // the folder.
            if (printOrder != null)
                BusEvent("cmdPrintPdfDownloaded", url, 0, path, printOrder).postDelayed()
            else if (projectFolder != null) {
                // The folder is opened with a target of the form "folderId:folderName" before its
                // event is posted.
                RedirectTarget.OPEN_FOLDER(context, "${projectFolder.folderId}:${projectFolder.folderName}")

                BusEvent("cmdFileDownloaded", idSystemReference).postDelayed()
            } else {
                // When sharing, the finished file is not previewed and no OPEN action is offered.
                val preview = !sharing
                // The message is "processing" when sharing. Otherwise it is "download complete"
                // when there is a download id or an http URL, and "finished" in every other case.
                // The file name follows on a new line: with a null name and path "/x/Card.pdf" the
                // second line reads "Card.pdf". All paths travel as a JSON string list.
                BusEvent(
                    "cmdFileDownloaded", null, 0, null,
                    FileTransferEvent(
                        "cmdFileDownloaded", idSystemReference, 0, 100, false,
                        preview,
                        (getStringRes(
                            if (sharing)
                                R.string.processing
                            else
                                if (downloadId != null || url.startsWithHttp)
                                    R.string.download_complete
                                else
                                    R.string.finished
                        ) + "\n${name ?: File(path).name}"),
                        if (sharing) null else FileAction.OPEN,
                        gson.toJson(paths, object : TypeToken<List<String>>() {}.type)
                    ),
                    null, null
                ).postDelayed()
            }
        }
    }

    /**
     * Chooses one of three routes: a Wattpad package gets only the URL, a single JPG or PNG meant
     * for this app opens in the in-app viewer, and everything else is copied and sent with a share
     * intent.
     */
    internal suspend fun share(context: Context, url: String, paths: List<String>) {
        // This branch logs an error, then still shares the URL to whichever Wattpad package
        // matched.
        if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
            error(Exception("Sharing URL to Wattpad after download, shouldn't happen"))

            context.shareToApp((App.WATTPAD.takeIf { shareToPackage == it.packageName } ?: App.WATTPAD_BETA).packageName, url)
        } else {
            // The in-app route needs all of these: in-app image support, this app as the target,
            // no zip, exactly one path, and a JPG or PNG format.
            if (canOpenImagesInApp && shareToPackage == App.THIS.packageName && !zip && paths.size == 1 && (format == Format.JPG || format == Format.PNG)) {
                withContext(uiDispatcher) {
                    shareSingleImageInternal(context, paths, this@OnDownload)
                }
            } else {
                val fileUris = ArrayList<Uri>().apply {
                    paths.forEach { path ->
                        val file = File(path)
                        // PDFs, videos and images each go into their own folder under the app
                        // files directory.
                        val filePath = File(filesDir, if (format == Format.PDF) "shared_pdfs" else if (format.isVideo) "shared_videos" else "shared_images")
                        filePath.mkdirs()
                        val fileName =
                            if (shareToPackage == App.GOOGLE_PLUS.packageName) "${file.nameWithoutExtension}_${System.currentTimeMillis()}.${file.extension}".removeSuffix(".") else file.name
                        val fileCopy = File(filePath, fileName)
                        // copyTo without overwrite fails when the target exists, so a previous
                        // copy is deleted first.
                        if (fileCopy.exists())
                            fileCopy.delete()
                        file.copyTo(fileCopy)
                        val fileUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", fileCopy)
                        // The receiving package is given read access to each content URI before
                        // the intent starts.
                        context.grantUriPermission(shareToPackage, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        fileUri?.let { uri ->
                            add(uri)
                        }
                    }
                }
                withContext(uiDispatcher) {
                    val intent =
                        if (customIntentAction == "com.facebook.reels.SHARE_TO_REEL") {
                            Intent(customIntentAction)
                                .setDataAndType(fileUris.first(), format.mimeType)
                                .putExtra("com.facebook.platform.extra.APPLICATION_ID", getStringRes(R.string.facebook_app_id))
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        } else {
                            // A zip export is shared with the zip MIME type instead of the format
                            // type.
                            createShareIntent(project, fileUris, shareToPackage, if (zip) "application/zip" else format.mimeType, shareToComponent)
                        }
                    prepareIntent(intent)

                    // If the explicit component cannot be started and no custom action was set,
                    // the same intent is retried with the component cleared so the system can pick
                    // a handler. Otherwise the user is told that no app can open the file.
                    try {
                        context.startActivity(intent)
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so the coroutine stays cancellable and is not
                        // reported as a failed share.
                        if (e is CancellationException)
                            throw e

                        logThrowable(6, e)

                        if (customIntentAction != null || shareToComponent == null) {
                            context.showMessageRes(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
                        } else {
                            try {
                                context.startActivity(intent.setComponent(null))
                            } catch (e: Throwable) {
                                if (e is CancellationException)
                                    throw e

                                logThrowable(6, e)

                                context.showMessageRes(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts the archive at path and returns the extracted file paths. unzipEntries receives the
     * cleaned project title so it can name the output.
     */
    internal suspend fun unzip(context: Context, path: String, downloadId: Long?): List<String> {
        val paths = mutableListOf<String>()

        val file = File(path)
        val mUsingAdobe = project.usesAdobe

        val pages = this.pages

        // Same pattern as the companion extensionRegex: a trailing letters-only extension is
        // dropped from the project title.
        val extensionRegex = Regex(".+?\\.[a-zA-Z]+")
        val name = sanitizeFileName(
            if (extensionRegex.matches(project.title))
                project.title.substringBeforeLast('.')
            else
                project.title
        )

        val inputStream = ZipInputStream(FileInputStream(file))

        inputStream.useSuspending {
            unzipEntries(it, context, mUsingAdobe, pages, name, extensionRegex, file, paths)
        }

        // When nothing was extracted, the empty list is returned and the archive and its download
        // entry are left in place.
        if (paths.isEmpty())
            return paths

        // Once files were extracted, the archive is deleted and its DownloadManager entry removed,
        // unless the preference asks to keep the zip.
        if (!keepZipAfterUnzip) {
            if (downloadId != null)
                removeDownload(context, downloadId)

            file.delete()
        }

        return paths
    }

    /**
     * Packs the given files into one archive named after the project title and returns its path.
     */
    internal suspend fun zip(context: Context, paths: List<String>): String {
        val name = sanitizeFileName(
            if (extensionRegex.matches(project.title))
                project.title.substringBeforeLast('.')
            else
                project.title
        )

        // When createOutputFile returns an inserted content URI, the archive is written through
        // the content resolver. Otherwise it is written straight to the file.
        val (file, inserted) = format.createOutputFile(context, name, null, false, true)
        val fos = if (inserted != null)
            // If the content resolver cannot open a stream, the function returns an empty string
            // and writes nothing.
            context.contentResolver?.openOutputStream(inserted) ?: return ""
        else
            file.outputStream()

        val zipOutput = ZipOutputStream(fos)

        zipOutput.useSuspending {
            zipEntries(it, paths, file)
        }

        // The archive is registered as a download only when it is not being shared to a package.
        if (shareToPackage == null)
            addCompletedDownload(
                context, file, file.name, getStringWithArgs(R.string.export_as_s, format.name),
                "application/zip"
            )

        return file.path
    }

    /** Puts each file of [paths] into the archive under its own name; the archive itself is left out. */
    private suspend fun zipEntries(zipOutput: ZipOutputStream, paths: List<String>, zipFile: File) =
        withContext(ioDispatcher) {
            // Entries take the plain file name, so two paths with the same name would clash;
            // ZipOutputStream rejects a duplicate entry name with a ZipException.
            paths.map { File(it) }.filter { it.exists() && it.absolutePath != zipFile.absolutePath }.forEach { file ->
                zipOutput.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zipOutput) }
                zipOutput.closeEntry()
            }
        }

    /**
     * Announces the finished files of [download]: the first of [paths] stands for them when no
     * single [path] was downloaded; a [folder] they were filed into opens with them.
     */
    internal fun handleDownloadedFiles(
        context: Context, downloadId: Long?, url: String, path: String?, paths: List<String>,
        download: OnDownload, requestId: String?, sharing: Boolean, folder: ProjectFolder?
    ) = showDownloaded(
        context, downloadId, url, path ?: paths.first(), paths,
        name = download.project.title.takeIf { it.isNotEmpty() },
        requestId = requestId, sharing = sharing, printOrder = download.printOrder,
        project = download.project, pages = download.pages, projectFolder = folder
    )

    /**
     * Runs the download step. When that step yields null, it runs the share step with the same
     * preferences and request id.
     */
    suspend fun execute(
        context: Context, path: String, url: String, requestId: String,
        userPrefs: SharedPreferences = defaultUserPrefs,
        paths: List<String>? = null,
        downloadId: Long? = null
    ) {
        // A non-null result from the download step ends the call here, so the share step runs only
        // when that result is null.
        if (withContextOrNull(networkDispatcher) {
            ExecuteDownloadCoroutine(paths, this@OnDownload, context, path, downloadId, userPrefs, url, requestId)()
        } != null) return

        withContext(networkDispatcher) {
            ShareAfterDownloadCoroutine(userPrefs, requestId, context)()
        }
    }
}

/**
 * Opens the single image [paths] holds in the app's own viewer: it is announced as a finished
 * download, which offers its open action, instead of being shared through another app.
 */
private fun shareSingleImageInternal(context: Context, paths: List<String>, download: OnDownload) =
    OnDownload.showDownloaded(
        context, null, paths.first(), paths.first(), paths,
        name = download.project.title.takeIf { it.isNotEmpty() },
        project = download.project, pages = download.pages
    )
