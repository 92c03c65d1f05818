/*
 * Builds OkHttp websocket connections for one fixed URL. The client builder carries Sentry tracing
 * and the ping interval, and the client is built lazily on first use, so setPingInterval only
 * takes effect if called before the first newSocket. Each socket from this builder shares that
 * client.
 */
package com.dorderio.app.network.ws

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchWithContext
import io.sentry.okhttp.SentryOkHttpEventListener
import io.sentry.okhttp.SentryOkHttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class SocketBuilder private constructor(
    val requestBuilder: Request.Builder
) {
    companion object {
        fun forUrl(url: String) = SocketBuilder(
            Request.Builder()
                .url(url)
        )
    }

    private val clientBuilder = OkHttpClient.Builder().apply {
        addInterceptor(SentryOkHttpInterceptor())
        eventListener(SentryOkHttpEventListener())
    }

    private val client by lazy {
        clientBuilder.build()
    }

    fun newSocket() =
        WebSocketManager(client, requestBuilder.build())

    fun dispose() {
        // Runs on the IO dispatcher in the process scope; if no socket was ever created, this
        // builds the client just to evict its empty pool.
        ProcessLifecycleOwner.get().lifecycleScope.launchWithContext(ioDispatcher, {
            client.connectionPool.evictAll()
        })
    }

    fun setPingInterval(
        interval: Long,
        unit: TimeUnit
    ) =
        apply {
            clientBuilder.pingInterval(interval, unit)
        }
}
