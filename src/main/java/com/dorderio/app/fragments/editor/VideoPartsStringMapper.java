/*
 * One-argument Kotlin function that casts its argument to String and returns
 * VideoParts.formatDuration for it.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class VideoPartsStringMapper implements Function1 {
    public VideoPartsStringMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return VideoParts.formatDuration((String) obj);
    }

    public VideoPartsStringMapper(int i) {}
}
