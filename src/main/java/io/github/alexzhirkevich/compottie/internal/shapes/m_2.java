package io.github.alexzhirkevich.compottie.internal.shapes;

import functions.ViewProvider;

public final class m_2 implements ViewProvider {
    public m_2() {}

    @Override
    public final Object invoke() {
        // Returns whatever GradientFillShape.J produces on each call.
        return GradientFillShape.J();
    }

    public m_2(int i) {}
}
