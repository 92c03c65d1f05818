package com.dorderio.app.feature.imageAi

import androidx.compose.runtime.Composable

object AiScreenComposables {
    /**
     * Renders nothing; callers get an empty composable.
     */
    val composable: @Composable () -> Unit = {}
}
