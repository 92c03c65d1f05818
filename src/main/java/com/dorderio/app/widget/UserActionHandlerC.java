/*
 * Kotlin one-argument function that casts its input to WorkspaceUser, passes it to UserAction.e,
 * ignores any result and always returns Boolean.TRUE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.WorkspaceUser;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class UserActionHandlerC implements Function1 {
    public UserActionHandlerC() {
    }

    public /* synthetic */ UserActionHandlerC(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        UserAction.e((WorkspaceUser) obj);
        return Boolean.TRUE;
    }
}
