/*
 * Returns y_2.b of the argument cast to Character; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class s_2 implements Function1 {
    public s_2() {}

    public s_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return y_2.b((Character) value);
    }
}
