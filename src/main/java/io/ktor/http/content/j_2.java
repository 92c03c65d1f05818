/*
 * Casts both arguments to String and returns k_2.a of them, keeping their order.
 */
package io.ktor.http.content;

public final class j_2 implements kotlin.jvm.functions.Function2 {
    public j_2() {}

    public j_2(int i) {}

    @Override
    public final Object invoke(final Object first, final Object second) {
        return k_2.a((String) first, (String) second);
    }
}
