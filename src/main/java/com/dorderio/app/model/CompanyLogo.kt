/*
 * Wraps a company logo record read from JSON and derives sized logo URLs from its logo_url by
 * rewriting query parameters. buildLogoUrl strips the query, keeps the existing parameters in
 * their order, applies each non-null option and reattaches them. smallLogoUrl and the digital-card
 * download both go through it. localLogoForDigitalCard downloads the 480-pixel WebP variant once
 * into a shared cache directory and reuses that file on later calls.
 */
package com.dorderio.app.model

import android.graphics.Bitmap
import android.net.Uri
import com.dorderio.core.base.getCacheDir
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.useSuspending
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.withContext

data class CompanyLogo(
    @KeepName
    val name: String?,
    @KeepName
    val domain: String?,
    @SerializedName("logo_url")
    val logoUrl: String?
) {
    val companyName: String? get() = name

    val domainValue: String? get() = domain

    val logoUrlValue: String? get() = logoUrl

    /**
     * Passes 56 as size, so the URL gets size=56; it is null when logoUrl is null.
     */
    val smallLogoUrl
        get() = logoUrl.buildLogoUrl(56)

    /**
     * Returns null only when logoUrl is null; otherwise it returns the cached file, downloading it
     * first if absent. It runs on ioDispatcher because the image request's get() blocks.
     */
    suspend fun localLogoForDigitalCard(): File? = withContext(ioDispatcher) {
        val logoUrl = logoUrl.buildLogoUrl(480, format = "webp") ?: return@withContext null

        // The name is the last path segment with its query cut off, plus .webp, so two URLs ending
        // in the same segment share one cache file.
        var cachedFile = File(logoCacheDir, "${logoUrl.substringAfterLast('/').substringBefore('?')}.webp")

        if (!cachedFile.exists()) {
            val bitmap = picassoRequest(logoUrl).get()

            FileOutputStream(cachedFile).useSuspending {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it)
            }

            bitmap.recycle()
        }

        cachedFile
    }

    companion object {
        /**
         * The directory is created on first use, and mkdirs makes the folder if it is missing.
         */
        private val lazyLogoCacheDir = lazy {
            File(getCacheDir(), "logodev").apply { mkdirs() }
        }

        val logoCacheDir by lazyLogoCacheDir

        fun String?.buildLogoUrl(size: Int? = null, grayScale: Boolean? = null, retina: Boolean? = null, format: String? = null): String? {
            if (this == null)
                return null

            val uri = Uri.parse(this)
            val base = uri
                .buildUpon()
                .clearQuery()
                .build()
                .toString()
            val params = uri.queryParameterNames.associateWithTo(mutableMapOf()) {
                uri.getQueryParameter(it) ?: ""
            }

            when (size) {
                null ->
                    Unit
                // A size of 128 drops the parameter instead of setting it.
                128 ->
                    params.remove("size")
                else ->
                    params["size"] = size.toString()
            }

            when (grayScale) {
                null ->
                    Unit
                true ->
                    params["greyscale"] = "true"
                else ->
                    params.remove("greyscale")
            }

            when (retina) {
                null ->
                    Unit
                true ->
                    params["retina"] = "true"
                else ->
                    params.remove("retina")
            }

            when (format) {
                null ->
                    Unit
                else ->
                    if (format.equals("jpg", true))
                        params.remove("format")
                    else
                        params["format"] = format
            }

            val sb = StringBuilder(base)

            if (params.isNotEmpty()) {
                sb.append('?')
                // Keys and values are joined as they stand, with no URL encoding.
                sb.append(params.entries.joinToString("&") { "${it.key}=${it.value}" })
            }

            return sb.toString()
        }
    }
}
