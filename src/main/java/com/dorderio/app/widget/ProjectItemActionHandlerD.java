/*
 * Kotlin one-argument function that casts its input to ScheduledPost and returns Action.Q's
 * result; a non-ScheduledPost argument throws ClassCastException.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.ScheduledPost;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ProjectItemActionHandlerD implements Function1 {
    public ProjectItemActionHandlerD() {
    }

    public /* synthetic */ ProjectItemActionHandlerD(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Action.Q((ScheduledPost) obj);
    }
}
