package com.dorderio.app;

import kotlin.jvm.functions.Function2;

/**
 * The first argument must be a GifSegmentRedirectActivity and the second a String, otherwise the
 * casts throw ClassCastException.
 */
public final class GifSegmentUeFunction implements Function2 {
    public GifSegmentUeFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return GifSegmentRedirectActivity.onFetchingFile((GifSegmentRedirectActivity) activity, (String) value);
    }

    public GifSegmentUeFunction(int i) {}
}
