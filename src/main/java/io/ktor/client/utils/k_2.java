/*
 * Takes no input and returns whatever l_2.a() gives on each call.
 */
package io.ktor.client.utils;

public final class k_2 implements kotlin.jvm.functions.Function0 {
    public k_2() {}

    public k_2(int i) {}

    @Override
    public final Object invoke() {
        return l_2.a();
    }
}
