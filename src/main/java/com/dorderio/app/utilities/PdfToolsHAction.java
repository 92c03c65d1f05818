/*
 * No-argument Kotlin function that returns whatever PdfToolsKt.providePdfDefault returns each time
 * it is invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class PdfToolsHAction implements Function0 {
    public PdfToolsHAction() {
    }

    public PdfToolsHAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return PdfToolsKt.providePdfDefault();
    }
}
