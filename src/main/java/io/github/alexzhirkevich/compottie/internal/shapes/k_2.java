/*
 * Wraps l_2.l as a stateless Function0; each invoke forwards to it and returns its result.
 */
package io.github.alexzhirkevich.compottie.internal.shapes;

import kotlin.jvm.functions.Function0;

public final class k_2 implements Function0 {
    public k_2() {}

    @Override
    public final Object invoke() {
        return l_2.l();
    }

    public k_2(int i) {}
}
