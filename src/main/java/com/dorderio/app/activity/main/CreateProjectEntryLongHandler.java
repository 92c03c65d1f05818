/*
 * Casts its argument to Long, passes it to CreateProjectEntry$DefaultImpls$1.handleLong and
 * returns the result; a null argument gets through the cast.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class CreateProjectEntryLongHandler implements Function1 {
    public CreateProjectEntryLongHandler() {}

    @Override
    public final Object invoke(Object any) {
        return CreateProjectEntry$DefaultImpls$1.handleLong((Long) any);
    }

    public CreateProjectEntryLongHandler(int i) {}
}
