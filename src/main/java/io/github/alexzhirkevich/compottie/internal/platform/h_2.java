/*
 * Exposes the static call k_2.c as a stateless no-argument function; each invoke forwards and
 * returns its result.
 */
package io.github.alexzhirkevich.compottie.internal.platform;

import kotlin.jvm.functions.Function0;

public final class h_2 implements Function0 {
    public h_2() {}

    @Override
    public final Object invoke() {
        return k_2.c();
    }

    public h_2(int i) {}
}
