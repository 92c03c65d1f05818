/*
 * Kotlin one-argument function that casts its input to ScheduledPost, passes it to Action.m,
 * ignores any result and always returns Boolean.TRUE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.ScheduledPost;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ProjectItemActionHandler implements Function1 {
    public ProjectItemActionHandler() {
    }

    public /* synthetic */ ProjectItemActionHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Action.m((ScheduledPost) obj);
        return Boolean.TRUE;
    }
}
