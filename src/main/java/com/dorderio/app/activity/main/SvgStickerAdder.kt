/*
 * Stores an SVG in a media object and adds or replaces a drawable sticker whose fill, stroke and
 * color groups come from the SVG's styles. Three regex passes feed one parser that appends a tag
 * per match, collects stroke colors and keeps the smallest stroke width, sharing the counter and
 * width through one-element arrays. The optional modify callback runs last, and its result, or
 * false, goes back to the add-or-replace step.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.DrawableSticker.StickerTag
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.parseHexColor
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.parseDoubleOrNull
import com.pixplicity.sharp.SvgColors
import java.util.regex.Matcher
import kotlin.math.roundToInt

/**
 * viewBox needs at least four entries; entries 2 and 3 become the media width and height.
 */
internal suspend fun StickerViewEditorActivity.addSvgSticker(
    media: Media,
    viewBox: List<Float>,
    svg: String,
    type: DrawableSticker.Type,
    stickerToReplace: DrawableSticker? = null,
    recordReplace: Boolean = false,
    modify: (suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean)? = null
) {
    media.apply {
        this.type = Media.typeAsset
        this.size = Size(viewBox[2], viewBox[3])
        this.svgString = svg
    }

    addOrReplaceDrawableSticker(media, type, true, stickerToReplace, recordReplace, { c, holder ->
        val tags = ArrayList<StickerTag>()
        val strokes = ArrayList<String>()
        // Starts at Float.MAX_VALUE; a width is recorded whenever a stroke is, so neither branch
        // below assigns this initial value.
        val fsw = floatArrayOf(Float.MAX_VALUE)
        // Continues across all three passes.
        val i = intArrayOf(0)

        // For style blocks the text between braces is wrapped in semicolons, so each property is
        // found as ";name:".
        StickerViewEditorActivity.shapeFillPattern.matcher(svg).parseStyleMatches(
            this,
            i,
            tags,
            strokes,
            fsw,
            "{",
            "}",
            ';',
            ':',
            null,
            ';'
        )
        StickerViewEditorActivity.inlineStylePattern.matcher(svg).parseStyleMatches(
            this,
            i,
            tags,
            strokes,
            fsw,
            "style='",
            "'",
            ';',
            ':',
            null,
            ';'
        )
        // Here names follow a space and values sit in single quotes, as in " fill='#f00'".
        StickerViewEditorActivity.tagFillAttributePattern.matcher(svg).parseStyleMatches(
            this,
            i,
            tags,
            strokes,
            fsw,
            "<",
            "/>",
            ' ',
            '=',
            '\''
        )

        // All parsed styles share one group, so the sticker gets a single fill and stroke
        if (tags.maxByOrNull { it.index }?.index == 0) {
            c.stickerTags = null
            val tag = tags.last()
            val opacity = tag.opacity
            c.fillColor = if (opacity != null) {
                // Opacity becomes the alpha, e.g. 0.5 × 255 = 127.5 rounds to 128; an unparsable
                // color leaves the fill null.
                hexToColor(tag.color)?.let { colorToHex(it.colorWithAlpha((opacity * 255).roundToInt())) }
            } else {
                tag.color
            }
            // The stroke is kept only when that last tag has one.
            c.strokeColor = tag.strokeOpacity?.let { strokes.lastOrNull() }
            c.strokeWidth = if (tag.strokeOpacity == null) null else fsw[0]
        } else {
            // With no tags the max index is null, so this branch runs and leaves every value null.
            c.stickerTags = tags.takeIf { it.isNotEmpty() }
            c.fillColor = tags.filter { it.opacity != null }.groupingBy { it.color }.eachCount().maxByOrNull { it.value }?.key
            c.strokeColor = strokes.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            c.strokeWidth = if (c.strokeColor == null) null else fsw[0]
        }

        modify?.invoke(c, holder) ?: false
    })
}

/**
 * Each match is cut to its style text and padded with delimiters, so lookups search for start +
 * name + end.
 */
private fun Matcher.parseStyleMatches(
    activity: StickerViewEditorActivity,
    i: IntArray,
    tags: MutableList<StickerTag>,
    strokes: MutableList<String>,
    fsw: FloatArray,
    beforeStyle: String,
    afterStyle: String,
    styleDelimiterStart: Char,
    styleDelimiterEnd: Char,
    elementAttrStart: Char?,
    elementAttrEnd: Char? = elementAttrStart
) {
    val attributeAfterElement = elementAttrStart?.toString().orEmpty()
    val elementBeforeNext = elementAttrEnd?.toString().orEmpty()

    while (find()) {
        // E.g. with the element settings, "<path fill='#f00'/>" becomes " path fill='#f00''" and
        // the fill value read below is "#f00".
        val style = group().substringAfter(beforeStyle).substringBefore(afterStyle).substringBefore(
            afterStyle.last()
        ).let {
            styleDelimiterStart + it + elementBeforeNext
        }
        val (fillName, opacityName) = activity.findColorAttribute(
            style,
            beforeStyle,
            styleDelimiterStart,
            styleDelimiterEnd
        )
        // A fill or stroke counts as present when its name appears; a missing opacity or width
        // value then defaults to 1.0.
        val hasOpacity = style.contains("$styleDelimiterStart$fillName$styleDelimiterEnd")
        val hasStrokeOpacity = style.contains("${styleDelimiterStart}stroke$styleDelimiterEnd")
        val fillValue = style.substringAfter("$styleDelimiterStart$fillName$styleDelimiterEnd$attributeAfterElement").substringBefore(elementBeforeNext)
        // Named SVG colors are tried before hex, and anything unparsable becomes black.
        val fillHex = (SvgColors.mapColor(fillValue) ?: parseHexColor(fillValue, 3) ?: Color.BLACK).let(::colorToHexOpaque)
        val fillOpacity = if (hasOpacity) (style.substringAfter("$styleDelimiterStart$opacityName$styleDelimiterEnd$attributeAfterElement", "").substringBefore(elementBeforeNext).parseDoubleOrNull() ?: 1.0).toFloat() else null
        val strokeHex = (SvgColors.mapColor(style.substringAfter("${styleDelimiterStart}stroke$styleDelimiterEnd$attributeAfterElement").substringBefore(elementBeforeNext)) ?: parseHexColor(style.substringAfter("${styleDelimiterStart}stroke$styleDelimiterEnd$attributeAfterElement").substringBefore(elementBeforeNext), 3) ?: Color.BLACK).let(::colorToHexOpaque)
        val strokeOpacity = if (hasStrokeOpacity) (style.substringAfter("${styleDelimiterStart}stroke-opacity$styleDelimiterEnd$attributeAfterElement", "").substringBefore(elementBeforeNext).parseDoubleOrNull() ?: 1.0).toFloat() else null
        val strokeWidth = if (strokeOpacity != null) (style.substringAfter("${styleDelimiterStart}stroke-width$styleDelimiterEnd$attributeAfterElement", "").substringBefore(elementBeforeNext).parseDoubleOrNull() ?: 1.0).toFloat() else null
        // Filled styles share the group of an existing tag with the same color, or open a new group
        val index = fillOpacity?.let { tags.find { it.opacity != null && it.color == fillHex }?.index ?: ((tags.map { if (it.opacity != null) it.index else -1 }.maxOrNull() ?: -1) + 1) } ?: i[0]

        // E.g. filled red, blue, red get groups 0, 1, 0, while an unfilled style that is the
        // fourth match gets group 3.
        tags += StickerTag(index, fillHex, fillOpacity, strokeOpacity)

        // Only styles with a stroke add a stroke color, and the shared width keeps the smallest
        // seen.
        if (strokeWidth != null) {
            strokes += strokeHex
            if (strokeWidth < fsw[0])
                fsw[0] = strokeWidth
        }

        ++i[0]
    }
}
