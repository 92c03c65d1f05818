/*
 * Maps an EditorElement to the result of EditorActivity.updateActions$lambda$59, so the call can
 * be passed where a one-argument Kotlin function is expected.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class EditorElementFunction2 implements Function1 {
    public EditorElementFunction2() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return EditorActivity.updateActions$lambda$59((EditorElement) obj);
    }

    public EditorElementFunction2(int i) {
    }
}
