/*
 * Writes a font listing through a BufferedWriter passed in as a Closeable, one line per family,
 * variant and URL. run drives write and then closes the writer whether or not writing succeeded.
 * write first emits a line for each file of each GoogleFont from Fonts. It then looks up brand kit
 * font classes through the template repository. Sources hosted on S3 or the uploads bucket are
 * downloaded so that their local file URIs are written instead of the remote address. When the
 * lookup returns null, the templates' fontsMissingHandler is launched in the given scope instead.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.getAssets
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.getMicroApp
import com.dorderio.app.utilities.mapVariants
import com.dorderio.app.utilities.writeLine
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.launchCoroutine
import java.io.BufferedWriter
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class FontsFileWriter(
    private val closeable: Closeable?,
    private val templates: GeneratedTemplates,
    private val scope: CoroutineScope
) {
    // Always closes the writer; a failure while closing is only attached to an earlier failure
    suspend fun run() {
        // Keeps the failure from write so that a later failure in close can be added to it as
        // suppressed rather than hiding it.
        var exception: Throwable? = null
        try {
            write(closeable as BufferedWriter)
        } catch (t: Throwable) {
            exception = t
            throw t
        } finally {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: CancellationException) {
                    // Cancellation from close is rethrown, and because it is thrown from finally
                    // it replaces any failure from write.
                    throw e
                } catch (t: Throwable) {
                    exception?.addSuppressed(t)
                }
            }
        }
    }

    private suspend fun write(w: BufferedWriter) {
        // Google font files, with weight 400 (or no weight) also written as "regular"
        for (font in Fonts.getFonts()) {
            (font as? GoogleFont)?.files?.forEach { (variant, string) ->
                if (variant.isEmpty() || variant.startsWith("400"))
                    // For example, variant "" gives only a "regular" line, "400italic" gives both
                    // "regular" and "400italic", and "700" gives only "700".
                    w.writeLine(font.familyName, "regular", string)

                if (variant.isNotEmpty())
                    w.writeLine(font.familyName, variant, string)
            }
        }

        // Brand kit font classes to look up; any class that is found is removed from the list
        val classes = if (getMicroApp() == MicroApp.LOGO) arrayListOf(
            "font_primary",
            "font_secondary"
        ) else arrayListOf(
            "font_primary",
            "font_secondary",
            "font_tertiary",
            "font_quaternary"
        )

        templates.repository.getAssets(classes, BrandKitContext.defaultContext())?.forEach { (key, font) ->
            for (source in (font as BrandKitFont).sources) {
                // Fonts hosted on S3 or the uploads bucket are downloaded and referenced as local files
                val url = when {
                    source.source.contains("s3.amazonaws.com") || source.source.contains(AppConfig.uploadsBucket) -> {
                        // Its first component is turned into a file URI string, so the line points
                        // at the downloaded copy.
                        Fonts.fetchFontAsync(
                            source.source,
                            scope,
                            templates.fontFileUrl
                        ).first.fileToUri().toString()
                    }
                    else -> source.source
                }

                // Every mapped variant of this source gets its own line with the same URL.
                for (variant in source.variant.mapVariants()) {
                    w.writeLine(font.family, variant, url)
                }
            }

            classes.remove(key)
        } ?: launchCoroutine(scope, templates.fontsMissingHandler)

        // Flushes buffered lines before run closes the writer.
        w.flush()
    }
}
