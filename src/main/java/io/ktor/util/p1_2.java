/*
 * Takes no input and returns CryptoKt__CryptoJvmKt.c(), the same call that q1_2 makes.
 */
package io.ktor.util;

public final class p1_2 implements kotlin.jvm.functions.Function0 {
    public p1_2() {}

    public p1_2(int i) {}

    @Override
    public final Object invoke() {
        return CryptoKt__CryptoJvmKt.c();
    }
}
