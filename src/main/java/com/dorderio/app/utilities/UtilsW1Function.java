/*
 * Two-argument Kotlin function that casts its inputs to a ToolbarActivity and a String and returns
 * UtilsKt.handleActivityText's result for them.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

public final class UtilsW1Function implements kotlin.jvm.functions.Function2 {
    public UtilsW1Function() {
    }

    public UtilsW1Function(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        return UtilsKt.handleActivityText((ToolbarActivity) first, (String) second);
    }
}
