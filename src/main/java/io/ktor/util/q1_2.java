/*
 * Takes no input and returns CryptoKt__CryptoJvmKt.c(), the same call that p1_2 makes.
 */
package io.ktor.util;

public final class q1_2 implements kotlin.jvm.functions.Function0 {
    public q1_2() {}

    public q1_2(int i) {}

    @Override
    public final Object invoke() {
        return CryptoKt__CryptoJvmKt.c();
    }
}
