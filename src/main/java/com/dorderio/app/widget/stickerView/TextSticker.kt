/*
 * Draws a text sticker by laying its text out in a StaticLayout at the sticker's width and drawing
 * it through the sticker matrix. The paint takes its size, colour, underline, letter spacing and
 * alpha from the settings and text colour. Optional bullets are spans added to each non-empty
 * line. The layout is built on the first draw, and again by applyText, updateLayout or a typeface
 * change; after each build the sticker's height becomes the layout's height.
 */
package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BulletSpan
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.editor.BulletSpanCompat
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.hexToColor
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * Width and height go to the base Sticker in init; the default height of a quarter of the width
 * only lasts until the first layout replaces it.
 */
class TextSticker(var textSettings: TextSettings, var text: String = "", var textColor: String = "#000000", width: Int = defaultWidth, height: Int = defaultWidth / 4) : Sticker() {
    companion object {
        /**
         * A bullet's radius is the text size divided by this; at 32 px text that is 4 px, and the
         * gap after it equals the text size.
         */
        private const val BULLET_SIZE_DIVISOR = 8

        // Matches each non-empty line of the text
        private val linePattern by lazy(::createLinePattern)

        @JvmStatic
        fun createLinePattern(): Pattern = Pattern.compile("[^\n]+")

        val defaultWidth get() = dpToPixelsInt(200)
    }

    private var layout: StaticLayout? = null

    /** The same settings as [textSettings]. */
    val settings: TextSettings
        get() = textSettings

    /** The text colour, under the name the element model uses. */
    var fillColor: String?
        get() = textColor
        set(value) {
            // Null is stored as black, so textColor never holds null.
            textColor = value ?: "#000000"
        }

    /** Setting a typeface lays the text out again. */
    var typeface: Typeface?
        get() = paint.typeface
        /**
         * Gives the setter the JVM name applyTypeface so it stays apart from the setTypeface
         * method below.
         */
        @JvmName("applyTypeface")
        set(value) {
            setTypeface(value)
        }

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    override var alpha: Int
        get() = super.alpha
        set(v) {
            super.alpha = v
            // The paint's alpha is the product of alpha and alphaFraction; alpha 200 with fraction
            // 0.5 gives 100.
            paint.alpha = (v * alphaFraction).roundToInt()
        }

    override var alphaFraction: Float
        get() = super.alphaFraction
        set(v) {
            super.alphaFraction = v
            paint.alpha = (alpha * v).roundToInt()
        }

    init {
        this.width = width
        this.height = height
    }

    override fun draw(canvas: Canvas) {
        // The layout is built on the first draw if no earlier call built it.
        if (layout == null)
            updateLayout()

        layout?.let { l ->
            canvas.save()
            // The matrix places the layout, drawn from its own origin, where the sticker sits.
            canvas.concat(matrix)
            l.draw(canvas)
            canvas.restore()
        }
    }

    /** Lays the text out with the current settings. */
    fun applyText(): TextSticker = updateLayout()

    fun updateLayout(): TextSticker {
        // With empty text or no width nothing is rebuilt, so any earlier layout and height stay in
        // place.
        if (text.isNotEmpty() && width > 0) {
            paint.textSize = textSettings.size
            paint.color = textColor.hexToColor() ?: Color.BLACK
            paint.alpha = (super.alpha * alphaFraction).roundToInt()
            paint.isUnderlineText = textSettings.underline
            // Paint letter spacing is in ems, so the setting is divided by the text size; 4 at a
            // size of 16 gives 0.25 em.
            paint.letterSpacing = textSettings.letterSpacing / paint.textSize

            val alignment = when (textSettings.alignment) {
                TextSettings.Alignment.right -> Layout.Alignment.ALIGN_OPPOSITE
                TextSettings.Alignment.center -> Layout.Alignment.ALIGN_CENTER
                TextSettings.Alignment.left -> Layout.Alignment.ALIGN_NORMAL
                else -> Layout.Alignment.ALIGN_NORMAL
            }

            // Each run of characters between line breaks gets its own bullet span; empty lines get
            // none.
            val text = if (textSettings.bulletPoints) {
                SpannableString(text).also { sb ->
                    val matcher = linePattern.matcher(text)
                    while (matcher.find()) {
                        // The BulletSpan constructor that takes a bullet radius exists only from
                        // API 28, so older systems use the compat span with the same arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            sb.setSpan(
                                BulletSpan(
                                    paint.textSize.toInt(),
                                    paint.color,
                                    (paint.textSize / BULLET_SIZE_DIVISOR).toInt()
                                ),
                                matcher.start(),
                                matcher.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        } else {
                            sb.setSpan(
                                BulletSpanCompat(
                                    paint.textSize.toInt(),
                                    paint.color,
                                    (paint.textSize / BULLET_SIZE_DIVISOR).toInt()
                                ),
                                matcher.start(),
                                matcher.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            } else text

            // The old constructor takes the multiplier before the extra spacing, and the builder
            // takes them the other way round; both calls pass a multiplier of 1 and add the
            // setting's line spacing.
            @Suppress("DEPRECATION")
            layout = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                StaticLayout(text, paint, width, alignment, 1f, textSettings.lineSpacing, true)
            else
                StaticLayout.Builder
                    .obtain(text, 0, text.length, paint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(textSettings.lineSpacing, 1f)
                    .build()

            // The sticker's height follows the laid-out text, so it grows with each wrapped line.
            height = layout!!.height
        }

        return this
    }

    /**
     * The text is laid out again at once, since a new typeface changes line widths and height.
     */
    fun setTypeface(typeface: Typeface?): TextSticker {
        paint.typeface = typeface
        updateLayout()

        return this
    }
}
