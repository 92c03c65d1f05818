package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** The colours a host app hands to the shared screens, for its light or its dark theme. */
class MultiplatformColorScheme(val colorScheme: ColorScheme)

/** Shows [content] in the host's colours: [dark] while the system is in dark mode, else [light]. */
@Composable
fun AppTheme(light: MultiplatformColorScheme, dark: MultiplatformColorScheme, content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) dark.colorScheme else light.colorScheme, content = content)

/** The colour as an ARGB value, e.g. 0xFF3366CC. */
fun Color.toColorLong(): Long = toArgb().toLong() and 0xFFFFFFFFL
