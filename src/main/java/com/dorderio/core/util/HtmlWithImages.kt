package com.dorderio.core.util

import android.text.Spanned
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import com.dorderio.core.base.appResources
import com.dorderio.core.base.identifierOf

/**
 * Parses HTML text (line breaks kept) whose `<img src="name">` tags name drawable resources of the
 * app; the images are shown at their own size, unknown names are left out.
 */
fun String.parseHtmlWithImages(): Spanned =
    HtmlCompat.fromHtml(replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_LEGACY, { src ->
        val id = src?.let { identifierOf(it.substringAfterLast('/').substringBefore('.'), "drawable") } ?: 0
        if (id == 0) null
        else ResourcesCompat.getDrawable(appResources(), id, null)?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
    }, null)
