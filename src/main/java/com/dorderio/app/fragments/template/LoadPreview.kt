/*
 * Resolves a template's SVG file on the IO dispatcher, then shows it in the holder's WebView.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

internal suspend fun GeneratedTemplates.loadPreview(holder: GeneratedTemplates.TemplateViewHolder, item: RestrictedTemplate, position: Int) {
    val svgFile = withContext(ioDispatcher()) {
        getSvgFileFor(item, position)
    }

    // This runs back on the caller's context once withContext returns.
    holder.webView.loadUrl(svgFile.fileToUri().toString())
}
