/*
 * Kotlin one-argument function that casts its input to ScheduledPost, passes it to Action.s,
 * ignores any result and always returns Boolean.TRUE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.ScheduledPost;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ProjectItemActionHandlerC implements Function1 {
    public ProjectItemActionHandlerC() {
    }

    public /* synthetic */ ProjectItemActionHandlerC(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Action.s((ScheduledPost) obj);
        return Boolean.TRUE;
    }
}
