/*
 * A one-argument function that casts its argument to Map.Entry and returns
 * SearchOptions.DefaultImpls.specEntryKeyB applied to it; other types throw ClassCastException.
 */
package com.dorderio.app.fragments.create;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class SearchOptionsEntryConverter implements Function1 {
    public SearchOptionsEntryConverter() {
    }

    @Override
    public final Object invoke(Object p0) {
        return SearchOptions.DefaultImpls.specEntryKeyB((Map.Entry) p0);
    }

    public SearchOptionsEntryConverter(int i) {
    }
}
