package coil3;

import provider.ViewProvider;

public final class a0_2 implements ViewProvider {
    public a0_2() {
    }

    @Override
    public final Object invoke() {
        return b0_2.h();
    }

    /**
     * The int argument is ignored; both constructors build identical instances.
     */
    public a0_2(int i) {
    }
}
