package com.dorderio.app.feature.imageAi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

object AiScreenComposables {
    /** The handler whose screen is drawn; its view provides it. */
    val LocalAiScreenHandler = staticCompositionLocalOf<AiScreenHandler?> { null }

    /**
     * Renders the AI screen of the handler in [LocalAiScreenHandler], the logo form for a logo and the image builder
     * otherwise; nothing without one.
     */
    val composable: @Composable () -> Unit = { LocalAiScreenHandler.current?.let { if (it.isLogo) AiLogoScreen(it) else AiImageScreen(it) } }
}
