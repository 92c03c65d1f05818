/*
 * Takes no input and returns m0_2.b() each time it is called.
 */
package io.ktor.http;

public final class k0_2 implements kotlin.jvm.functions.Function0 {
    public k0_2() {}

    public k0_2(int i) {}

    @Override
    public final Object invoke() {
        return m0_2.b();
    }
}
