/*
 * Kotlin function that casts its argument to a ScheduledPost and returns whatever
 * UtilsKt$fetchScheduledPosts$1.allTargetsReady returns for that post, as an Object.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.ScheduledPost;

import kotlin.jvm.functions.Function1;

public final class FetchScheduledPostsFunction implements Function1 {
    public FetchScheduledPostsFunction() {
    }

    public FetchScheduledPostsFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt$fetchScheduledPosts$1.allTargetsReady((ScheduledPost) arg);
    }
}
