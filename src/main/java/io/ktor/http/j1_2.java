/*
 * Returns k1_2.a of the argument cast to Pair; neither constructor stores anything.
 */
package io.ktor.http;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class j1_2 implements Function1 {
    public j1_2() {}

    public j1_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return k1_2.a((Pair) value);
    }
}
