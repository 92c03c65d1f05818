/*
 * Zero-argument action bound to one DesignEditorActivity that calls refreshEditor on it and
 * returns Unit, which lets Kotlin code pass it as a callback.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class DesignEditorRefreshAction implements Function0 {
    public final DesignEditorActivity activity;

    public DesignEditorRefreshAction(DesignEditorActivity designEditorActivity) {
        this.activity = designEditorActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.activity.refreshEditor();
        return Unit.INSTANCE;
    }
}
