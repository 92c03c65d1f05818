/*
 * Casts its arguments to a MediaSourcePicker and a String, forwards them to
 * MediaSourcePicker.onSourceSelected and returns its result.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function2;

public final class MediaSourceSelectedFunction implements Function2 {
    public MediaSourceSelectedFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return MediaSourcePicker.onSourceSelected((MediaSourcePicker) obj, (String) obj2);
    }

    public MediaSourceSelectedFunction(int i) {}
}
