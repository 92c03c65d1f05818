/*
 * Returns z1_2.a of the argument cast to String; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class y1_2 implements Function1 {
    public y1_2() {}

    public y1_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return z1_2.a((String) value);
    }
}
