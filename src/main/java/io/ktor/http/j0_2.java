/*
 * Takes no input and returns m0_2.c() each time it is called.
 */
package io.ktor.http;

public final class j0_2 implements kotlin.jvm.functions.Function0 {
    public j0_2() {}

    public j0_2(int i) {}

    @Override
    public final Object invoke() {
        return m0_2.c();
    }
}
