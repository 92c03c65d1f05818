/*
 * Returns y_2.h of the argument cast to Character; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class p implements Function1 {
    public p() {}

    public p(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return y_2.h((Character) value);
    }
}
