/*
 * Maps one Map.Entry through PushToolsKt$withNotification$1.formatAttribute, so the formatter can
 * be passed as a Function1 over entries.
 */
package com.dorderio.app.utilities;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class PushToolsEntryKeyFunction implements Function1 {
    public PushToolsEntryKeyFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return PushToolsKt$withNotification$1.formatAttribute((Map.Entry) arg);
    }

    public PushToolsEntryKeyFunction(int i) {
    }
}
