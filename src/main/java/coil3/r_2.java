package coil3;

import coil3.disk.g_2;

import provider.ViewProvider;

public final class r_2 implements ViewProvider {
    public r_2() {
    }

    /**
     * Each call asks g_2.d() afresh; nothing is cached in this class.
     */
    @Override
    public final Object invoke() {
        return g_2.d();
    }

    public r_2(int i) {
    }
}
