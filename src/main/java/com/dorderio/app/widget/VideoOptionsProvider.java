/*
 * Kotlin one-argument function that casts its input to String and returns
 * VideoOptions.formatDimensionOrNull's result; a null input passes through the cast unchanged.
 */
package com.dorderio.app.widget;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class VideoOptionsProvider implements Function1 {
    public VideoOptionsProvider() {
    }

    public /* synthetic */ VideoOptionsProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String it = (String) obj;
        return VideoOptions.formatDimensionOrNull(it);
    }
}
