/*
 * Static helper that joins three strings and hands the result, together with a WebView and a
 * fourth string, to EditorWebViewClient.designSetWithType.
 */
package com.dorderio.app.activity.main;

import android.webkit.WebView;

public final class WebViewScriptRunner {
    /**
     * Concatenation order is str, str2, str3, so "a", "b" and "c" give "abc", and a null piece
     * becomes the text "null". str4 goes through unchanged as the second argument.
     */
    public static void runJavaScript$lambda$1(String str, String str2, String str3, WebView webView, String str4) {
        EditorWebViewClient.designSetWithType(webView, str4, str + str2 + str3);
    }
}
