/*
 * Zero-argument Kotlin function that calls ImageOption.c on each invocation, ignores any result
 * and always returns Boolean.TRUE.
 */
package com.dorderio.app.widget;

public final /* synthetic */ class ImageOptionProvider implements kotlin.jvm.functions.Function0 {
    public ImageOptionProvider() {
    }

    public /* synthetic */ ImageOptionProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ImageOption.c();
        return Boolean.TRUE;
    }
}
