/*
 * Kotlin one-argument function that casts its input to ScheduledPost, passes it to Action.J,
 * ignores any result and always returns Boolean.TRUE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.ScheduledPost;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ImageLoaderHelper implements Function1 {
    public ImageLoaderHelper() {
    }

    public /* synthetic */ ImageLoaderHelper(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Action.J((ScheduledPost) obj);
        return Boolean.TRUE;
    }
}
