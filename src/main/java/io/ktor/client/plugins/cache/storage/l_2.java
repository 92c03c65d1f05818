/*
 * Wraps the static call m_2.h as a stateless Function0 and returns its result.
 */
package io.ktor.client.plugins.cache.storage;

public final class l_2 implements kotlin.jvm.functions.Function0 {
    public l_2() {}

    @Override
    public final Object invoke() {
        return m_2.h();
    }

    public l_2(int i) {}
}
