/*
 * Takes no input and returns y_2.e() each time it is called.
 */
package io.ktor.http;

public final class w_2 implements kotlin.jvm.functions.Function0 {
    public w_2() {}

    public w_2(int i) {}

    @Override
    public final Object invoke() {
        return y_2.e();
    }
}
