package com.dorderio.app.activity.main

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.dispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.readText
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {
  // Media being loaded, keyed by download id
  val mediaCache: MutableMap<String, Media> = ConcurrentHashMap()

  interface StickerAction {
    fun undo(activity: StickerViewEditorActivity)
    fun redo(activity: StickerViewEditorActivity)
  }

  companion object {
    val firstPattern: Pattern get() = fillPattern.value
    val secondPattern: Pattern get() = strokePattern.value
    val thirdPattern: Pattern get() = sizePattern.value
  }

  /**
   * Reads the SVG from the local file when both file and media.fileUrl are set, otherwise fetches
   * media.url, then adds it or replaces stickerToReplace.
   */
  suspend fun addOrReplaceExternalSvgSticker(media: Media, type: DrawableSticker.Type, downloadId: String, stickerToReplace: DrawableSticker?, file: File?, modify: suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean, recordReplace: Boolean) {
    if (media.fileUrl == null || file == null) {
      // No local file, so fetch the SVG from its URL
      val svg = Dorderio.sharedVersionedEndpointsRepository.api.get<String>(urlString = media.url!!, priority = true).result

      // A failed fetch reports the download as unavailable and adds nothing.
      if (svg == null) {
        withContext(dispatcher) { onExternalSvgUnavailable(this@StickerViewEditorActivity, downloadId) }
        return
      }

      // Only applies the SVG if downloadId still maps to this media. A removed or superseded
      // download is dropped without any callback.
      if (mediaCache[downloadId] == media)
        addOrReplaceSvgStickerFromString(svg, media, type, stickerToReplace, downloadId, modify, recordReplace)
    } else {
      // Holds the caught error, or null on success. Errors from reading the file and from adding
      // the sticker both end in onExternalSvgFailed.
      val error = try {
        val svg = FileInputStream(file).readText()
        if (mediaCache[downloadId] == media) {
          withContext(dispatcher) {
            addOrReplaceSvgStickerFromString(
              svg,
              media,
              type,
              stickerToReplace,
              downloadId,
              modify,
              recordReplace
            )
          }
        }
        null
      } catch (t: Throwable) {
        // Cancellation must propagate rather than be logged and reported as a failed download.
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
      }
      if (error != null) {
        withContext(dispatcher) { onExternalSvgFailed(this@StickerViewEditorActivity, downloadId) }
      }
    }
  }
}
