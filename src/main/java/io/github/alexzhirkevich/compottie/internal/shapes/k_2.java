package io.github.alexzhirkevich.compottie.internal.shapes;

import functions.ViewProvider;

public final class k_2 implements ViewProvider {
    public k_2() {}

    @Override
    public final Object invoke() {
        // Returns whatever l_2.l produces on each call.
        return l_2.l();
    }

    public k_2(int i) {}
}
