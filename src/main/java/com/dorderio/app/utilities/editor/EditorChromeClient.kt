package com.dorderio.app.utilities.editor

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.dorderio.core.util.info

/**
 * WebChromeClient that routes the editor's JS console messages to the app log.
 */
open class EditorChromeClient : WebChromeClient() {
    /**
     * Returning true marks the message as handled, so the WebView does not log it a second time
     * itself.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        info("Editor WebView: ${consoleMessage.message()} -- ${consoleMessage.lineNumber()} : ${consoleMessage.sourceId()}")
        return true
    }
}
