/*
 * Takes no input and returns y_2.g() each time it is called.
 */
package io.ktor.http;

public final class t_2 implements kotlin.jvm.functions.Function0 {
    public t_2() {}

    public t_2(int i) {}

    @Override
    public final Object invoke() {
        return y_2.g();
    }
}
