/*
 * Function0 without state that returns the result of Search.SearchProvider.create each time it is
 * invoked.
 */
package com.dorderio.core.util;

public final class SearchCallable implements kotlin.jvm.functions.Function0 {
    public SearchCallable() {}
    @Override
    public final Object invoke() {
        return com.dorderio.core.util.Search.SearchProvider.create();
    }

    // Alternate constructor; the argument is ignored.
    public SearchCallable(int i) {}
}
