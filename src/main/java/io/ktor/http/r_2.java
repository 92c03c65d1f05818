/*
 * Returns y_2.c of the argument cast to Character; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class r_2 implements Function1 {
    public r_2() {}

    public r_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return y_2.c((Character) value);
    }
}
