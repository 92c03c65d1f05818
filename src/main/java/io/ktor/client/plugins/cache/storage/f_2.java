/*
 * Wraps FileCacheStorage.o as a stateless Function0; each invoke forwards and returns its result.
 */
package io.ktor.client.plugins.cache.storage;

public final class f_2 implements kotlin.jvm.functions.Function0 {
    public f_2() {}

    @Override
    public final Object invoke() {
        return FileCacheStorage.o();
    }

    public f_2(int i) {}
}
