/*
 * Returns m0_2.a of the argument cast to Pair; neither constructor keeps any state.
 */
package io.ktor.http;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class i0_2 implements Function1 {
    public i0_2() {}

    public i0_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return m0_2.a((Pair) value);
    }
}
