/*
 * Casts its argument to a Map.Entry and returns SearchOptions.DefaultImpls.specEntryKeyC applied
 * to it, wrapping that static call as a Function1.
 */
package com.dorderio.app.fragments.create;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class SpecEntryKeyCFunction implements Function1 {
    public SpecEntryKeyCFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return SearchOptions.DefaultImpls.specEntryKeyC((Map.Entry) obj);
    }

    public SpecEntryKeyCFunction(int i) {}
}
