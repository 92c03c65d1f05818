/*
 * Draws a rounded outlined button with no content padding. It forwards clicks to the caller's
 * onClick. When disabled, the border and label fade. The label is optional: with a null text the
 * button is drawn empty.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun CustomOutlinedButton(
    modifier: Modifier = Modifier,
    text: String? = null,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.secondary,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium,
    borderColor: Color = MaterialTheme.colorScheme.outline,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = remember(onClick) { { onClick() } },
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, if (enabled) borderColor else borderColor.copy(alpha = 0.5f)),
        contentPadding = PaddingValues(0.dp)
    ) {
        // A null text skips the Text entirely rather than showing an empty string.
        text?.let {
            Text(
                text = it,
                style = textStyle.copy(
                    color = if (enabled.not()) {
                        color.copy(alpha = 0.38f) } else color
                )
            )
        }
    }
}
