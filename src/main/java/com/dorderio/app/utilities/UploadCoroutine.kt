/*
 * Starts one presigned POST upload of a cached file in the Amazon S3 browser-form style. run
 * builds a multipart request whose file part is a FileUploadProgressBody, stores the resulting
 * Call in the shared call Ref, and then enqueues it with an UploadCallback. That callback gets the
 * same Ref holders, so the progress, done and fallback state are common to the body, the callback
 * and the caller. run returns once the call is enqueued, and the outcome reaches completion
 * through those other objects.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult
import com.dorderio.core.util.info
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONObject
import java.io.File

internal class UploadCoroutine(
    private val logPath: String,
    private val baseUrl: String,
    private val key: String,
    private val mimeType: String,
    private val tags: String,
    private val s3Key: String,
    private val response: ApiResult<JSONObject>,
    private val fileName: String,
    private val call: Ref.ObjectRef<Call?>,
    private val cachedFile: File,
    private val url: String,
    private val progressValue: Ref.FloatRef,
    private val progress: ((Float) -> Boolean),
    private val fallbackInProgress: Ref.BooleanRef,
    private val done: Ref.BooleanRef,
    private val completion: ((FileUpload, String?, String?, Boolean) -> Unit),
    private val folder: String,
    private val userId: String,
    private val hash: String,
    private val projectId: String
) {

    fun run() {
        info("Starting signed upload: $logPath")

        // The Call is assigned before enqueue, so the Ref already holds it when the callbacks or
        // other code read it.
        call.element = FileUpload.client.newCall(
            Request.Builder()
                .url(baseUrl)
                .tag(key)
                .post(MultipartBody.Builder().apply {
                    addFormDataPart("Content-Type", mimeType)
                    // 315360000 seconds is 3650 days, about ten years.
                    addFormDataPart("Cache-Control", "max-age=315360000")
                    addFormDataPart("acl", "public-read")
                    addFormDataPart("x-amz-storage-class", "STANDARD_IA")
                    // Asks S3 for a 200 reply rather than its default 204, and UploadCallback
                    // accepts either one as success.
                    addFormDataPart("success_action_status", "200")
                    addFormDataPart("key", key)
                    addFormDataPart("tagging", tags)
                    addFormDataPart("AWSAccessKeyId", s3Key)
                    // Needs result to be non-null and to hold policy and signature strings, or
                    // building throws before anything is sent.
                    addFormDataPart("policy", response.result!!.getString("policy"))
                    addFormDataPart("signature", response.result!!.getString("signature"))
                    // The file part comes after every other field, because an S3 POST form ignores
                    // fields that follow the file.
                    addFormDataPart(
                        "file", fileName, FileUploadProgressBody(
                            file = cachedFile,
                            mimeType = mimeType,
                            url = url,
                            key = key,
                            progressValue = progressValue,
                            logPath = logPath,
                            progress = progress,
                            fallbackInProgress = fallbackInProgress,
                            done = done,
                            completion = completion
                        )
                    )
                }.build())
                .build()
        ).apply {
            enqueue(
                UploadCallback(
                    done,
                    logPath,
                    fallbackInProgress,
                    cachedFile,
                    folder,
                    url,
                    key,
                    fileName,
                    mimeType,
                    userId,
                    hash,
                    projectId,
                    progressValue,
                    progress,
                    completion,
                    call
                )
            )
        }
    }

}
