/*
 * Returns c0_2.b of the argument cast to kotlin.text.p; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class z_2 implements Function1 {
    public z_2() {}

    public z_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return c0_2.b((kotlin.text.p) value);
    }
}
