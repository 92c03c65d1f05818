package coil3.network.ktor3;

import provider.ViewProvider;

public final class d_2 implements ViewProvider {
    public d_2() {
    }

    /**
     * Delegates to KtorNetworkFetcher.g() each time it is invoked.
     */
    @Override
    public final Object invoke() {
        return KtorNetworkFetcher.g();
    }

    public d_2(int i) {
    }
}
