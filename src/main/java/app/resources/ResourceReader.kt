@file:OptIn(InternalResourceApi::class)

package app.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Access to files under the generated compose resources folder.
 */
object Res {

    /**
     * Returns the URI of the resource from getResourceUri rather than the file contents, despite
     * the name.
     */
    @ExperimentalResourceApi
    fun readText(path: String): String {
        // The path is relative to the generated resources folder, for example "files/a.json"
        // becomes that folder plus "/files/a.json".
        return getResourceUri("composeResources/dorderio.multiplatform.generated.resources/$path")
    }

    @ExperimentalResourceApi
    suspend fun readBytes(path: String): ByteArray {
        return readResourceBytes("composeResources/dorderio.multiplatform.generated.resources/$path")
    }

    /**
     * Nested objects serve as receivers for extension properties such as those on drawable.
     */
    object array

    object drawable

    object font

    object plurals

    object string
}
