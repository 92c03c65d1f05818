package com.dorderio.app;

import yb.Function2;

/**
 * The first argument must be an ImageOverlayRedirectActivity and the second an okhttp3.e_2.
 */
public final class ImageOverlayReFunction implements Function2 {
    public ImageOverlayReFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return ImageOverlayRedirectActivity.onDownloadStarted((ImageOverlayRedirectActivity) activity, (okhttp3.e_2) value);
    }

    public ImageOverlayReFunction(int i) {}
}
