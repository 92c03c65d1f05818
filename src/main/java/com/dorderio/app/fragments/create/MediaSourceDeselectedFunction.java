/*
 * Casts its arguments to a MediaSourcePicker and a String, forwards them to
 * MediaSourcePicker.onSourceDeselected and returns its result.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function2;

public final class MediaSourceDeselectedFunction implements Function2 {
    public MediaSourceDeselectedFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return MediaSourcePicker.onSourceDeselected((MediaSourcePicker) obj, (String) obj2);
    }

    public MediaSourceDeselectedFunction(int i) {}
}
