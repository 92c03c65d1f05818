/*
 * Zero-argument Kotlin function that returns MediaSourcePicker.provideDefault() each time it is
 * invoked; nothing is cached between calls.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function0;

public final class MediaSourcePickerSupplier implements Function0 {
    public MediaSourcePickerSupplier() {}

    @Override
    public final Object invoke() {
        return MediaSourcePicker.provideDefault();
    }

    public MediaSourcePickerSupplier(int i) {}
}
