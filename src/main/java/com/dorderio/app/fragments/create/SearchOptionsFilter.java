/*
 * One-argument Kotlin function that binds a SearchOptions and five sets, then for each map entry
 * passed to invoke calls SearchOptions.DefaultImpls.buildUnlockedSpecs with all of them.
 */
package com.dorderio.app.fragments.create;

import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class SearchOptionsFilter implements Function1 {
    /**
     * The sets are held by reference, so changes made to them after construction are seen by later
     * invoke calls.
     */
    public final SearchOptions searchOptions;
    public final Set keys;
    public final Set values;
    public final Set excludes;
    public final Set includes;
    public final Set sorts;

    public SearchOptionsFilter(SearchOptions searchOptions, Set keys, Set values, Set excludes, Set includes, Set sorts) {
        this.searchOptions = searchOptions;
        this.keys = keys;
        this.values = values;
        this.excludes = excludes;
        this.includes = includes;
        this.sorts = sorts;
    }

    @Override
    public final Object invoke(Object obj) {
        return SearchOptions.DefaultImpls.buildUnlockedSpecs(searchOptions, keys, values, excludes, includes, sorts, (Map.Entry) obj);
    }
}
