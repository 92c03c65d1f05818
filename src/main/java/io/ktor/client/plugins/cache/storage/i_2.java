/*
 * Wraps the static call j_2.a as a stateless Function0 and returns its result.
 */
package io.ktor.client.plugins.cache.storage;

public final class i_2 implements kotlin.jvm.functions.Function0 {
    public i_2() {}

    @Override
    public final Object invoke() {
        return j_2.a();
    }

    public i_2(int i) {}
}
