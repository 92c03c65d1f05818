/*
 * Kotlin one-argument function that casts its input to WorkspaceUser and returns UserAction.f's
 * result for that user unchanged.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.WorkspaceUser;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class UserActionHandlerA implements Function1 {
    public UserActionHandlerA() {
    }

    public /* synthetic */ UserActionHandlerA(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return UserAction.f((WorkspaceUser) obj);
    }
}
