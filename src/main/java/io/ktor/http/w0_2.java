/*
 * Takes no input and returns y0_2.a() each time it is called.
 */
package io.ktor.http;

public final class w0_2 implements kotlin.jvm.functions.Function0 {
    public w0_2() {}

    public w0_2(int i) {}

    @Override
    public final Object invoke() {
        return y0_2.a();
    }
}
