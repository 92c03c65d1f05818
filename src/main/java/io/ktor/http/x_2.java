/*
 * Takes no input and returns y_2.d() each time it is called.
 */
package io.ktor.http;

public final class x_2 implements kotlin.jvm.functions.Function0 {
    public x_2() {}

    public x_2(int i) {}

    @Override
    public final Object invoke() {
        return y_2.d();
    }
}
