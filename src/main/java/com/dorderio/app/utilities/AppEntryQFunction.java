/*
 * One-argument Kotlin function that casts its input to a Map.Entry and returns the result of
 * App.formatEntry for it.
 */
package com.dorderio.app.utilities;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class AppEntryQFunction implements Function1 {
    public AppEntryQFunction() {
    }

    public AppEntryQFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return App.formatEntry((Map.Entry) arg);
    }
}
