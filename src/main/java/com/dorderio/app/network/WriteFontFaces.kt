/*
 * Writes font-face declarations in two passes: one face per SvgFont key, then, for each pair key,
 * one face per element that splitToList yields from the pair's second value. Each entry's rendered
 * result comes from a fetch call on its key. Every call receives the same counters, flags, page
 * data and fontJobs set, so changes to them carry over between entries. Entries are fetched and
 * written one after another, and both passes run inside useSuspending on the writer.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.SvgFont
import com.dorderio.app.utilities.splitToList
import com.dorderio.app.utilities.writeFamilyFontFace
import com.dorderio.app.utilities.writeFontFace
import com.dorderio.core.util.useSuspending
import kotlinx.coroutines.Deferred
import java.io.BufferedWriter
import kotlin.jvm.internal.Ref

/** Fetches the source of every font and writes a font face for it, closing the writer afterwards. */
suspend fun DownloadProjectService.writeFontFaces(fontsById: Map<SvgFont, String>, fonts: Map<Pair<String, String>, String>, writer: BufferedWriter,
                           fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef,
                           fontJobs: MutableSet<Deferred<Boolean>>, project: Project, progressUpdated: BooleanArray, inProgressSnackbarWasShown: Ref.BooleanRef,
                           pages: IntArray, svgDataForPage: MutableMap<Long, SvgData>, format: Format, fontError: Ref.BooleanRef,
                           loadedSvgs: Ref.BooleanRef, requestId: String) =
    writer.useSuspending {
        // Each fetch returns before its face is written, so output follows the map's iteration
        // order.
        fontsById.forEach { (id, fontSource) ->
            val rendered = id.fetch(format, pages, requestId, loadedSvgs, svgDataForPage, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project, fontError, fontJobs, fontSource)
            writer.writeFontFace(id, rendered)
        }

        fonts.forEach { (familyAndStyle, fontSource) ->
            val rendered = familyAndStyle.fetch(format, pages, requestId, loadedSvgs, svgDataForPage, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project, fontError, fontJobs, fontSource)
            // The pair's first value goes with every face as the id, and its second value is the
            // text split into family entries.
            val (id, family) = familyAndStyle

            // All split families share one rendered result, so a value that splits into three
            // entries writes three faces from a single fetch.
            family.splitToList().forEach { lineOfOneFamily ->
                writer.writeFamilyFontFace(id, lineOfOneFamily, rendered)
            }
        }
    }
