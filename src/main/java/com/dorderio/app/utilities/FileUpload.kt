/*
 * Uploads local files to an S3 bucket through a signed POST form, and falls back to a second
 * multipart endpoint when that path fails. It also holds helpers for MIME types, random names, URL
 * masking and cache cleanup. uploadFileToS3 works out the key and final URL up front and copies
 * files outside app storage into the cache. It then fetches a missing access key from remote
 * config, asks the upload endpoint to sign a policy, and streams the file while reporting
 * progress. A signing, network or HTTP failure hands the same file, key and current progress to
 * uploadFileFallback, and a fallback flag silences the S3 path from then on.
 */
package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.takeForLogs
import com.dorderio.core.base.appCacheDir
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putValue
import com.dorderio.core.base.stringValue
import com.dorderio.core.base.uiDelayed
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isInAppStorage
import com.dorderio.core.util.log
import com.dorderio.core.util.logError
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logVerbose
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.normalizeExtension
import com.dorderio.core.util.normalizeUrl
import android.webkit.MimeTypeMap
import com.dorderio.core.util.notEmpty
import com.dorderio.core.util.toSafeFileName
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.uploadDispatcher

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import kotlin.jvm.internal.Ref

import okio.BufferedSink
import okio.source

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Exactly 64 characters: 26 lower case, 26 upper case, 10 digits, '-' and '_'. So randomString's
 * Random.nextInt(64) covers every index and no other.
 */
private const val allowedChars = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890-_"

/**
 * Formats instants as UTC ISO-8601 with milliseconds and a literal Z, for the signed policy's
 * expiration.
 */
private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * Builds size characters drawn uniformly from allowedChars, used for per-copy cache folders and as
 * the key segment when no project id is given. A size of 0 or less yields an empty string, since
 * repeat then runs no iterations.
 */
fun randomString(size: Int = 15): String {
    var string = StringBuilder()
    repeat(size) {
        string.append(allowedChars[Random.nextInt(64)])
    }
    return string.toString()
}

/**
 * Treats the receiver as an extension after normalizeExtension; MimeTypeMap returns null for
 * extensions it does not know.
 */
fun String.mimeType(): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizeExtension())

/**
 * An unknown extension still gives application/octet-stream, so a request body always has a
 * content type string.
 */
fun String.mimeTypeOrOctetStream(): String = mimeType() ?: "application/octet-stream"

/**
 * URLs not under the PDF or log prefixes become the placeholder text, followed by a stored local
 * path when one exists.
 */
fun String.hideUrl(): String = hiddenUrl("-URL hidden-")

/**
 * Passes the URL itself as the default, so an unmatched production URL stays visible and only
 * gains the stored local path when one exists.
 */
fun String.hideUrlIfEncryptedVersionExists(): String = hiddenUrl(this)

/**
 * Replaces known production URLs with their public alias, or with [defaultValue] (plus a stored local path if any).
 */
private fun String.hiddenUrl(defaultValue: String): String {
    // Only strings starting with http, in any case, are touched, and only in production or build
    // configurations; everything else is returned unchanged.
    return if (startsWith("http", true)) {
        if (AppConfig.isProduction || AppConfig.isBuild) {
            // Known prefixes are rewritten to the public alias with a type suffix, e.g. the PDF
            // prefix followed by abc becomes hiddenUrlBase/abc/pdf.
            return if (startsWith(AppConfig.pdfUrlPrefix())) {
                AppConfig.hiddenUrlBase + "/" + substring(AppConfig.pdfUrlPrefix().length) + "/pdf"
            } else if (startsWith(AppConfig.logUrlPrefix())) {
                AppConfig.hiddenUrlBase + "/" + substring(AppConfig.logUrlPrefix().length) + "/log"
            } else {
                // The local path is looked up under a key built from the full URL and appended as
                // "default : path"; an empty stored value leaves just the default.
                val path = userPrefs().stringValue("prefsKeyPdfFilePathForUrl_$this")

                if (path.isEmpty()) defaultValue
                else "$defaultValue : $path"
            }
        } else {
            this
        }
    } else {
        this
    }
}

/**
 * Wraps the cause with a message naming the failed path, S3 or fallback, then logs it as a warning
 * for timeouts and as an error otherwise.
 */
internal fun handleUploadFailure(ex: Exception?, pathForLog: String, isFallback: Boolean) {
    val e = Exception("${if (isFallback) "Fallback u" else "U"}pload failed with error: $pathForLog", ex)

    // The exception or its direct cause counts. On a timeout the current time is saved under a key
    // that differs for fallback and S3 uploads. A null ex skips this and logs an error.
    if (ex?.isTimeout() == true || ex?.cause?.isTimeout() == true) {
        prefs().putValue(if (isFallback) "prefsKeyLastInternalTimeout" else "prefsKeyLastS3Timeout", System.currentTimeMillis())

        logWarning(e)
    } else {
        logError(e)
    }
}

/**
 * DNS failures, socket timeouts and any message containing RequestTimeout all count as timeouts.
 */
private fun Throwable.isTimeout() =
        this is UnknownHostException
                || this is SocketTimeoutException
                || message?.contains("RequestTimeout") == true

/**
 * Deletes the file and then its parent folder on the app scope's IO dispatcher, but only when the
 * parent path contains the app cache path; files elsewhere are left alone.
 */
fun File.removeFileIfInCache(pathForLog: String) {
    val cacheFolder = appCacheDir()

    if ((parent ?: "").contains(cacheFolder.path)) {
        Dorderio.appScope.launch(ioDispatcher) {
            log("REMOVING FILE: $pathForLog")

            // deleteRecursively also handles a receiver that is a directory.
            deleteRecursively()

            val dir = parentFile

            // File.delete only removes an empty directory, so a per-copy folder goes away while a
            // folder still holding other files stays.
            if (dir?.isDirectory == true)
                try {
                    parentFile!!.delete()
                } catch (ok: CancellationException) {
                    throw ok
                } catch (t: Throwable) {
                    logThrowable(3, t)
                }
        }
    }
}

/**
 * Requests a resized copy of the image at [url]. [onSuccess] receives the new URL, [onFailure] is called otherwise.
 */
// Shared-state forms of the upload's local finishTransferQuietly and cancelFileUpload, for the
// callback and request-body classes that hold the upload state in Ref holders.
internal fun finishTransferFlagged(
    fallbackInProgress: Ref.BooleanRef,
    done: Ref.BooleanRef,
    logPath: String?,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    cachedFile: File,
    action: FileUpload,
    url: String,
    response: String
) {
    // Ignores the call once the fallback has taken over or a result was already reported, so
    // completion fires at most once from this path. The last argument false marks a non-fallback
    // result.
    if (!fallbackInProgress.element && !done.element) {
        done.element = true

        log("Transfer state for $logPath: $action")

        completion?.invoke(action, url, response, false)

        // The file's own path is logged when no log path is given.
        cachedFile.removeFileIfInCache(logPath ?: cachedFile.path)
    }
}

// Setting fallbackInProgress first silences finishTransferFlagged, so the cancel of the S3 call
// cannot report a second result; from here on only the fallback calls completion.
internal fun cancelFileUpload(
    fallbackInProgress: Ref.BooleanRef,
    cachedFile: File,
    folder: String,
    url: String,
    key: String,
    logPath: String?,
    fileName: String,
    mimeType: String,
    userId: String,
    hash: String,
    projectId: String?,
    progressValue: Ref.FloatRef,
    progress: ((Float) -> Boolean)?,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    call: Ref.ObjectRef<Call?>
) {
    fallbackInProgress.element = true

    // The current progress is read at this moment, so the fallback's progress starts from where
    // the first attempt stopped.
    uploadFileFallback(cachedFile, folder, url, key, logPath ?: cachedFile.path, fileName, mimeType, userId, hash, projectId, progressValue.element, progress, completion)

    // call holds null until an S3 call has been created, and then nothing is cancelled.
    call.element?.cancel()
}

/**
 * Posts the URL with the company id to the resize endpoint. Success is decided by an "original"
 * field in the result, not by the HTTP status, which only changes the log text.
 */
fun CoroutineScope.resizeImage(url: String, onSuccess: (String) -> Unit, onFailure: (() -> Unit)? = null) {
    val params = defaultParams()
                            .put("company_id", companyId())
                            .put("src", url)

    FirestarterK<JSONObject>(
        env = AppConfig.apiEnvironment(),
        endpoint = "business/image/resize",
        params = params.toJsonBody(),
        doNotAppendCredentials = shouldSkipCredentials(),
        method = MethodType.POST
    ) { t ->
        val newUrl = t.result?.getStringOrNull("original")

        (if (newUrl != null) 4 else 5).logMessage(buildString {
            append("Media resize triggered for url: ")
            append(url)
            append("\n")
            append("Resize request ").append(if (t.status == 201) "succeeded with URL ${url.hideUrl()}" else "failed")
        })

        // The new URL is normalized before being handed on; onFailure is optional and skipped when
        // null.
        if (newUrl != null) {
            onSuccess(newUrl.normalizeUrl())
        } else {
            onFailure?.invoke()
        }
    }
}

/**
 * Sends the file as the userfile part of a multipart form, with the project id (or the user hash)
 * and a path of folder/userId.
 */
private fun uploadFileFallback(
    file: File,
    folder: String,
    url: String,
    key: String,
    logPath: String,
    fileName: String,
    mimeType: String,
    userId: String,
    hash: String,
    projectId: String?,
    progressValue: Float,
    progress: ((Float) -> Boolean)?,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?
) {
    // Production and build configurations use the first endpoint, all others the second.
    val uploadUrl = if (AppConfig.isProduction || AppConfig.isBuild) "https://uploads.example/pdfandimage/versionphoto/directupload"
    else "https://staging.example/testing/versionphoto/directupload"

    // call and done are captured by finishTransfer, the request body and the callback; done makes
    // the first result win and later ones no-ops.
    var call: Call? = null
    var done = false

    fun finishTransfer(action: FileUpload, url: String, response: String) {
        if (!done) {
            done = true

            // Any non-success result cancels the in-flight call, so a cancel from the progress
            // callback also stops the request.
            if (action != FileUpload.COMPLETED)
                call?.cancel()

            log("Transfer state for $logPath: $action")

            if (action == FileUpload.FAILED) {
                Analytics.logSimpleEvent("Fallback upload failed")
            }

            // The last argument true tells the caller the result came from the fallback.
            completion?.invoke(action, url, response, true)

            file.removeFileIfInCache(logPath)
        }
    }

    val request = Request.Builder()
            .url(uploadUrl)
            .tag(key)

    val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("project_id", projectId ?: hash)
            .addFormDataPart("path", "$folder/$userId")

    // Streams the file in reads of up to 2048 bytes into the sink's buffer, flushing after each
    // one so progress follows bytes handed to the network layer.
    val requestBody = object : RequestBody() {
        override fun contentLength() = file.length()

        override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

        override fun writeTo(sink: BufferedSink) {
            var action: FileUpload? = null

            val inputStream = file.source()

            try {
                var totalBytes = 0L
                var read = inputStream.read(sink.buffer, 2048)
                var progressNow: Float

                while (read != -1L) {
                    totalBytes += read

                    // Scales this attempt into the range the first one left. With progressValue
                    // 0.4 and half the file sent, progress is 0.6 * 0.5 + 0.4 = 0.7.
                    progressNow = (1f - progressValue) * totalBytes / file.length() + progressValue

                    logVerbose("Fallback upload progress: ${String.format(Locale.US, "%.2f", 100 * progressNow)}% : $logPath")

                    sink.flush()

                    // Only a callback returning false cancels; a null callback or true continues.
                    if (progress?.invoke(progressNow) == false) {
                        action = FileUpload.CANCELED

                        break
                    }

                    read = inputStream.read(sink.buffer, 2048)
                }
            } finally {
                inputStream.close()
            }

            // A cancel is reported after the source is closed; a full write reports nothing here,
            // and the response callback decides.
            if (action != null)
                finishTransfer(action, url, key)
        }
    }

    body.addFormDataPart("userfile", fileName, requestBody)
    request.post(body.build())

    val newCall = FileUpload.client().newCall(request.build())

    newCall.enqueue(object : Callback {
        // Network failures record a fallback timeout when applicable and report FAILED with the
        // original S3 URL and key.
        override fun onFailure(call: Call, e: IOException) {
            handleUploadFailure(e, logPath, true)

            finishTransfer(FileUpload.FAILED, url, key)
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read once as a string and used both for parsing and for logs.
            val bodyString = response.body?.string()

            if (!response.isSuccessful) {
                logError(Exception("Fallback upload failed with error, ${response.code} for $logPath: ${bodyString?.takeForLogs()}"))

                finishTransfer(FileUpload.FAILED, url, key)
            } else if (!bodyString.isNullOrEmpty()) {
                try {
                    // Success needs a JSON object with a non-empty key field. Non-2xx codes,
                    // non-JSON bodies, missing keys and empty or null bodies all end as FAILED.
                    val uploadedKey = JSONObject(bodyString).optString("key")

                    if (uploadedKey.isNotEmpty()) {
                        // Replaces everything after the last slash of the configured base, so base
                        // X/Y and key k give X/k. Crash screenshots are masked with hideUrl.
                        val uploadedUrl = AppConfig.uploadedFilesUrl().replaceAfterLast('/', uploadedKey).let {
                            if (folder == "crash-screenshots") it.hideUrl() else it
                        }

                        Analytics.logSimpleEvent("Fallback upload")

                        // On success completion receives the new URL and returned key instead of
                        // the S3 ones.
                        finishTransfer(FileUpload.COMPLETED, uploadedUrl, uploadedKey)
                    } else {
                        logError(Exception("Fallback upload failed with error, no key for $logPath: ${bodyString?.takeForLogs()}"))

                        finishTransfer(FileUpload.FAILED, url, key)
                    }
                } catch (ok: JSONException) {
                    logError(Exception("Fallback upload failed with error, body is not a json for $logPath: ${bodyString?.takeForLogs()}"))

                    finishTransfer(FileUpload.FAILED, url, key)
                }
            } else {
                logError(Exception("Fallback upload failed with error, ${if (bodyString == null) "null" else "empty"} response body for $logPath: ${bodyString?.takeForLogs()}"))

                finishTransfer(FileUpload.FAILED, url, key)
            }
        }
    })

    call = newCall
}

/**
 * Uploads a [file] to Amazon S3, switching to an internal upload endpoint if that fails, and returns the URL the
 * file will have, or null if the file could not be prepared for upload.
 */
fun CoroutineScope.uploadFileToS3(
    file: File,
    /** The type of item the file belongs to, used in its key and tags */
    type: String?,
    /** The subfolder for the upload */
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    /** Null when the upload doesn't belong to a project, a random segment is used in its key instead */
    projectId: String? = null,
    bucket: String = AppConfig.defaultBucket(),
    bucketRootFolder: String = AppConfig.defaultBucketRootFolder(),
    progress: ((Float) -> Boolean)? = null,
    completion: ((FileUpload, String, String, Boolean) -> Unit)? = null
): String? {
    // Read once. It switches the key layout, the file slug and crash-screenshot URL masking.
    val useGizmoForPdf = AppConfig.useGizmoForPdf()
    // Prefers the access key stored with the cache suffix and falls back to the plain s3_key
    // value. It is called again after a config fetch so newly stored values are seen.
    fun storedS3Key() = prefs().getString("s3_key" + Cache.keySuffix(), prefs().stringValue("s3_key"))!!
    val s3Location = storedS3Key()
    // When notEmpty yields null, guest is used in the key and tags.
    val userId = currentUserId().notEmpty() ?: "guest"
    // A confirmed extension wins but may give null when unknown; only the file's own extension
    // falls back to octet-stream.
    val mimeType = confirmedExtension?.mimeType() ?: file.extension.mimeTypeOrOctetStream()
    // The suffix keeps its dot, e.g. confirmed pdf gives .pdf; with neither extension the suffix
    // is empty.
    val extension = confirmedExtension?.let { ".$it" } ?: file.extension.takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
    // Without a stored user hash, a new random UUID is used for this call only.
    val hash = prefs().getString("user_hash", UUID.randomUUID().toString())!!
    // Without gizmo or project, a name like My File becomes My_File (if toSafeFileName keeps it)
    // and is URL-encoded, or the current millis if empty. With gizmo the slug is hash-millis, and
    // with a project it is the millis.
    val fileSlug =
            if (!useGizmoForPdf && projectId == null) {
                URLEncoder.encode(file.nameWithoutExtension.toSafeFileName().replace(' ', '_'), "utf-8").takeIf { it.isNotEmpty() } ?:
                System.currentTimeMillis().toString()
            } else {
                if (useGizmoForPdf) "$hash-${System.currentTimeMillis()}" else System.currentTimeMillis().toString()
            }
    val keyFileName = fileSlug + extension
    // getValue throws NoSuchElementException when bucketRootFolder has no format. The format is
    // filled with the bucket and split at its last slash: for A/B, rootPath is A, the POST target,
    // and B prefixes the key to form filepath.
    val format = String.format(StorageRegions.bucketUrlFormats.getValue(bucketRootFolder), bucket)
    val rootPath = format.substringBeforeLast('/')
    // User u1, type photos, folder docs and no project give /u1/photos/docs/<15 random
    // chars>/name.ext. Removing one trailing s and adding it back maps photo and photos to photos,
    // and null gives files.
    val key = if (useGizmoForPdf) {
        "/$folder/$userId/$keyFileName"
    } else {
        "/$userId/${type?.removeSuffix("s") ?: "file"}s/$folder/${projectId ?: randomString()}/$keyFileName"
    }
    val filepath = format.substringAfterLast('/') + key
    // Gizmo crash screenshots get the public alias in production and build; every other case uses
    // rootPath/filepath.
    val url = if (useGizmoForPdf && folder == "crash-screenshots") {
        if (AppConfig.isProduction || AppConfig.isBuild) {
            AppConfig.hiddenUrlBase + "/$userId/$keyFileName/log"
        } else {
            "$rootPath/$filepath"
        }
    } else {
        "$rootPath/$filepath"
    }
    // A file outside app storage is first copied into the cache under its key file name, inside a
    // folder of its own. The copy is the one removed once the transfer ends, together with that folder.
    val cachedFile = if (file.isInAppStorage()) {
        file
    } else {
        try {
            // Kotlin's copyTo creates the random parent folder, which removeFileIfInCache later
            // deletes once it is empty.
            val toFile = File(File(appCacheDir(), randomString()), keyFileName)
            file.copyTo(toFile, overwrite = true)
            toFile
        } catch (ok: CancellationException) {
            throw ok
        } catch (t: Throwable) {
            logThrowable(6, t)

            // The failure goes through uiDelayed rather than being called inline, while the
            // function returns null at once.
            if (completion != null)
                uiDelayed(10L) { completion(FileUpload.FAILED, url, filepath, false) }

            return null
        }
    }
    // With logUrl false the local path is logged instead of the URL.
    val pathForLog = if (logUrl) url else cachedFile.path
    // Shared by the local functions, request body and S3 callback. progressValue is handed to the
    // fallback, fallbackInProgress silences S3 results, call allows the S3 request to be
    // cancelled, and done marks a reported result.
    var progressValue = 0f
    var fallbackInProgress = false
    var call: Call? = null
    var done = false

    // Unlike the fallback's finishTransfer, this does not cancel call.
    fun finishTransferQuietly(action: FileUpload, url: String, response: String) {
        if (!fallbackInProgress && !done) {
            done = true

            log("Transfer state for $pathForLog: $action")

            completion?.invoke(action, url, response, false)

            cachedFile.removeFileIfInCache(pathForLog)
        }
    }

    // Local form of the top-level cancelFileUpload, passing filepath as the key and keyFileName as
    // the form file name.
    fun cancelFileUpload() {
        fallbackInProgress = true

        uploadFileFallback(cachedFile, folder, url, filepath, pathForLog, keyFileName, mimeType, userId, hash, projectId, progressValue, progress, completion)

        call?.cancel()
    }

    fun startS3Upload(s3Location: String) {
        // Signing runs on uploadDispatcher; the S3 call is built and enqueued back on
        // uiDispatcher.
        launch(uploadDispatcher) {
            val company = currentCompany()
            // The XML TagSet is sent both as a signed policy condition and as a form field, so the
            // two must match exactly.
            val tagging = buildString {
                fun tagAppend(sb: StringBuilder, key: String, value: String) =
                        sb.append("<Tag><Key>${key}</Key><Value>${value}</Value></Tag>")

                append("<Tagging><TagSet>")
                tagAppend(this, "uploader", "app-android")
                tagAppend(this, "created-by", userId)
                // Uses the current company when there is one: trial, then business plan as smb,
                // else enterprise. With no company it uses whether the user pays.
                tagAppend(this, "membership-level",
                        company?.let { c ->
                            when {
                                c.hasTrialExpiry -> "customization_trial"
                                c.plan == "business" -> "smb"
                                else -> "enterprise"
                            }
                        } ?:
                        if (isPaidUser()) "paid"
                        else "free"
                )
                tagAppend(this, "environment",
                        when {
                            AppConfig.isProduction -> "production"
                            AppConfig.isBuild -> "build"
                            AppConfig.isQa || AppConfig.isTest -> "qa"
                            else -> "dev"
                        }
                )
                tagAppend(this, "flavour", if (isBusinessCardsFlavor()) "appBizc" else flavour)
                // The tenant is the company id, or the default company id when there is none.
                tagAppend(this, "tenant", (if (company != null) company.id else getDefaultCompanyId()).toString())

                // file-type is only added when a type is given.
                if (type != null)
                    tagAppend(this, "file-type", type)

                append("</TagSet></Tagging>")
            }

            // The signed policy stays valid for one day from now, written in UTC.
            val expirationDate = Calendar.getInstance()

            expirationDate.add(Calendar.DAY_OF_YEAR, 1)

            // Each condition mirrors a form field added below. content-length-range caps the
            // object at 150,000,000 bytes, and the key condition ties the signature to filepath.
            val params = defaultParams()
                    .put("expiration", utcDateFormat.format(expirationDate.time))
                    .put("conditions", JSONArray()
                            .put(JSONObject().put("bucket", bucket))
                            .put(JSONObject().put("Content-Type", mimeType))
                            .put(JSONObject().put("Cache-Control", "max-age=315360000"))
                            .put(JSONObject().put("acl", "public-read"))
                            .put(JSONObject().put("x-amz-storage-class", "STANDARD_IA"))
                            .put(JSONObject().put("success_action_status", "200"))
                            .put(JSONObject().put("key", filepath))
                            .put(JSONObject().put("tagging", tagging))
                            .put(JSONArray().put("content-length-range").put(0).put(150000000))
                    )

            log("Signing upload: $pathForLog")

            // Signing is sent without credentials when the user is not signed in.
            val t = Dorderio.sharedRepository.request<JSONObject>(
                "upload",
                params.toJsonBody(),
                AppConfig.uploadSigningEnvironment,
                MethodType.POST,
                !isSignedIn()
            )

            // A missing result goes to the fallback whatever the status. A progress callback
            // refusing 0 cancels before anything is sent.
            if (t.result == null) {
                withContext(uiDispatcher) {
                    logError(Exception("Upload signing failed with status ${t.status} for $pathForLog"))

                    cancelFileUpload()
                }
            } else if (progress != null && !progress(0f)) {
                withContext(uiDispatcher) {
                    finishTransferQuietly(FileUpload.CANCELED, url, filepath)
                }
            } else {
                withContext(uiDispatcher) {
                    val signature = t.result!!

                    // Streams the cached file and reports progress, stopping when the caller cancels
                    val requestBody = object : RequestBody() {
                        // Progress here is the plain fraction sent, e.g. 2048 of 8192 bytes gives
                        // 0.25. It is kept in progressValue for a later fallback.
                        override fun contentLength() = cachedFile.length()

                        override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

                        override fun writeTo(sink: BufferedSink) {
                            cachedFile.source().use { source ->
                                var totalBytes = 0L
                                var read = source.read(sink.buffer, 2048)

                                while (read != -1L) {
                                    totalBytes += read
                                    progressValue = totalBytes.toFloat() / cachedFile.length()

                                    sink.flush()

                                    if (progress?.invoke(progressValue) == false) {
                                        finishTransferQuietly(FileUpload.CANCELED, url, filepath)

                                        break
                                    }

                                    read = source.read(sink.buffer, 2048)
                                }
                            }
                        }
                    }

                    // S3 POST uploads ignore fields after the file, so the file part comes last.
                    // Policy and signature come from the signing response, with optString giving
                    // an empty string when absent.
                    val body = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("key", filepath)
                            .addFormDataPart("AWSAccessKeyId", s3Location)
                            .addFormDataPart("acl", "public-read")
                            .addFormDataPart("success_action_status", "200")
                            .addFormDataPart("Content-Type", mimeType)
                            .addFormDataPart("Cache-Control", "max-age=315360000")
                            .addFormDataPart("x-amz-storage-class", "STANDARD_IA")
                            .addFormDataPart("tagging", tagging)
                            .addFormDataPart("policy", signature.optString("policy"))
                            .addFormDataPart("signature", signature.optString("signature"))
                            .addFormDataPart("file", keyFileName, requestBody)
                            .build()

                    // The form is posted to rootPath, and the call is stored so a later fallback
                    // can cancel it.
                    val s3Call = FileUpload.client().newCall(Request.Builder().url(rootPath).post(body).build())

                    call = s3Call

                    s3Call.enqueue(object : Callback {
                        // Skips the fallback when the failure follows a user cancel (done) or a
                        // cancel from cancelFileUpload itself (fallbackInProgress).
                        override fun onFailure(call: Call, e: IOException) {
                            if (!done && !fallbackInProgress) {
                                handleUploadFailure(e, pathForLog, false)

                                cancelFileUpload()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val successful = response.isSuccessful

                            // Only the status is needed, so the response is closed right away.
                            response.close()

                            // A success still reports nothing if the fallback already took over.
                            if (successful) {
                                finishTransferQuietly(FileUpload.COMPLETED, url, filepath)
                            } else if (!done && !fallbackInProgress) {
                                handleUploadFailure(null, pathForLog, false)

                                cancelFileUpload()
                            }
                        }
                    })
                }
            }
        }
    }

    // Without an access key the remote config is fetched. If it holds the key, the upload goes on
    // with the key re-read from prefs, keeping the same key and URL. Otherwise it fails. The config
    // lookup includes the cache key suffix except when useGizmoForPdf is set.
    if (s3Location.isEmpty()) {
        // When the fetch gives no config object, the upload fails without logging the missing key.
        launch(networkDispatcher) {
            val deviceInfo = Dorderio.sharedConfigRepository.fetchConfig(false).first

            if (deviceInfo != null && deviceInfo.has("s3_key" + if (AppConfig.useGizmoForPdf()) "" else Cache.keySuffix())) {
                withContext(uiDispatcher) {
                    // Here the config holds the key, so prefs now supply it and the upload goes on
                    // instead of repeating this fetch.
                    startS3Upload(storedS3Key())
                }
            } else {
                if (deviceInfo != null)
                    logError(Exception("Unable to upload file, S3 access key missing from config!"))

                withContext(uiDispatcher) {
                    completion?.invoke(FileUpload.FAILED, url, filepath, false)

                    // The cached copy is only removed when one was made; the caller's original
                    // file is left in place here.
                    if (cachedFile != file)
                        cachedFile.removeFileIfInCache(pathForLog)
                }
            }
        }
    } else {
        startS3Upload(s3Location)
    }

    // The URL is returned before the upload finishes. The result arrives later through completion,
    // which may carry the fallback's different URL.
    return url
}

/**
 * Copies the receiver into a fixed temp folder in the cache under the same name, writing its bytes
 * between an HTML doctype-and-body opening and a closing body tag.
 */
fun File.copyContentUriToTempFile(): File {
    val tempFolder = File(appCacheDir(), "temp_content_uri_folder")

    tempFolder.mkdirs()

    return try {
        // Any earlier file of that name is deleted first, so repeated calls with the same name
        // replace it.
        val tempFile = File(tempFolder, name).apply { delete() }

        tempFile.outputStream().use {
            it.write("<!DOCTYPE html><body>".toByteArray())

            inputStream().use { input ->
                input.copyTo(it)
            }

            it.write("</body>".toByteArray())
        }

        tempFile
    } catch (ok: CancellationException) {
        throw ok
    } catch (t: Throwable) {
        logThrowable(6, t)

        // On any failure other than cancellation the receiver itself is returned, so callers get a
        // File either way.
        this
    }
}
