/*
 * Takes no input and returns the result of x_2.a_2.c() on each call.
 */
package io.ktor.http.content;

public final class w_2 implements kotlin.jvm.functions.Function0 {
    public w_2() {}

    public w_2(int i) {}

    @Override
    public final Object invoke() {
        return x_2.a_2.c();
    }
}
