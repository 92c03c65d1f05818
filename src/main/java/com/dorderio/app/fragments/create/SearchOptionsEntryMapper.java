/*
 * A one-argument function that casts its argument to Map.Entry and returns
 * SearchOptions.DefaultImpls.specEntryKey applied to it; other types throw ClassCastException.
 */
package com.dorderio.app.fragments.create;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class SearchOptionsEntryMapper implements Function1 {
    public SearchOptionsEntryMapper() {
    }

    @Override
    public final Object invoke(Object p0) {
        return SearchOptions.DefaultImpls.specEntryKey((Map.Entry) p0);
    }

    public SearchOptionsEntryMapper(int i) {
    }
}
