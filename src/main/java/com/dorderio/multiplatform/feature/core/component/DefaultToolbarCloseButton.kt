/*
 * Draws a tappable close icon for toolbars, by default the shared close drawable tinted with the
 * theme's onSurface color, and passes taps to the caller's onClick.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.resources.Res
import app.resources.icClose

import com.dorderio.multiplatform.feature.core.component.clickableArea

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun DefaultToolbarCloseButton(
    modifier: Modifier = Modifier,
    icon: DrawableResource = Res.drawable.icClose,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit
) {
    // Modifier order sets the geometry: the 12dp vertical padding sits outside the 32dp box, so
    // the slot is 56dp tall while the clickable circle stays 32dp. The 4dp padding after
    // clickableArea shrinks only the drawn icon, to 24dp (32 − 2×4).
    Icon(
        painterResource(icon),
        contentDescription = null,
        modifier = modifier
            .padding(vertical = 12.dp)
            .size(32.dp)
            .clip(CircleShape)
            .clickableArea(onClick = onClick)
            .padding(4.dp),
        tint = tint
    )
}
