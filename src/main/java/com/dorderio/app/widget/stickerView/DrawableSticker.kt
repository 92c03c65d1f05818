package com.dorderio.app.widget.stickerView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.dorderio.app.model.Media
import com.dorderio.core.util.logThrowable
import com.pixplicity.sharp.Sharp
import java.io.File
import kotlin.math.roundToInt

/**
 * An image, element or SVG on a [StickerView]. The frame is the media's size, or the crop of it
 * when [cropRect] is set; [cropRect] is in the media's pixels.
 */
class DrawableSticker(drawable: Drawable, var media: Media, var type: Type) : Sticker() {

    enum class Type { IMAGE, ELEMENT, SVG }

    /**
     * One colour group of an SVG: the shapes with the same [index] share a colour. Opacities are
     * null when the group has no fill or no stroke.
     */
    class StickerTag(var index: Int, var color: String, var opacity: Float?, var strokeOpacity: Float?) {
        val id: Int
            get() = index

        var hex: String
            get() = color
            set(value) {
                color = value
            }

        val fillColor: String
            get() = color
    }

    companion object {
        /** Fills [rect] with the sticker's bounds on the canvas, rounded outwards, and returns it. */
        @JvmStatic
        fun boundsFor(sticker: DrawableSticker, rect: Rect): Rect {
            sticker.mappedBounds().roundOut(rect)
            return rect
        }
    }

    var drawable: Drawable = drawable
        set(value) {
            field = value
            updateSize()
        }

    /** The same object as [media]. */
    val tag: Media
        get() = media

    var fillColor: String? = null
    var strokeColor: String? = null
    var strokeWidth: Float? = null

    var fillColorValue: String?
        get() = fillColor
        set(value) {
            fillColor = value
        }

    var strokeColorValue: String?
        get() = strokeColor
        set(value) {
            strokeColor = value
        }

    var strokeWidthValue: Float?
        get() = strokeWidth
        set(value) {
            strokeWidth = value
        }

    var stickerTags: MutableList<StickerTag>? = null

    val vectorShapes: List<StickerTag>?
        get() = stickerTags

    var cropRect: Rect? = null

    val filePath: String?
        get() = media.fileUrl

    override val licenseId: String?
        get() = media.licenseId

    init {
        updateSize()
    }

    private val fullWidth: Float
        get() = media.size.width.takeIf { it > 0f } ?: drawable.intrinsicWidth.coerceAtLeast(1).toFloat()

    private val fullHeight: Float
        get() = media.size.height.takeIf { it > 0f } ?: drawable.intrinsicHeight.coerceAtLeast(1).toFloat()

    private fun updateSize() {
        val crop = cropRect
        width = (crop?.width()?.toFloat() ?: fullWidth).roundToInt().coerceAtLeast(1)
        height = (crop?.height()?.toFloat() ?: fullHeight).roundToInt().coerceAtLeast(1)
    }

    /**
     * Applies [cropRect] to the frame, keeping the frame's centre where it was, then redraws
     * [view] and hands the sticker to [andDo].
     */
    fun applyCrop(view: StickerView?, andDo: ((DrawableSticker) -> Unit)?) {
        val center = mappedCenter()
        updateSize()
        val newCenter = mappedCenter()
        matrix.postTranslate(center.x - newCenter.x, center.y - newCenter.y)
        view?.invalidate()
        andDo?.invoke(this)
    }

    override fun draw(canvas: Canvas) {
        val fw = fullWidth
        val fh = fullHeight
        canvas.save()
        canvas.concat(matrix)
        canvas.clipRect(0, 0, width, height)
        cropRect?.let { canvas.translate(-it.left.toFloat(), -it.top.toFloat()) }
        drawable.setBounds(0, 0, fw.roundToInt(), fh.roundToInt())
        drawable.alpha = (alpha * alphaFraction).roundToInt().coerceIn(0, 255)
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun recycle() {
        drawable.callback = null
    }

    /** The SVG text of this sticker: the media's own, or the one in its local file. */
    private fun readSvg(): String? = media.svgString ?: media.fileUrl?.let { path ->
        try {
            File(path).takeIf { it.exists() }?.readText()
        } catch (t: Throwable) {
            logThrowable(5, t)
            null
        }
    }

    /** Draws the SVG text into a new drawable; false when the text is no valid SVG. */
    private fun renderSvg(svg: String): Boolean = try {
        drawable = Sharp.loadString(svg).getSharpPicture().drawable
        true
    } catch (t: Throwable) {
        logThrowable(5, t)
        false
    }

    /**
     * Rewrites the sticker's SVG with [colorReplacements], draws the result, redraws [view] and
     * hands the new SVG to [apply]. Stickers without SVG text are left as they are.
     */
    fun modifySvg(view: StickerView, apply: (String) -> Unit, colorReplacements: (String) -> String) {
        val svg = readSvg() ?: return
        val newSvg = colorReplacements(svg)
        if (renderSvg(newSvg)) {
            media.svgString = newSvg
            view.invalidate()
            apply(newSvg)
        }
    }

    /**
     * Draws the sticker again from its media for the screen of [context] (an SVG is parsed again,
     * a crop is applied to the frame), then runs [andDo].
     */
    fun invalidate(context: Context, andDo: () -> Unit) {
        if (type == Type.SVG)
            readSvg()?.let { renderSvg(it) }
        updateSize()
        andDo()
    }
}
