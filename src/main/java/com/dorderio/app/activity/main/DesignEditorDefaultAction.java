package com.dorderio.app.activity.main;

import yb.a_2;

/**
 * Returns whatever getBackgroundRemoverRegex yields each call; nothing is cached here.
 */
public final class DesignEditorDefaultAction implements a_2 {
    public DesignEditorDefaultAction() {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return DesignEditorActivity.ViewWebViewClient.getBackgroundRemoverRegex();
    }

    public DesignEditorDefaultAction(int i) {
    }
}
