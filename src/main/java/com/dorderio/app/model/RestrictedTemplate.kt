/*
 * Adds the server-side fields of a fuller template to the browsing entry, and a companion that
 * names cache files and prepares raw JSON before parsing. The cache directory getters call mkdirs
 * on each access, so callers get a directory that exists, but cacheFile does not create anything.
 * applyTemplateDefaults runs normalizeTemplateJson on each object in the array, changing the
 * objects in place. The preview override asks the first page thumbnail to build a URL and falls
 * back to the cover URL. getResolvedPreviewUrl can swap the bucket's host prefix for another one.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.toBucketName
import com.dorderio.core.base.cacheDirectory
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.optStringOrNull
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

open class RestrictedTemplate : DesignTemplate() {

    companion object {
        val cacheDir: File
            get() = File(cacheDirectory, "svgCache").apply { mkdirs() }

        /**
         * A template with id 42 maps to svgCache/42.svg. The directory is made by the cacheDir
         * getter, but the file itself is not created.
         */
        fun getSvgFile(templateId: Long): File = File(cacheDir, "$templateId.svg")

        /** Rendered PNG previews; each access creates the directory if it is missing. */
        val pngCacheDir: File
            get() = File(cacheDirectory, "pngCache").apply { mkdirs() }

        /** Previews of edited pages; each call creates the directory if it is missing. */
        fun getPreviewDir(): File = File(cacheDirectory, "previewCache").apply { mkdirs() }

        /** The stored list of generated templates; dropped with them when they are cleared. */
        val cacheFile: File
            get() = File(cacheDirectory, "generatedTemplates.json")

        const val FONTS_CSS = "fonts.css"

        /**
         * Kept in the SVG cache directory next to the per-template SVG files.
         */
        val fontsCssFile: File
            get() = File(cacheDir, FONTS_CSS)

        fun applyTemplateDefaults(jaTemplates: JSONArray, companyId: String?) {
            (0 until jaTemplates.length()).mapNotNull { jaTemplates.optJSONObject(it) }.forEach { joTemplate ->
                normalizeTemplateJson(joTemplate, companyId)
            }
        }

        fun normalizeTemplateJson(joTemplate: JSONObject, companyId: String?) {
            // When there is no animated URL, org.json removes the key on a null put instead of
            // storing null, so "preview_url" stays absent.
            if (!joTemplate.has("preview_url")) {
                val animatedPreviewUrl = joTemplate.optJSONObject("metadata")?.optJSONObject("animation")?.optStringOrNull("preview_url")
                joTemplate.put("preview_url", animatedPreviewUrl)
            }

            // An existing company_id is kept, and nothing is added when companyId is null.
            if (companyId != null && !joTemplate.has("company_id"))
                joTemplate.put("company_id", companyId)
        }
    }

    @SerializedName("is_draft")
    var isDraft = false

    @SerializedName("is_multipage")
    var isMultipage = false

    @SerializedName("is_resizable")
    var isResizable = false

    @SerializedName("is_resized")
    var isResized = false

    @SerializedName("has_placeholders")
    var hasPlaceholders = false

    @SerializedName("preview_url")
    var previewUrl: String? = null

    @SerializedName("print_product_type")
    var printProductType: String? = null

    @SerializedName("encoded_id")
    var encodedId: String = ""

    @SerializedName("master_bucket")
    var masterBucket: String = ""

    @SerializedName("pages")
    var pages: List<PageThumbnail> = ArrayList()

    @SerializedName("collection_id")
    var collectionId: Long? = null

    /** The id a project made from this template is known by before it is saved. */
    val key: String
        get() = id.toString()

    /**
     * Same lookup as layoutFormat, repeated on every read.
     */
    val format: LayoutFormat?
        get() = layoutFormat

    @SerializedName("slug")
    var slug: String? = null

    @SerializedName("is_deleted")
    var isDeleted = false

    @SerializedName("auto_create")
    var autoCreate = false

    @SerializedName("is_set")
    var isSet = false

    @SerializedName("restriction_id")
    var restrictionId: Long = 0

    @SerializedName("has_permissions")
    var hasPermissions = false

    @SerializedName("is_editable")
    var isEditable = false

    /** The same design in other sizes or styles, this template included. */
    @SerializedName("variants")
    var variants: List<RestrictedTemplate> = ArrayList()

    /**
     * A fallback request returns only the normalized URL. Otherwise the host prefix is rewritten
     * only when both bucket maps have an entry and the URL starts with the expected prefix plus
     * "/". For example, prefix P and URL P/a.png become R/a.png, where R is the replacement.
     */
    fun getResolvedPreviewUrl(fallback: Boolean): String? =
        if (fallback) {
            previewUrl?.normalizeUrl()
        } else {
            previewUrl?.normalizeUrl()?.let {
                val expectedHostnamePrefix = SupportContact.bucketUrlFormats[masterBucket.toBucketName()]?.format(masterBucket)
                val replacementHostnamePrefix = SupportContact.bucketUrlPrefixes[masterBucket]
                // The regional host is folded into the global one before the prefix check. If the
                // check fails, the normalized URL is returned without this host change.
                val url = it.replace("s3.us-east-1.amazonaws.com", "s3.amazonaws.com")

                if (replacementHostnamePrefix != null && expectedHostnamePrefix != null && url.startsWith("$expectedHostnamePrefix/"))
                    replacementHostnamePrefix + url.removePrefix(expectedHostnamePrefix)
                else
                    it
            }
        }

    val bucketName: String
        get() = masterBucket.toBucketName()

    /**
     * Null when the type is missing or no PrintProduct has a matching type.
     */
    val printProduct: PrintProduct?
        get() = printProductType?.let { ppt -> PrintProduct.values().find { it.type == ppt } }

    /**
     * Default argument values come from the base declaration.
     */
    override fun getPreviewUrl(
        width: Double?,
        height: Double?,
        fallback: Boolean,
        minAspectRatioForMediumSize: Double?
    ): String? = pages.firstOrNull()?.buildUrl(
        this,
        width,
        height,
        fallback,
        minAspectRatioForMediumSize
    ) ?: super.getPreviewUrl(width, height, fallback, minAspectRatioForMediumSize)

    val svgFile: File
        get() = getSvgFile(id)

    /**
     * Throws IndexOutOfBoundsException unless page is between 0 and pages.size - 1.
     */
    fun getPageFile(page: Int): File = pages[page].file

    /**
     * Counts page thumbnails only and does not read the isMultipage flag.
     */
    fun hasMultiplePages() = pages.size > 1

}
