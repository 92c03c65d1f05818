/*
 * Wraps the static call b_2.a_2.a as a stateless Function0 and returns its result.
 */
package io.ktor.client.plugins.cache.storage;

public final class a_2 implements kotlin.jvm.functions.Function0 {
    public a_2() {}

    @Override
    public final Object invoke() {
        return b_2.a_2.a();
    }

    public a_2(int i) {}
}
