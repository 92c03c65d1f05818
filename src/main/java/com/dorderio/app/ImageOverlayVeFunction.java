/*
 * Casts its arguments to ImageOverlayRedirectActivity and String and returns the result of the
 * static ImageOverlayRedirectActivity.onFetchingFile for that pair.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function2;

public final class ImageOverlayVeFunction implements Function2 {
    public ImageOverlayVeFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return ImageOverlayRedirectActivity.onFetchingFile((ImageOverlayRedirectActivity) activity, (String) value);
    }

    public ImageOverlayVeFunction(int i) {}
}
