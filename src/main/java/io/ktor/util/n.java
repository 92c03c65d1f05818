/*
 * Returns r_2.e of the argument cast to Map.Entry; other types throw ClassCastException.
 */
package io.ktor.util;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class n implements Function1 {
    public n() {}

    public n(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return r_2.e((Map.Entry) value);
    }
}
