package com.dorderio.app.feature.imageAi

import com.dorderio.app.activity.MediaPickingFlow

/**
 * Only the picking flow is required; the other callbacks default to doing nothing.
 */
interface AiScreenHandler2 {
    fun getMediaPickingFlow(): MediaPickingFlow
    fun onGenerate() {}
    fun onBackPressed3() {}
    fun onColorSelected(selectedColor: Int?) {}
    fun onStyleSelected(name: String) {}
}
