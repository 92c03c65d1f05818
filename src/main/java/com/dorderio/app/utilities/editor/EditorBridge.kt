package com.dorderio.app.utilities.editor

import android.webkit.WebView

/**
 * This is the contract between the native app and the editor's web content that runs in a WebView.
 */
interface EditorBridge {
    /**
     * Attaches the WebView instance used as the editor host.
     *
     * @param webView The WebView instance to associate with the bridge.
     */
    fun attachWebView(webView: WebView?)

    /**
     * Suspends until the editor web content has been loaded.
     */
    suspend fun waitUntilLoaded()

    /**
     * Handles a JSON message received from the editor.
     *
     * @param jsonString A JSON-formatted string representing the message payload.
     */
    fun receiveJson(jsonString: String)

    /**
     * Saves the content of a data URL.
     *
     * @param name The file name to use.
     * @param dataUrl The data URL string (e.g. `data:application/pdf;base64,...`).
     */
    fun saveDataUrl(name: String, dataUrl: String)
}
