/*
 * Wraps GradientFillShape.l as a stateless Function0; each invoke forwards to it and returns its
 * result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.shapes;

import kotlin.jvm.functions.Function0;

public final class n implements Function0 {
    public n() {}

    @Override
    public final Object invoke() {
        return GradientFillShape.l();
    }

    public n(int i) {}
}
