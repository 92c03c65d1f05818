/*
 * Exposes a factory that wraps any Context in an AppcompatAlertBuilder producing AlertDialogs.
 */
package com.dorderio.core.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

val Appcompat: (Context) -> AlertBuilder<AlertDialog> = { ctx -> AppcompatAlertBuilder(ctx) }
