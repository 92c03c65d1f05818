/*
 * Reloading the font file amounts to refreshing the list adapter.
 */
package com.dorderio.app.fragments.template

internal fun GeneratedTemplates.reloadFontFile() {
    refreshAdapter()
}
