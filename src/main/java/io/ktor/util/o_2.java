/*
 * Returns r_2.f of the argument cast to Map.Entry; other types throw ClassCastException.
 */
package io.ktor.util;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class o_2 implements Function1 {
    public o_2() {}

    public o_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return r_2.f((Map.Entry) value);
    }
}
