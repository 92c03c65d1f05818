/*
 * Keeps a named text file in the app's files directory together with an in-memory copy of its
 * content. Reads use the memory copy first and load the file under a mutex only while that copy is
 * null. Updates and clears change memory at once and queue the disk work on a private scope, where
 * the same mutex keeps it apart from loads. As a result, the disk can lag behind memory.
 */
package com.dorderio.app.network.model

import com.dorderio.core.base.getFilesDir
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.withContextOrNull
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CacheFile(val name: String, private val accessDispatcher: CoroutineDispatcher) {

    private var content: String? = null
    private val file = lazy { File(getFilesDir(), name) }
    private val scope = CoroutineScope(accessDispatcher + Job())
    private val mutex = Mutex()

    private fun getFile() = file.value

    private fun doIoWithLock(block: () -> Unit) {
        // The caller returns before the block runs.
        scope.launch { mutex.withLock { block() } }
    }

    // Files shorter than 9 bytes count as never updated
    suspend fun lastUpdated(): Long = withContextOrNull(accessDispatcher) { if (getFile().length() < 9L) null else getFile().lastModified() } ?: 0L

    /**
     * A queued write already counts, since the memory copy is checked first; a null result counts
     * as false.
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    suspend fun exists(): Boolean = withContextOrNull(accessDispatcher) { content != null || getFile().exists() } == true

    fun clear() {
        content = null
        doIoWithLock { getFile().delete() }
    }

    suspend fun read(): String? = withContext(accessDispatcher) {
        content?.let { return@withContext it }

        mutex.withLock {
            // Checked again because another reader may have loaded the file while this one waited
            // for the lock.
            content?.let { return@withContext it }

            // A failed read leaves content null, so the next read tries the file again.
            content = try {
                getFile().readText()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }
        }

        content
    }

    fun update(data: String?) {
        // Equal non-null data only refreshes the modification time; null writes an empty file,
        // which lastUpdated reports as 0.
        if (data == content && data != null)
            doIoWithLock { getFile().setLastModified(System.currentTimeMillis()) }
        else {
            content = data
            doIoWithLock {
                try {
                    getFile().createNewFile()
                    getFile().writeText(data.orEmpty())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logThrowable(5, e)
                }
            }
        }
    }

}
