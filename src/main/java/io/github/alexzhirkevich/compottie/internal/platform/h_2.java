package io.github.alexzhirkevich.compottie.internal.platform;

import functions.ViewProvider;

public final class h_2 implements ViewProvider {
    public h_2() {}

    @Override
    public final Object invoke() {
        // Returns whatever k_2.c produces on each call.
        return k_2.c();
    }

    public h_2(int i) {}
}
