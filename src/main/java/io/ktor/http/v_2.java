/*
 * Takes no input and returns y_2.i() each time it is called.
 */
package io.ktor.http;

public final class v_2 implements kotlin.jvm.functions.Function0 {
    public v_2() {}

    public v_2(int i) {}

    @Override
    public final Object invoke() {
        return y_2.i();
    }
}
