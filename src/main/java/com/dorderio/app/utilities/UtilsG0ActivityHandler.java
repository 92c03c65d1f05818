/*
 * Stateless callback that casts its argument to ToolbarActivity and returns
 * UtilsKt.handleToolbarActivity for it; other types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.functions.Function1;

public final class UtilsG0ActivityHandler implements Function1 {
    public UtilsG0ActivityHandler() {
    }

    public UtilsG0ActivityHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.handleToolbarActivity((ToolbarActivity) obj);
    }}
