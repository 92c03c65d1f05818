/*
 * Kotlin one-argument function that casts its input to ScheduledPost, passes it to Action.p,
 * ignores any result and always returns Boolean.FALSE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.ScheduledPost;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ProjectItemActionHandlerE implements Function1 {
    public ProjectItemActionHandlerE() {
    }

    public /* synthetic */ ProjectItemActionHandlerE(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Action.p((ScheduledPost) obj);
        return Boolean.FALSE;
    }
}
