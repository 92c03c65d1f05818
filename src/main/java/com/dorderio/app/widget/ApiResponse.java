/*
 * Adapts VideoAction.f to Kotlin's two-argument function type. It casts the first argument to
 * VideoProject and the second to Context, then returns the result.
 */
package com.dorderio.app.widget;

import android.content.Context;

import com.dorderio.app.model.VideoProject;

public final /* synthetic */ class ApiResponse implements kotlin.jvm.functions.Function2 {
    public ApiResponse() {
    }

    public /* synthetic */ ApiResponse(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return VideoAction.f((VideoProject) obj, (Context) obj2);
    }
}
