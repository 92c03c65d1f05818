package com.dorderio.app.activity.main;

import yb.a_2;

/**
 * Returns DesignEditorActivity.editorAction() on each call.
 */
public final class DesignEditorAction implements a_2 {
    public DesignEditorAction() {}

    @Override
    public final Object invoke() {
        return DesignEditorActivity.editorAction();
    }

    public DesignEditorAction(int i) {}
}
