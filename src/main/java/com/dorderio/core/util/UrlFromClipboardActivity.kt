/*
 * Reads the first web URL from the clipboard and returns it as this activity's result. Below
 * Android Q the read happens in onCreate. On Q and later it waits until the window gains focus,
 * because clipboard access there needs focus. createIntent passes an error string resource id
 * under ERROR. On a match the result is RESULT_OK with an ACTION_GET_URL_FROM_CLIPBOARD intent
 * whose data is the parsed URL, and the activity finishes either way.
 */
package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import androidx.annotation.StringRes

class UrlFromClipboardActivity : Activity(), Marker {
    companion object {
        const val ERROR = "error"
        const val ACTION_GET_URL_FROM_CLIPBOARD = "action_get_url_from_clipboard"

        fun createIntent(context: Context, @StringRes errorMessageId: Int) =
            context.intentFor(UrlFromClipboardActivity::class.java, ERROR to errorMessageId)
    }

    fun getUrlFromClipboard() {
        // A missing ERROR extra gives 0.
        pasteFirstClipboardMatch(Patterns.WEB_URL, intent.getIntExtra(ERROR, 0)) { url ->
            if (url != null)
                // When there is no match, no result is set, so the caller gets the default
                // canceled result.
                setResult(RESULT_OK, Intent(ACTION_GET_URL_FROM_CLIPBOARD, parseUri(url)))

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            getUrlFromClipboard()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Each time focus is regained the clipboard is read again.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            getUrlFromClipboard()
    }
}
