/*
 * Kotlin two-argument function that casts its inputs to VideoProject and Context and returns the
 * result of y, reached through the VideoAction.UPLOAD_TO_MY_ASSETS type.
 */
package com.dorderio.app.widget;

import android.content.Context;

import com.dorderio.app.model.VideoProject;

public final /* synthetic */ class VideoUploadToAssetsHandler implements kotlin.jvm.functions.Function2 {
    public VideoUploadToAssetsHandler() {
    }

    public /* synthetic */ VideoUploadToAssetsHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((VideoAction.UPLOAD_TO_MY_ASSETS) null).y((VideoProject) obj, (Context) obj2);
    }
}
