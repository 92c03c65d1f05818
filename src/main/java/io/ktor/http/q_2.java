/*
 * Returns y_2.f of the argument cast to Character; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class q_2 implements Function1 {
    public q_2() {}

    public q_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return y_2.f((Character) value);
    }
}
