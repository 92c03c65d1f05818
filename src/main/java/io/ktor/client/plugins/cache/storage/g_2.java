/*
 * Wraps FileCacheStorage$writeCache$2.m as a stateless Function0, forwarding each invoke and
 * returning its result.
 */
package io.ktor.client.plugins.cache.storage;

public final class g_2 implements kotlin.jvm.functions.Function0 {
    public g_2() {}

    @Override
    public final Object invoke() {
        return FileCacheStorage$writeCache$2.m();
    }

    public g_2(int i) {}
}
