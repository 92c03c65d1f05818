package coil3.network;

import provider.ViewProvider;

public final class n implements ViewProvider {
    public n() {
    }

    /**
     * Returns the current c_2.b field, not a new instance.
     */
    @Override
    public final Object invoke() {
        return c_2.b;
    }

    public n(int i) {
    }
}
