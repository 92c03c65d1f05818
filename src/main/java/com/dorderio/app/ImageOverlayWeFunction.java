/*
 * Three-argument function that passes an ImageOverlayRedirectActivity, a File and a String to the
 * static onFileHandled and returns its result; arguments of the wrong type throw.
 */
package com.dorderio.app;

import java.io.File;

import kotlin.jvm.functions.Function3;

public final class ImageOverlayWeFunction implements Function3 {
    public ImageOverlayWeFunction() {}

    @Override
    public final Object invoke(Object activity, Object file, Object value) {
        return ImageOverlayRedirectActivity.onFileHandled((ImageOverlayRedirectActivity) activity, (File) file, (String) value);
    }

    public ImageOverlayWeFunction(int i) {}
}
