/*
 * Reports true when the app's package name contains either of two fixed substrings.
 */
package app.platform

import androidx.compose.runtime.Composable

@Composable
fun isFluer(): Boolean = getAppPackageName().contains("fluer") || getAppPackageName().contains("businesscard")
