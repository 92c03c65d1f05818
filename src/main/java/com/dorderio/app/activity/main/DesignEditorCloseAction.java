/*
 * Zero-argument action bound to one DesignEditorActivity; running it finishes that activity and
 * returns Unit so it fits Kotlin's Function0 contract.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class DesignEditorCloseAction implements Function0 {
    public final DesignEditorActivity activity;

    public DesignEditorCloseAction(DesignEditorActivity designEditorActivity) {
        this.activity = designEditorActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
