package com.dorderio.app.activity.main;

import yb.a_2;

/**
 * Zero-argument adapter that returns whatever DesignEditorActivity.getEmptyResult yields,
 * unchanged.
 */
public final class DesignEditorNoArgFunction implements a_2 {
    public DesignEditorNoArgFunction() {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return DesignEditorActivity.getEmptyResult();
    }

    public DesignEditorNoArgFunction(int i) {
    }
}
