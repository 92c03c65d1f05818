/*
 * A Gson-mapped page thumbnail that works out the preview image URL for a design page and where
 * its local SVG file lives. getPreviewUrl and buildUrlForProject take the width and height from
 * the layout format, or else from the project's first page, and pass them to buildUrl. buildUrl
 * either moves an existing thumbnailUrl onto the master bucket's base URL, uses it as it is, or
 * builds a path from the template's encoded id and the md5 of designId. Every result carries the
 * size parameters.
 */
package com.dorderio.app.model

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.buildSizeParams
import com.dorderio.app.utilities.withSizeParams
import com.dorderio.core.util.md5Hex
import com.google.gson.annotations.SerializedName
import java.io.File

class PageThumbnail {
    companion object {
        /**
         * Local files are named after the page id, e.g. 42 gives "42.svg".
         */
        fun fileForPage(pageId: Long) = File(RestrictedTemplate.cacheDir, "$pageId.svg")
    }

    /**
     * Reads the id from either "id" or "design_id".
     */
    @SerializedName(value = "id", alternate = ["design_id"]) var designId = 0L
    @SerializedName("last_mod") var lastModified = 0L
    @SerializedName("thumbnail") var thumbnailUrl: String? = null

    val file
        get() = fileForPage(designId)

    /** This page's preview URL in [template] for [format] (or [project]'s first page) at [scale] times that size. */
    fun getPreviewUrl(
        template: RestrictedTemplate,
        format: LayoutFormat?,
        project: Project?,
        fallback: Boolean = false,
        scale: Float = 1f
    ): String = buildUrl(
        template, (format?.width?.toDouble() ?: project?.pages?.firstOrNull()?.width)?.times(scale),
        (format?.height?.toDouble() ?: project?.pages?.firstOrNull()?.height)?.times(scale),
        fallback
    )

    /**
     * Unlike getPreviewUrl, this applies no scale, and fallback defaults to true when the master
     * bucket has no known base URL.
     */
    fun buildUrlForProject(
        template: RestrictedTemplate,
        format: LayoutFormat?,
        project: Project?,
        fallback: Boolean = !SupportContact.baseUrlByMasterBucket.containsKey(template.masterBucket),
        minAspectRatioForMediumSize: Double? = null
    ) = buildUrl(
        template, format?.width?.toDouble() ?: project?.pages?.firstOrNull()?.width,
        format?.height?.toDouble() ?: project?.pages?.firstOrNull()?.height,
        fallback,
        minAspectRatioForMediumSize
    )

    fun buildUrl(
        template: RestrictedTemplate,
        width: Double?,
        height: Double?,
        fallback: Boolean = false,
        minAspectRatioForMediumSize: Double? = null
    ): String {
        val bucketName = template.bucketName
        val baseUrl = SupportContact.formatByBucket[bucketName]?.format(template.masterBucket)
        // In fallback mode the master-bucket base is ignored, which rules out the rewrite branch
        // and the third built URL.
        val baseUrlByMasterBucket = if (fallback) null else SupportContact.baseUrlByMasterBucket[template.masterBucket]
        val sizeParams = Unit.run { buildSizeParams(width, height, minAspectRatioForMediumSize) }

        return when {
            // Rewrite example: with baseUrl "B" and thumbnailUrl "B/p.jpg", removePrefix leaves
            // "/p.jpg" and the result is the master-bucket base followed by "/p.jpg".
            thumbnailUrl != null && !fallback && baseUrlByMasterBucket != null && baseUrl != null && thumbnailUrl!!.startsWith("$baseUrl/") ->
                "$baseUrlByMasterBucket${thumbnailUrl!!.removePrefix(baseUrl)}".withSizeParams(sizeParams)
            thumbnailUrl != null -> thumbnailUrl!!.withSizeParams(sizeParams)
            else -> "$sizeParams${template.encodedId}/${designId.toString().md5Hex()}.jpg?$lastModified".let { urlFragment ->
                when {
                    // In fallback mode the bucket's formatted base is used first; otherwise the
                    // AppConfig fallback URL plus the bucket name is used.
                    fallback && baseUrl != null -> "${baseUrl.format(template.masterBucket)}$urlFragment"
                    fallback -> "${AppConfig.fallbackUrl}$bucketName$urlFragment"
                    baseUrlByMasterBucket != null -> "$baseUrlByMasterBucket$urlFragment"
                    else -> "${AppConfig.bucketUrl}$bucketName$urlFragment"
                }
            }
        }
    }
}
