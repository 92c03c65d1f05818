/*
 * Wraps VideoOptions.lookup as a one-argument Kotlin function. The argument must be a String or
 * null, or the cast throws.
 */
package com.dorderio.app.widget;

import kotlin.jvm.functions.Function1;

public final class VideoOptionsLookup implements Function1 {
    public VideoOptionsLookup() {
    }

    public VideoOptionsLookup(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return VideoOptions.lookup((String) obj);
    }
}
