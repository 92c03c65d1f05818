package com.dorderio.multiplatform.feature.core.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A composable UI element that displays a numeric counter showing the ratio of [count] to [total].
 *
 * If [count] exceeds [total], the text is highlighted using the theme's error color to indicate
 * an invalid state.
 *
 * Example usage:
 * ```
 * SymbolCounter(count = 7, total = 12)  // Displays: "7/12"
 * SymbolCounter(count = 15, total = 12) // Displays: "15/12" in error color
 * ```
 *
 * @param count Current number of characters or items used/selected.
 * @param total Maximum allowed count.
 */
@Composable
fun SymbolCounter(
    count: Int,
    total: Int
) {
    // Only a strictly greater count turns red; count equal to total still shows the normal
    // onBackground color. The text is unclamped, so 15 of 12 renders as "15/12" and negatives
    // print as is.
    Text(
        text = "$count/$total",
        style = MaterialTheme.typography.titleMedium.copy(
            color = if (count > total) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onBackground
        )
    )
}
