/*
 * Casts its argument to a Map.Entry and returns SearchOptions.DefaultImpls.specEntryKeyD applied
 * to it, wrapping that static call as a Function1.
 */
package com.dorderio.app.fragments.create;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class SpecEntryKeyDFunction implements Function1 {
    public SpecEntryKeyDFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return SearchOptions.DefaultImpls.specEntryKeyD((Map.Entry) obj);
    }

    public SpecEntryKeyDFunction(int i) {}
}
