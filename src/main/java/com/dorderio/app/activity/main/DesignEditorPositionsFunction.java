package com.dorderio.app.activity.main;

import yb.o_2;

/**
 * Adapts onPositionsChanged to a two-argument callback, where both arguments must be Integer.
 */
public final class DesignEditorPositionsFunction implements o_2 {
    public DesignEditorPositionsFunction() {}

    @Override
    public final Object invoke(Object first, Object second) {
        return DesignEditorActivity.onPositionsChanged((Integer) first, (Integer) second);
    }

    /**
     * The int argument is ignored, so this builds the same function.
     */
    public DesignEditorPositionsFunction(int i) {}
}
