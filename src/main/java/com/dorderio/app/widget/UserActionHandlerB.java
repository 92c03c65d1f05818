/*
 * Kotlin one-argument function that casts its input to WorkspaceUser and returns UserAction.c's
 * result for that user unchanged.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.WorkspaceUser;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class UserActionHandlerB implements Function1 {
    public UserActionHandlerB() {
    }

    public /* synthetic */ UserActionHandlerB(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return UserAction.c((WorkspaceUser) obj);
    }
}
