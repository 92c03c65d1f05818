/*
 * Function1 that casts its argument to String and returns VideoProvider.Companion.fromUrl for it.
 */
package com.dorderio.core.util;

public final class VideoUrlMapper implements kotlin.jvm.functions.Function1 {
    public VideoUrlMapper() {}

    @Override
    public final Object invoke(Object obj) {
        // A non-String argument throws ClassCastException here, before fromUrl is reached.
        return com.dorderio.core.util.VideoProvider.Companion.fromUrl((java.lang.String) obj);
    }

    // Alternate constructor; the argument is ignored.
    public VideoUrlMapper(int i) {}
}
