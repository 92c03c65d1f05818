/*
 * Processes an ApiResult with settings fixed in advance. The cache-clear flag, force-refresh flag,
 * key set and name captured at construction are passed along with the result to
 * UtilsKt.handleResponse.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.network.ApiResult;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class HandleResponseFunction implements Function1 {
    public final boolean $clearCache;
    public final boolean $forceRefresh;
    public final Set $keys;
    public final String $name;

    public HandleResponseFunction(boolean $clearCache, boolean $forceRefresh, Set $keys, String $name) {
        this.$clearCache = $clearCache;
        this.$forceRefresh = $forceRefresh;
        this.$keys = $keys;
        this.$name = $name;
    }

    @Override
    public final Object invoke(Object arg) {
        UtilsKt.handleResponse(this.$clearCache, this.$forceRefresh, this.$keys, this.$name, (ApiResult) arg);
        // The return is always true, whatever handleResponse did, so a caller cannot read failure
        // from this value.
        return Boolean.valueOf(true);
    }
}
