/*
 * Zero-argument Kotlin function that calls VideoOptions.getExtensionRegex on each invocation and
 * returns the value it gives back.
 */
package com.dorderio.app.widget;

public final /* synthetic */ class VideoOptionsSecondProvider implements kotlin.jvm.functions.Function0 {
    public VideoOptionsSecondProvider() {
    }

    public /* synthetic */ VideoOptionsSecondProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return VideoOptions.getExtensionRegex();
    }
}
