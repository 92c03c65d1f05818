/*
 * Function1 that casts its argument to String and returns ImageProvider.Companion.fromUrl for it.
 */
package com.dorderio.core.util;

public final class ImageProviderMapper implements kotlin.jvm.functions.Function1 {
    public ImageProviderMapper() {}

    @Override
    public final Object invoke(Object obj) {
        // A non-String argument throws ClassCastException before fromUrl runs.
        return ImageProvider.Companion.fromUrl((java.lang.String) obj);
    }

    // Alternate constructor; the argument is ignored.
    public ImageProviderMapper(int i) {}
}
