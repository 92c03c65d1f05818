/*
 * A no-argument Kotlin function that returns DesignEditorActivity.editorAction(); it holds no
 * state, so one instance can be shared.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class DesignEditorAction implements Function0 {
    public DesignEditorAction() {}

    @Override
    public final Object invoke() {
        return DesignEditorActivity.editorAction();
    }

    public DesignEditorAction(int i) {}
}
