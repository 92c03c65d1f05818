/*
 * Draws a Material 3 button with 12dp rounded corners, no content padding and a default minimum
 * height of 48dp, showing an optional drawable icon followed by optional centered text. When
 * disabled, fixed theme colors replace the caller's container and content colors, and the icon
 * takes the text's color unless an explicit tint is given.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun CustomRoundedButton(
    modifier: Modifier = Modifier,
    text: String? = null,
    enabled: Boolean = true,
    icon: DrawableResource? = null,
    iconTint: Color? = null,
    textColor: Color = MaterialTheme.colorScheme.onSecondary,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium,
    containerColor: Color = MaterialTheme.colorScheme.secondary,
    onClick: () -> Unit
) {
    // Shadows the parameter, so a disabled button always gets inverseSurface whatever container
    // color was passed.
    val containerColor = if (enabled)
        containerColor
    else
        MaterialTheme.colorScheme.inverseSurface

    Button(
        onClick = { onClick() },
        modifier = modifier.defaultMinSize(minHeight = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // Computed once so icon and text share it; with enabled false, textColor is ignored in
        // favor of onBackground.
        val contentColor = if (enabled)
            textColor
        else
            MaterialTheme.colorScheme.onBackground

        icon?.let {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterVertically),
                tint = iconTint ?: contentColor
            )
            // The 8dp gap appears only when both icon and text exist, so an icon-only button stays
            // centered.
            if (text != null)
                Spacer(Modifier.width(8.dp))
        }

        // With both text and icon null the button renders empty at its minimum size.
        if (text != null)
            Text(
                text = text,
                style = textStyle.copy(color = contentColor),
                textAlign = TextAlign.Center
            )
    }
}
