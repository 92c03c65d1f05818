package com.dorderio.app.feature.imageAi

import com.dorderio.app.activity.MediaPickingFlow

/**
 * The screen that hosts the AI image/logo screen of an [AiScreenHandler]. Only the picking flow is
 * required; the other callbacks default to doing nothing.
 */
interface AiScreenHandler2 {
    val mediaPickingFlow: MediaPickingFlow
    fun onGenerate() {}
    fun onBackPressed3() {}
    fun onColorSelected(selectedColor: Int?) {}
    fun onStyleSelected(name: String) {}

    /** The AI logo was hidden or shown again. */
    fun onAiLogoStateChanged() {}

    /** The AI screen was closed. */
    fun onAiScreenClosed() {}

    /** The user left the AI screen without taking a result. */
    fun onDismiss() {}
}
