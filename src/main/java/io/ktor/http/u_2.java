/*
 * Takes no input and returns y_2.a() each time it is called.
 */
package io.ktor.http;

public final class u_2 implements kotlin.jvm.functions.Function0 {
    public u_2() {}

    public u_2(int i) {}

    @Override
    public final Object invoke() {
        return y_2.a();
    }
}
