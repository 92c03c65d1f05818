package com.dorderio.app.model

/**
 * How a text element is set: its font and size, alignment, spacing and decoration. Spacing values
 * are in the editor's units; [fontMetric] is the weight of the font style in use.
 */
class TextSettings(var font: UsedFont, var size: Float) : Cloneable {

    enum class Alignment {
        left, center, right, justifiedLeft, justifiedCenter, justifiedRight, justifiedFull
    }

    var alignment: Alignment = Alignment.left
    var fontMetric: Int = 400
    var bold: Boolean = false
    var italic: Boolean = false
    var underline: Boolean = false
    var bulletPoints: Boolean = false
    var letterSpacing: Float = 0f
    var characterSpacing: Float = 0f
    var wordSpacing: Float = 0f
    var lineSpacing: Float = 0f
    var paragraphSpacing: Float = 0f
    var margin: Float = 0f

    /** A copy with its own font, so edits to the copy leave this one unchanged. */
    public override fun clone(): TextSettings = TextSettings(font.clone(), size).also {
        it.alignment = alignment
        it.fontMetric = fontMetric
        it.bold = bold
        it.italic = italic
        it.underline = underline
        it.bulletPoints = bulletPoints
        it.letterSpacing = letterSpacing
        it.characterSpacing = characterSpacing
        it.wordSpacing = wordSpacing
        it.lineSpacing = lineSpacing
        it.paragraphSpacing = paragraphSpacing
        it.margin = margin
    }
}
