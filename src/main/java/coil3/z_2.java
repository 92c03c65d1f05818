package coil3;

import provider.ViewProvider;

public final class z_2 implements ViewProvider {
    public z_2() {
    }

    /**
     * Delegates to b0_2.g() on each call; this class holds no state.
     */
    @Override
    public final Object invoke() {
        return b0_2.g();
    }

    public z_2(int i) {
    }
}
