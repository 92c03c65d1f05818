package com.dorderio.app;

import java.io.File;

import yb.AnimatedContentSlot;

/**
 * Takes an ImageOverlayRedirectActivity, a File and a String in that order, otherwise the casts
 * throw.
 */
public final class ImageOverlayWeFunction implements AnimatedContentSlot {
    public ImageOverlayWeFunction() {}

    @Override
    public final Object invoke(Object activity, Object file, Object value) {
        return ImageOverlayRedirectActivity.onFileHandled((ImageOverlayRedirectActivity) activity, (File) file, (String) value);
    }

    public ImageOverlayWeFunction(int i) {}
}
