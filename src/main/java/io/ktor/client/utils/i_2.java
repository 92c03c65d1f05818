/*
 * Returns j_2.d of the argument cast to s0_2; the int constructor ignores its argument.
 */
package io.ktor.client.utils;

import io.ktor.http.s0_2;

import kotlin.jvm.functions.Function1;

public final class i_2 implements Function1 {
    public i_2() {}

    public i_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return j_2.d((s0_2) value);
    }
}
