package com.dorderio.app.activity.main;

import kotlin.Unit;

import yb.a_2;

/**
 * Finishes the captured editor activity each time it is invoked.
 */
public final class DesignEditorCloseAction implements a_2 {
    public final DesignEditorActivity activity;

    public DesignEditorCloseAction(DesignEditorActivity designEditorActivity) {
        this.activity = designEditorActivity;
    }

    @Override // yb.a_2
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
