/*
 * Casts its arguments to GifSegmentRedirectActivity and String, passes the string to the
 * activity's showFetchingFile, and returns Unit.INSTANCE.
 */
package com.dorderio.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class GifSegmentUeFunction implements Function2 {
    public GifSegmentUeFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        ((GifSegmentRedirectActivity) activity).showFetchingFile((String) value);
        return Unit.INSTANCE;
    }

    public GifSegmentUeFunction(int i) {}
}
