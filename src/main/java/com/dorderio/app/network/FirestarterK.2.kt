package com.dorderio.app.network

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.baseOkHttpClient
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.withDispatcher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Holds the single shared OkHttpClient; it is replaced only by assigning a new client to client.
 */
object FirestarterK {
  var client = createClient()

  fun closeIdleConnections() {
    // Runs on the process lifecycle scope, so the pool cleanup still happens after the calling
    // screen is gone.
    ProcessLifecycleOwner.get().lifecycleScope.launch(backgroundDispatcher()) {
      closeIdleConnectionsSuspending()
    }
  }

  // Closes the idle connections held by the shared client's pool
  suspend fun closeIdleConnectionsSuspending(): Unit =
    withDispatcher(backgroundDispatcher()) {
      client.connectionPool.b()
    }

  private fun createClient(): OkHttpClient =
    baseOkHttpClient().newBuilder().apply {
      // Builder calls with 35 seconds and one minute set on the copy of the base client.
      k(35L, TimeUnit.SECONDS)
      j0(35L, TimeUnit.SECONDS)
      R0(35L, TimeUnit.SECONDS)
      h(1L, TimeUnit.MINUTES)

      c(TimeoutsInterceptor())
    }.let { OkHttpClient(it) }
}
