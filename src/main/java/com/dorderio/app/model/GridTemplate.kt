/*
 * Wraps one JSON grid arrangement together with its layout settings, and works out where its
 * rendered SVG or PNG is cached. The companion holds a shared mutex and builds file paths under an
 * "svgCache" folder in the cache directory. The display and original sizes live in transient
 * fields behind the SizeHolder properties.
 */
package com.dorderio.app.model

import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class GridTemplate(val joArrangement: JSONObject) : SizeHolder {
    companion object {
        const val IMAGE_PLACEHOLDER_NAME = "imageplaceholder_no_text.png"

        val mutex = Mutex()

        val imagePlaceholder get() = File(svgCacheDir, IMAGE_PLACEHOLDER_NAME)

        /**
         * mkdirs runs on every read of this getter, so the folder exists before any file in it is
         * opened.
         */
        private val svgCacheDir get() = File(cacheDir, "svgCache").also { it.mkdirs() }
    }

    var columns: Int = 0
    var margin: Float = 0f
    var padding: Float = 0f
    var label: String? = null

    /** The photo slots of the arrangement. */
    val photos: JSONArray get() = joArrangement.optJSONArray("photos") ?: JSONArray()

    /** Position of this arrangement within its set of arrangements. */
    var indexInSet: Int = 0

    /**
     * Transient, so serializers that skip transient fields leave these sizes out.
     */
    @Transient
    private var preview: Size? = null
    @Transient
    private var original: Size? = null

    override var displaySize: Size?
        get() = preview
        set(value) { preview = value }
    override var originalSize: Size?
        get() = original
        set(value) { original = value }

    suspend fun getSvgFile(format: LayoutFormat, preview: Boolean = false): File {
        return withContext(ioDispatcher) {
            // The name joins the format fields with the hash of the arrangement's JSON text, so a
            // different format or arrangement gives a different file, and preview only swaps the
            // extension to png.
            File(svgCacheDir, "grid_${format.format}_${format.category}_${format.subcategory}_${joArrangement.toString().hashCode()}.${if (preview) "png" else "svg"}")
        }
    }

    override fun toString(): String = joArrangement.toString()
}
