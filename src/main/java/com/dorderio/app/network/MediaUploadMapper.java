/*
 * Adapts EditorUploader.mapMedia into a Function1 over Media values; the int constructor ignores
 * its argument, and neither constructor gives the object any state.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.Media;

import kotlin.jvm.functions.Function1;

public final class MediaUploadMapper implements Function1 {
    public MediaUploadMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return EditorUploader.mapMedia((Media) p0);
    }

    public MediaUploadMapper(int i) {}
}
