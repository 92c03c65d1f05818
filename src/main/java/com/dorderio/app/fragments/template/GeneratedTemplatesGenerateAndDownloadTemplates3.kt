/*
 * Handles the reply to a template generation request: if the reply is accepted, it passes the zip
 * link to pingGeneratingLinkInScope, and when that reports success it downloads the zip with
 * OkHttp and unzips it into the caller on the IO context. Control moves from the suspend invoke to
 * the ping callback, then to OkHttp's background callbacks, then to a coroutine on the caller's
 * lifecycle scope. Each failure path on the way shows an error and clears the items.
 */
package com.dorderio.app.fragments.template

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.ServerUrls
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.pingGeneratingLinkInScope
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.info
import com.dorderio.core.util.ioContext
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.useSuspending
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * limit is sent to the ping multiplied by ten and goes unchanged to copyZipEntries, and refresh is
 * only passed through to copyZipEntries.
 */
internal class GeneratedTemplatesGenerateAndDownloadTemplates3(private val name: String, private val templates: GeneratedTemplates, private val limit: Int, private val refresh: Boolean) : suspend (ApiResult<JSONObject>) -> Unit {

    override suspend fun invoke(now: ApiResult<JSONObject>) {
        // A null result counts as accepted, because null != false is true, while a body of
        // {"STATUS": false} is rejected even when the status is 200.
        if (now.status == 200 && now.result?.optBoolean("STATUS", true) != false) {
            // With name "spring", the link is the formatted base URL followed by /spring.zip.
            val link = "${String.format(ServerUrls.urlFormats.getValue("placeholders"), "templates.example")}/$name.zip"

            // The steps after this point act on caller, the object the ping hands back, not on
            // templates.
            pingGeneratingLinkInScope(link, templates, limit * 10) { caller, isSuccess ->
                if (isSuccess) {
                    // Only this weak reference is read when the response arrives; if it has been
                    // cleared by then, the body is closed unread.
                    val weakContext = WeakReference(caller)

                    httpClient().run {
                        newCall(
                            Request.Builder().url(link).build()
                        ).enqueue(object : Callback {
                            // OkHttp calls this on its own thread when the request cannot
                            // complete, for example on a connection error.
                            override fun onFailure(call: Call, e: IOException) {
                                info(e)

                                caller.showError()
                                caller.clearItems()
                            }

                            override fun onResponse(call: Call, response: Response) {
                                if (!response.isSuccessful) {
                                    // A bad status is reported to the user the same way as a
                                    // network failure.
                                    response.close()
                                    caller.showError()
                                    caller.clearItems()
                                    return
                                }

                                // A missing body throws out of onResponse, so none of the error
                                // reporting below runs.
                                val stream = (response.body ?: throw IOException("Unexpected response $response")).byteStream()

                                val target = weakContext.get() ?: run {
                                    response.close()
                                    return
                                }

                                // Running in caller.lifecycleScope ties the unzip to that scope,
                                // so cancelling the scope cancels the copy.
                                target.doAsync(scope = caller.lifecycleScope, context = ioContext) {
                                    try {
                                        ZipInputStream(stream).useSuspending {
                                            weakRef.get()?.copyZipEntries(it, refresh, limit)
                                        }
                                    } catch (t: Throwable) {
                                        // Cancellation is rethrown so that a cancelled scope ends
                                        // the coroutine instead of reporting a download error.
                                        if (t is CancellationException) throw t

                                        logThrowable(5, t)

                                        withContext(mainDispatcher) { weakRef.get()?.reportDownloadError() }
                                    }
                                }
                            }
                        })
                    }
                } else {
                    caller.showError()
                    caller.clearItems()
                }
            }
        } else {
            // A rejected reply is reported on templates directly, because no ping has run and so
            // no caller exists.
            templates.showError()
            templates.clearItems()
        }
    }
}
