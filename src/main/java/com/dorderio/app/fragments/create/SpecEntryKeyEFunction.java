/*
 * Casts its argument to a Map.Entry and returns SearchOptions.DefaultImpls.specEntryKeyE applied
 * to it, wrapping that static call as a Function1.
 */
package com.dorderio.app.fragments.create;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class SpecEntryKeyEFunction implements Function1 {
    public SpecEntryKeyEFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return SearchOptions.DefaultImpls.specEntryKeyE((Map.Entry) obj);
    }

    public SpecEntryKeyEFunction(int i) {}
}
