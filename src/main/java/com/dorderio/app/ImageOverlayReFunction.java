package com.dorderio.app;

import kotlin.jvm.functions.Function2;

/**
 * The first argument must be an ImageOverlayRedirectActivity and the second an okhttp3.Call.
 */
public final class ImageOverlayReFunction implements Function2 {
    public ImageOverlayReFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return ImageOverlayRedirectActivity.onDownloadStarted((ImageOverlayRedirectActivity) activity, (okhttp3.Call) value);
    }

    public ImageOverlayReFunction(int i) {}
}
