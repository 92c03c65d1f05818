/*
 * Wraps GradientFillShape.J as a stateless Function0; each invoke forwards to it and returns its
 * result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.shapes;

import kotlin.jvm.functions.Function0;

public final class m_2 implements Function0 {
    public m_2() {}

    @Override
    public final Object invoke() {
        return GradientFillShape.J();
    }

    public m_2(int i) {}
}
