package com.dorderio.app.utilities

import android.content.Context
import android.util.LongSparseArray
import com.dorderio.app.model.Size
import com.dorderio.app.model.SvgData
import com.dorderio.app.network.Format
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

private val svgRootRegex = Regex("<svg\\b[^>]*>")
private val imageRegex = Regex("<image\\b")

private val fontTagRegex = Regex("<[^>]*font-family[^>]*>")
private val imageLinkRegex = Regex("<image\\b[^>]*\\bhref=\"(https?://[^\"]+)\"")

/** A font attribute of this tag, written as an attribute or in its style, without quotes. */
private fun MatchResult.fontAttribute(name: String): String? =
    Regex("$name(?:=\"|\\s*:\\s*)([^\";]+)").find(value)?.groupValues?.get(1)?.trim()

private fun String.svgAttribute(name: String): Float? =
    Regex("\\s$name=\"([0-9.]+)").find(this)?.groupValues?.get(1)?.toFloatOrNull()

/**
 * The SVG of page [id] as the render WebView loads it: the fonts' CSS [svgFontsCssFile] linked when the page names
 * fonts, and each image reporting its load to
 * the page's `Android` interface, which waits for as many images as the data counts. The size is the root's.
 * The fonts it names are added to [usedFonts] (family as written, with the variants used: "regular", "700italic", …),
 * and its image links, each with the link of the image's larger size ([lowQuality]: the web size), to
 * [imageUrlReplacement] under [id].
 */
@Suppress("UNUSED_PARAMETER")
fun String.toSvgData(
    svgFontsCssFile: File,
    id: Long,
    encodedId: String,
    projectId: String,
    raster: Boolean,
    usedFonts: MutableMap<String, MutableList<String>>,
    usedFontsById: Map<String, HashMap<String, MutableList<HashMap<String, Any>>>>,
    imageUrlReplacement: LongSparseArray<MutableMap<String, String>>?,
    lowQuality: Boolean,
    transparent: Boolean
): SvgData {
    val root = svgRootRegex.find(this)?.value.orEmpty()
    val width = root.svgAttribute("width")
    val height = root.svgAttribute("height")

    var svg = imageRegex.replace(this, "<image onload=\"Android.onImageLoadSuccess()\" onerror=\"Android.onImageLoadFail()\"")
    var namesFonts = false
    for (tag in fontTagRegex.findAll(this)) {
        val family = tag.fontAttribute("font-family") ?: continue
        val weight = when (val w = tag.fontAttribute("font-weight")) { null, "normal" -> "400"; "bold" -> "700"; else -> w }
        val italic = tag.fontAttribute("font-style") == "italic"
        val variant = if (weight == "400") (if (italic) "italic" else "regular") else weight + if (italic) "italic" else ""
        usedFonts.getOrPut(family) { mutableListOf() }.apply { if (variant !in this) add(variant) }
        namesFonts = true
    }
    if (namesFonts)
        svg = "<?xml-stylesheet type=\"text/css\" href=\"${svgFontsCssFile.toURI()}\"?>\n$svg"

    val links = imageLinkRegex.findAll(this).map { it.groupValues[1] }.associateWith { it.withUrlSegment(if (lowQuality) "/web/" else "/largeweb/") }
        .filter { (url, larger) -> larger != url || url.startsWith("http://") }
    if (links.isNotEmpty()) imageUrlReplacement?.put(id, links.toMutableMap())

    return SvgData(svg, if (width != null && height != null) Size(width, height) else null, width, null).apply {
        images = imageRegex.findAll(this@toSvgData).count()
    }
}

/**
 * Merges the PDFs [files] into one named after [title] in the user's Downloads and hands it to [completion], or
 * null when the merge fails.
 */
fun mergePdfs(context: Context, files: List<File>, title: String, scope: CoroutineScope, completion: suspend (File?) -> Unit) =
    scope.launch {
        val merged = withContext(ioDispatcher) {
            try {
                PDFBoxResourceLoader.init(context.applicationContext)
                val (file, uri) = Format.PDF.createFile(context, title)
                file.parentFile?.mkdirs()
                val output = uri?.let { context.contentResolver.openOutputStream(it) } ?: file.outputStream()
                output.use { stream ->
                    PDFMergerUtility().apply {
                        files.forEach { addSource(it) }
                        destinationStream = stream
                    }.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly())
                }
                file
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
        }
        completion(merged)
    }
