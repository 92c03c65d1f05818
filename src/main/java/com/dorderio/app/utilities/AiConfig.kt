package com.dorderio.app.utilities

/**
 * AI settings read by the editor pickers.
 */
object AiConfig {

    val aiName: String get() = AiBranding.aiName()
}
