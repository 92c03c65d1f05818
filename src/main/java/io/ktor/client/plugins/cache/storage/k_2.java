/*
 * Wraps the static call m_2.i as a stateless Function0 and returns its result.
 */
package io.ktor.client.plugins.cache.storage;

public final class k_2 implements kotlin.jvm.functions.Function0 {
    public k_2() {}

    @Override
    public final Object invoke() {
        return m_2.i();
    }

    public k_2(int i) {}
}
