/*
 * Function1 that casts its argument to String and returns the result of AudioProvider.isTemp for
 * it.
 */
package com.dorderio.core.util;

public final class AudioUrlMapper implements kotlin.jvm.functions.Function1 {
    public AudioUrlMapper() {}

    @Override
    public final Object invoke(Object obj) {
        // A non-String argument throws ClassCastException here.
        return com.dorderio.core.util.AudioProvider.isTemp((java.lang.String) obj);
    }

    // Alternate constructor; the argument is ignored.
    public AudioUrlMapper(int i) {}
}
