/*
 * Exposes g_2.a from the platform package as a stateless Function0; each invoke forwards to it and
 * returns its result.
 */
package io.github.alexzhirkevich.compottie.internal.shapes;

import kotlin.jvm.functions.Function0;

public final class b_2 implements Function0 {
    public b_2() {}

    @Override
    public final Object invoke() {
        return io.github.alexzhirkevich.compottie.internal.platform.g_2.a();
    }

    public b_2(int i) {}
}
