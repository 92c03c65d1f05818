/*
 * Downloads a font URL into a cache file and returns the file, or null. A shared lock guards a map
 * of per-URL mutexes, so concurrent calls for one URL run one at a time. Later callers then find
 * the file already present. The body streams into a temporary file that is renamed into place.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.error
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.useSuspending
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException

suspend fun fetchFontToCache(url: String, fontFile: File): File? {
    // Only the map lookup holds the global lock, so different URLs can download in parallel.
    val urlMutex = Fonts.fontMutex.withLock { Fonts.fontMutexes.getOrPut(url) { Mutex() } }

    return urlMutex.withLock {
        fontFile.parentFile?.mkdirs()

        // An existing file is returned without network access. A URL failing startsWithHttp is
        // reported and yields null.
        if (fontFile.exists())
            return@withLock fontFile
        else if (!url.startsWithHttp) {
            error(Exception("Broken user font: $url"))
            return@withLock null
        }

        val request = Request.Builder()
            .url(url)
            .build()

        val tempFile = Fonts.getCacheFile(url, temp = true)

        // A failed status or missing body throws IOException to the caller.
        httpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw IOException("Unexpected code $response")

            tempFile.sink().buffer().useSuspending { sink ->
                val source = response.body?.source() ?: throw IOException("Unexpected response $response")
                Fonts.copyWithProgress(sink, source)
            }
        }

        // Prefer the final location, fall back to the temporary file if the rename failed
        fontFile.takeIf { tempFile.exists() && tempFile.renameTo(fontFile) } ?: tempFile.takeIf { it.exists() }
    }
}
