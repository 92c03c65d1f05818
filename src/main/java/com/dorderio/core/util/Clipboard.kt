/*
 * Copies text to the system clipboard, or reads the first matching clip item, inside a coroutine
 * launched on contextScope with mainDispatcher; the outcome is then reported on ioDispatcher
 * through ResourceMessageHelper and an optional suspend callback. The two inline overloads only
 * resolve the label resource or pass a null label to the String? variant. Failures other than
 * cancellation are logged and lead to the error path, unless the callback was already reached.
 */
package com.dorderio.core.util

import android.content.ClipData
import android.content.Context
import androidx.annotation.StringRes
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.core.base.getStringRes
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

inline fun Context.copyToClipboard(
    text: String,
    @StringRes label: Int,
    @StringRes successMessageId: Int,
    @StringRes errorMessageId: Int,
    noinline callback: (suspend (copied: Boolean) -> Unit)? = null
) = copyToClipboard(text, getStringRes(label), successMessageId, errorMessageId, callback)

inline fun Context.copyToClipboard(
    text: String,
    @StringRes successMessageId: Int,
    @StringRes errorMessageId: Int,
    noinline callback: (suspend (copied: Boolean) -> Unit)? = null
) = copyToClipboard(text, null, successMessageId, errorMessageId, callback)

fun Context.copyToClipboard(
    text: String,
    label: String?,
    @StringRes successMessageId: Int,
    @StringRes errorMessageId: Int,
    callback: (suspend (copied: Boolean) -> Unit)? = null
) {
    contextScope.launch(mainDispatcher) {
        val context = this@copyToClipboard
        // Set just before the success callback runs, so a throw from inside the callback is only
        // logged and the callback is never invoked a second time with false.
        var callbackInvoked = false

        try {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text))

            withContext(ioDispatcher) {
                ResourceMessageHelper.showMessage(successMessageId, context)
                callbackInvoked = true
                callback?.invoke(true)
            }

            return@launch
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine ends instead of reporting a copy error.
            if (t is CancellationException)
                throw t
            logThrowable(6, t)
            if (callbackInvoked)
                return@launch
        }

        // Reached only when setPrimaryClip or the success message threw.
        withContext(ioDispatcher) {
            ResourceMessageHelper.showMessage(errorMessageId, context)
            callback?.invoke(false)
        }
    }
}

fun Context.pasteFirstClipboardMatch(pattern: Pattern, @StringRes errorMessageId: Int = 0, callback: suspend (String?) -> Unit) {
    contextScope.launch(mainDispatcher) {
        val context = this@pasteFirstClipboardMatch
        var callbackInvoked = false

        try {
            clipboardManager.let { cm ->
                val primaryClip = if (cm.hasPrimaryClip()) cm.primaryClip else null

                // The sequence is lazy, so item texts are read only until the first match.
                if (primaryClip != null) {
                    (0 until primaryClip.itemCount).asSequence().map {
                        primaryClip.getItemAt(it).text
                    }.firstOrNull {
                        // matches() needs the whole item text to fit the pattern, not just a
                        // substring; items with null text are skipped.
                        it != null && pattern.matcher(it).matches()
                    }?.let {
                        withContext(ioDispatcher) {
                            callbackInvoked = true
                            callback(it.toString())
                        }

                        return@launch
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t
            logThrowable(6, t)
            if (callbackInvoked)
                return@launch
        }

        // Reached when there is no clip, no item matches, or reading failed; an errorMessageId of
        // 0 suppresses the message, but the callback still receives null.
        withContext(ioDispatcher) {
            if (errorMessageId != 0)
                ResourceMessageHelper.showMessage(errorMessageId, context)

            callback(null)
        }
    }
}
