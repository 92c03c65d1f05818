/*
 * Draws a tappable column with a resource title and an optional smaller subtitle, both in the same
 * colour.
 */
package app.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** A text button in [color]: [text], with [subtitle] below it when there is one; a tap calls [onClick]. */
@Composable
fun actionButton(text: StringResource, subtitle: String?, color: Color, onClick: () -> Unit) {
    // Clickable comes before padding, so the 8dp above and below is part of the tap area.
    Column(modifier = Modifier.clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(text = stringResource(text), color = color, style = MaterialTheme.typography.titleMedium)
        // Only null leaves the subtitle out; an empty string still adds an empty Text.
        if (subtitle != null)
            Text(text = subtitle, color = color, style = MaterialTheme.typography.bodySmall)
    }
}
