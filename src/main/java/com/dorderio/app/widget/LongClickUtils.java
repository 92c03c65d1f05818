/*
 * Kotlin one-argument function that casts its input to WorkspaceUser and returns the result of u,
 * reached through the UserAction.CONTACT type.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.WorkspaceUser;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LongClickUtils implements Function1 {
    public LongClickUtils() {
    }

    public /* synthetic */ LongClickUtils(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ((UserAction.CONTACT) null).u((WorkspaceUser) obj);
    }
}
