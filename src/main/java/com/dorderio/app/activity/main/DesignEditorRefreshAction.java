package com.dorderio.app.activity.main;

import kotlin.Unit;

import yb.a_2;

/**
 * Holds one editor activity and refreshes it each time it is invoked.
 */
public final class DesignEditorRefreshAction implements a_2 {
    public final DesignEditorActivity activity;

    public DesignEditorRefreshAction(DesignEditorActivity designEditorActivity) {
        this.activity = designEditorActivity;
    }

    @Override // yb.a_2
    public final Object invoke() {
        // Always returns Unit because refreshEditor's own result is not passed on.
        DesignEditorActivity.refreshEditor(this.activity);
        return Unit.INSTANCE;
    }
}
