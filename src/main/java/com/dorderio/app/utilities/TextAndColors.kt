package com.dorderio.app.utilities

import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import java.io.File
import java.util.Locale

/*
 * Small conversions of colours, text for logs and reports, and values read from web pages.
 */

// Colours ----------------------------------------------------------------------------------------

/**
 * The colour code the brand kit stores: red, green and blue without alpha.
 */
fun Int.toColorCode(): Int = argbToColorCode()

/**
 * The colour of a "#RRGGBB" or "#AARRGGBB" code, with or without the hash; black for a code that
 * is not one.
 */
fun toColorInt(value: String?): Int = try {
    Color.parseColor(if (value.isNullOrEmpty()) "#000000" else if (value.startsWith("#")) value else "#$value")
} catch (e: IllegalArgumentException) {
    Color.BLACK
}

/**
 * The colour opaque, as colours are stored.
 */
fun normalizedColor(color: Int): Int = color or 0xFF000000.toInt()

/**
 * Hue in degrees, saturation and value in percent.
 */
fun Int.toHsvIntArray(): IntArray = FloatArray(3).also { Color.colorToHSV(this, it) }.let(::hsvToInts)

// Text -------------------------------------------------------------------------------------------

/**
 * A constant name as words, e.g. "MAKE_TEXT" as "make text".
 */
fun String.toReadableName(): String = lowercase(Locale.ROOT).replace('_', ' ')

private val emailPattern = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

private val secretPattern = Regex("""((?:token|password|key|secret|auth)[\w-]*["']?\s*[=:]\s*["']?)[^\s&"',}]+""", RegexOption.IGNORE_CASE)

/**
 * The text with email addresses and secrets (tokens, passwords, keys) blanked out, for logs.
 */
fun sanitizeLog(text: String): String = secretPattern.replace(emailPattern.replace(text, "<email>"), "$1<hidden>")

fun sanitizedForLog(text: String): String = sanitizeLog(text)

fun toLogMessage(text: String): String = sanitizeLog(text)

/**
 * Long text cut down to what an error report keeps.
 */
fun String.truncatedForReport(maxLength: Int = 4000): String = if (length <= maxLength) this else take(maxLength) + "…"

/**
 * Text as it was before being escaped for JSON: "\n", "\t", "\"", "\\" and "\uXXXX".
 */
fun unescapeText(text: String): String {
    val out = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c == '\\' && i + 1 < text.length) {
            when (val next = text[i + 1]) {
                'n' -> out.append('\n')
                't' -> out.append('\t')
                'r' -> out.append('\r')
                '"', '\\', '/' -> out.append(next)
                'u' -> if (i + 5 < text.length && text.substring(i + 2, i + 6).all { it in "0123456789abcdefABCDEF" }) {
                    out.append(text.substring(i + 2, i + 6).toInt(16).toChar())
                    i += 4
                } else out.append(next)
                else -> out.append(c).append(next)
            }
            i += 2
        } else {
            out.append(c)
            i++
        }
    }
    return out.toString()
}

/**
 * The file's bytes as Base64 without line breaks.
 */
fun File.toBase64(): String = Base64.encodeToString(readBytes(), Base64.NO_WRAP)

/**
 * The video id of a YouTube link ("youtu.be/ID", "…/watch?v=ID", "…/embed/ID"), or null.
 */
fun String.parseYouTubeId(): String? {
    val uri = Uri.parse(if (contains("://")) this else "https://$this")
    val id = uri.getQueryParameter("v")
        ?: uri.pathSegments.lastOrNull()?.takeIf { uri.host?.contains("youtu") == true }
    return id?.takeIf { Regex("[A-Za-z0-9_-]{6,}").matches(it) }
}

/**
 * The cookies the web view keeps for [url], by name.
 */
fun parseCookies(url: String): Map<String, String> =
    CookieManager.getInstance().getCookie(url).orEmpty().split(';').mapNotNull { pair ->
        val name = pair.substringBefore('=').trim()
        if (name.isEmpty()) null else name to pair.substringAfter('=', "").trim()
    }.toMap()
