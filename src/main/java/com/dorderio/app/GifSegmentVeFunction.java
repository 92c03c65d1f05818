/*
 * Three-argument function that casts its arguments to GifSegmentRedirectActivity, File and String,
 * hands the file and string to the activity's onFileFetched, and returns Unit.INSTANCE.
 */
package com.dorderio.app;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class GifSegmentVeFunction implements Function3 {
    public GifSegmentVeFunction() {}

    @Override
    public final Object invoke(Object activity, Object file, Object value) {
        ((GifSegmentRedirectActivity) activity).onFileFetched((File) file, (String) value);
        return Unit.INSTANCE;
    }

    public GifSegmentVeFunction(int i) {}
}
