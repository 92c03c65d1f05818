/*
 * Takes no input and returns p1_2.b() each time it is called.
 */
package io.ktor.http;

public final class o1_2 implements kotlin.jvm.functions.Function0 {
    public o1_2() {}

    public o1_2(int i) {}

    @Override
    public final Object invoke() {
        return p1_2.b();
    }
}
