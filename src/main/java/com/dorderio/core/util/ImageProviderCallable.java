/*
 * Function0 without state that returns whatever ImageProvider.create yields each time it is
 * invoked.
 */
package com.dorderio.core.util;

public final class ImageProviderCallable implements kotlin.jvm.functions.Function0 {
    public ImageProviderCallable() {}
    @Override
    public final Object invoke() {
        // Any exception from create propagates to the caller.
        return com.dorderio.core.util.ImageProvider.create();
    }

    // Alternate constructor; the argument is ignored.
    public ImageProviderCallable(int i) {}
}
