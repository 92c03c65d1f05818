/*
 * Takes no input and returns the result of BlockingBridgeKt.a() each time it is invoked.
 */
package io.ktor.http.content;

public final class a_2 implements kotlin.jvm.functions.Function0 {
    public a_2() {}

    public a_2(int i) {}

    @Override
    public final Object invoke() {
        return BlockingBridgeKt.a();
    }
}
