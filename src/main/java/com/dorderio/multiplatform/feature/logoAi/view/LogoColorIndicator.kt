/*
 * Draws a 24 dp round swatch filled with the given colour and ringed with the theme's outline
 * colour.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A round swatch of the logo's colour; without one it is an empty outlined circle. */
@Composable
fun LogoColorIndicator(color: Color?) {
    // The fill is clipped to the circle before the 1 dp ring is drawn over its edge, so the swatch
    // stays 24 dp across.
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(color ?: Color.Transparent, CircleShape)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
    )
}
