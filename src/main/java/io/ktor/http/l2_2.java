/*
 * Returns m2.a of the argument cast to Pair; neither constructor keeps any state.
 */
package io.ktor.http;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class l2_2 implements Function1 {
    public l2_2() {}

    public l2_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return m2.a((Pair) value);
    }
}
