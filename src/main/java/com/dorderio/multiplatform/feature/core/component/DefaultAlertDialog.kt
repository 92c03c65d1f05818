package com.dorderio.multiplatform.feature.core.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Composable function to display an alert dialog with customizable title, text, confirm button, dismiss button, and callbacks.
 *
 * This composable provides a flexible and reusable alert dialog component with optional elements.
 * It is built on top of the `AlertDialog` composable from Material3 Theme and allows you to customize:
 * - The dialog's title and text.
 * - The display and behavior of the confirm and dismiss buttons (with resource-based text).
 * - The actions performed on confirm and dismiss events using callbacks.
 *
 * @param title An optional text to display as the dialog's title.
 * @param text An optional text to display as the dialog's main text.
 * @param confirmText An optional string resource to display the confirm button's text. If `null`, the button is hidden.
 * @param onConfirm A lambda function executed when the confirm button is clicked.
 * @param dismissText An optional string resource to display the dismiss button's text. If `null`, the button is hidden.
 * @param onDismiss A lambda function executed when the dismiss button is clicked.
 */
@Composable
fun DefaultAlertDialog(
    title: String? = null,
    text: String? = null,
    confirmText: StringResource? = null,
    onConfirm: () -> Unit = ::noOpAction,
    dismissText: StringResource? = null,
    onDismiss: () -> Unit = ::noOpDismiss
) {
    // Labels are resolved here, outside the button slots, so each slot only checks for null and a
    // missing resource hides its button entirely.
    val confirmLabel = confirmText?.let { stringResource(it) }
    val dismissLabel = dismissText?.let { stringResource(it) }

    // Passing null for both texts and both resources still shows an empty dialog that cannot be
    // closed by the user.
    AlertDialog(
        // Requests to dismiss from outside the buttons are ignored
        onDismissRequest = ::noOpSubmit,
        confirmButton = {
            if (confirmLabel != null) {
                // onConfirm does not hide the dialog by itself; the caller must drop it from
                // composition.
                TextButton(onClick = onConfirm) {
                    Text(text = confirmLabel)
                }
            }
        },
        dismissButton = {
            if (dismissLabel != null) {
                // The same holds for onDismiss, which runs only from this button, never from
                // outside taps.
                TextButton(onClick = onDismiss) {
                    Text(text = dismissLabel)
                }
            }
        },
        title = {
            if (title != null) {
                Text(text = title)
            }
        },
        text = {
            if (text != null) {
                Text(text = text)
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/**
 * Never called from a button; it only absorbs outside taps and back presses, so the dialog closes
 * only when the caller stops composing it.
 */
private fun noOpSubmit() = Unit

private fun noOpAction() = Unit

private fun noOpDismiss() = Unit
