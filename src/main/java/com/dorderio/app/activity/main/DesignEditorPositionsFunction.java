/*
 * Wraps DesignEditorActivity.onPositionsChanged as a two-argument Kotlin function; both arguments
 * are cast to Integer and the activity method's result is returned unchanged.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function2;

public final class DesignEditorPositionsFunction implements Function2 {
    public DesignEditorPositionsFunction() {}

    @Override
    public final Object invoke(Object first, Object second) {
        return DesignEditorActivity.onPositionsChanged((Integer) first, (Integer) second);
    }

    public DesignEditorPositionsFunction(int i) {}
}
