/*
 * Stateless callback that casts its argument to String and returns
 * UtilsKt$clearPdfProjectsCacheAndRefreshCredit$2.containsCachedKeyMatch for it; other types throw
 * ClassCastException.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

public final class PdfCacheClearStringHandler implements Function1 {
    public PdfCacheClearStringHandler() {
    }

    public PdfCacheClearStringHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt$clearPdfProjectsCacheAndRefreshCredit$2.containsCachedKeyMatch((String) obj);
    }}
