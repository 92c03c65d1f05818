/*
 * No-argument Kotlin function that returns whatever PdfToolsKt.providePdfFallback returns each
 * time it is invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class PdfToolsCAction implements Function0 {
    public PdfToolsCAction() {
    }

    public PdfToolsCAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return PdfToolsKt.providePdfFallback();
    }
}
