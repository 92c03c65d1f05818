package com.dorderio.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The first argument must be a GifSegmentRedirectActivity and the second an okhttp3.Call, otherwise
 * the casts throw.
 */
public final class GifSegmentSeFunction implements Function2 {
    public GifSegmentSeFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        ((GifSegmentRedirectActivity) activity).startDownload((okhttp3.Call) value);
        return Unit.INSTANCE;
    }

    public GifSegmentSeFunction(int i) {}
}
