/*
 * Kotlin function that passes an ImageOption to LogoOptions.applyDownloadLabel and returns that
 * same option, so it can be chained in a map.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.widget.ImageOption;

import kotlin.jvm.functions.Function1;

public final class ImageOptionHandler implements Function1 {
    public ImageOptionHandler() {}

    @Override
    public final Object invoke(Object obj) {
        ImageOption option = (ImageOption) obj;
        LogoOptions.applyDownloadLabel(option);
        return option;
    }

    public ImageOptionHandler(int i) {}
}
