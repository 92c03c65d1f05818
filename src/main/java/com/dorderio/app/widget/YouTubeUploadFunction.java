/*
 * Two-argument Kotlin function that casts its inputs to a VideoProject and an Android Context. It
 * returns whatever the upload call on VideoAction.UPLOAD_TO_YOUTUBE yields.
 */
package com.dorderio.app.widget;

import android.content.Context;

import com.dorderio.app.model.VideoProject;

import kotlin.jvm.functions.Function2;

public final class YouTubeUploadFunction implements Function2 {
    public YouTubeUploadFunction() {
    }

    public YouTubeUploadFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((VideoAction.UPLOAD_TO_YOUTUBE) null).upload((VideoProject) obj, (Context) obj2);
    }
}
