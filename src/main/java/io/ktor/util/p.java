/*
 * Returns r_2.g of the argument cast to t_2; other types throw ClassCastException.
 */
package io.ktor.util;

import kotlin.jvm.functions.Function1;

public final class p implements Function1 {
    public p() {}

    public p(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return r_2.g((t_2) value);
    }
}
