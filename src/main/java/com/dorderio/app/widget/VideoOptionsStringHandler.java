/*
 * Kotlin one-argument function that casts its input to String and returns
 * VideoOptions.formatDimensionText's result; any non-String argument throws ClassCastException.
 */
package com.dorderio.app.widget;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class VideoOptionsStringHandler implements Function1 {
    public VideoOptionsStringHandler() {
    }

    public /* synthetic */ VideoOptionsStringHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String it = (String) obj;
        return VideoOptions.formatDimensionText(it);
    }
}
