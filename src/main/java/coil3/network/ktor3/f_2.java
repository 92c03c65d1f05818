package coil3.network.ktor3;

import coil3.network.c_2;

import provider.ViewProvider;

public final class f_2 implements ViewProvider {
    public f_2() {
    }

    /**
     * Same as coil3.network.n: returns the current c_2.b field.
     */
    @Override
    public final Object invoke() {
        return c_2.b;
    }

    public f_2(int i) {
    }
}
