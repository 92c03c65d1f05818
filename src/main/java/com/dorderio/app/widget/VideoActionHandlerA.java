/*
 * Kotlin two-argument function that casts its inputs to VideoProject and Context, calls
 * VideoAction.e with them, ignores any result and always returns Boolean.TRUE.
 */
package com.dorderio.app.widget;

import android.content.Context;

import com.dorderio.app.model.VideoProject;

public final /* synthetic */ class VideoActionHandlerA implements kotlin.jvm.functions.Function2 {
    public VideoActionHandlerA() {
    }

    public /* synthetic */ VideoActionHandlerA(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        VideoAction.e((VideoProject) obj, (Context) obj2);
        return Boolean.TRUE;
    }
}
