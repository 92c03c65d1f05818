/*
 * Zero-argument function that returns whatever
 * DesignEditorActivity.ViewWebViewClient.getBackgroundRemoverRegex yields; it holds no state, so
 * one instance can be shared.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class DesignEditorDefaultAction implements Function0 {
    public DesignEditorDefaultAction() {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return DesignEditorActivity.ViewWebViewClient.getBackgroundRemoverRegex();
    }

    public DesignEditorDefaultAction(int i) {
    }
}
