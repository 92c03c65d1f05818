/*
 * Kotlin two-argument function that casts its inputs to VideoProject and Context, in that order,
 * and returns whatever VideoAction.c gives back.
 */
package com.dorderio.app.widget;

import android.content.Context;

import com.dorderio.app.model.VideoProject;

public final /* synthetic */ class VideoActionHandlerC implements kotlin.jvm.functions.Function2 {
    public VideoActionHandlerC() {
    }

    public /* synthetic */ VideoActionHandlerC(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return VideoAction.c((VideoProject) obj, (Context) obj2);
    }
}
