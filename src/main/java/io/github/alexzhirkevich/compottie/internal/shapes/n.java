package io.github.alexzhirkevich.compottie.internal.shapes;

import functions.ViewProvider;

public final class n implements ViewProvider {
    public n() {}

    @Override
    public final Object invoke() {
        // Returns whatever GradientFillShape.l produces on each call.
        return GradientFillShape.l();
    }

    public n(int i) {}
}
