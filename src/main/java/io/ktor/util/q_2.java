/*
 * Returns r_2.i of the argument cast to String; other types throw ClassCastException.
 */
package io.ktor.util;

import kotlin.jvm.functions.Function1;

public final class q_2 implements Function1 {
    public q_2() {}

    public q_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return r_2.i((String) value);
    }
}
