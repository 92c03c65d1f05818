/*
 * Returns f2_2.a of the argument cast to c2_2; other types throw ClassCastException.
 */
package io.ktor.http;

import kotlin.jvm.functions.Function1;

public final class e2_2 implements Function1 {
    public e2_2() {}

    public e2_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return f2_2.a((c2_2) value);
    }
}
