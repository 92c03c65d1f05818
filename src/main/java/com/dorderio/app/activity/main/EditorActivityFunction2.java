/*
 * Adapts EditorActivity.updateActions$lambda$60 to a one-argument function; the argument must be
 * an EditorActivity for the cast to succeed.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class EditorActivityFunction2 implements Function1 {
    public EditorActivityFunction2() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return EditorActivity.updateActions$lambda$60((EditorActivity) obj);
    }

    public EditorActivityFunction2(int i) {
    }
}
