/*
 * Kotlin two-argument function that casts its inputs to VideoProject and Context, calls y through
 * the VideoAction.TUNE type, drops any result and always returns Boolean.FALSE.
 */
package com.dorderio.app.widget;

import android.content.Context;

import com.dorderio.app.model.VideoProject;

public final /* synthetic */ class VideoTuneActionHandler implements kotlin.jvm.functions.Function2 {
    public VideoTuneActionHandler() {
    }

    public /* synthetic */ VideoTuneActionHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ((VideoAction.TUNE) null).y((VideoProject) obj, (Context) obj2);
        return Boolean.FALSE;
    }
}
