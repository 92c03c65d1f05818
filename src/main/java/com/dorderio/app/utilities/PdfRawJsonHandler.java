/*
 * Stateless callback that casts its argument to JSONObject and returns
 * PdfToolsKt$handleRawPdf$2.handleResponseJson for it; the int constructor stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class PdfRawJsonHandler implements Function1 {
    public PdfRawJsonHandler() {
    }

    public PdfRawJsonHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return PdfToolsKt$handleRawPdf$2.handleResponseJson((JSONObject) obj);
    }}
