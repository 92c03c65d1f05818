/*
 * A Function0 factory that builds a new CacheContainer on every invoke, so no two calls return the
 * same instance.
 */
package io.ktor.client.plugins.cache.storage;

import cache.CacheContainer;

public final class o_2 implements kotlin.jvm.functions.Function0 {
    public o_2() {}

    @Override
    public final Object invoke() {
        return new CacheContainer();
    }

    public o_2(int i) {}
}
