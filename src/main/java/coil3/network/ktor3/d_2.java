/*
 * Function0 that returns KtorNetworkFetcher.g() on every invoke; the int constructor ignores its
 * argument.
 */
package coil3.network.ktor3;

import kotlin.jvm.functions.Function0;

public final class d_2 implements Function0 {
    public d_2() {
    }

    @Override
    public final Object invoke() {
        return KtorNetworkFetcher.g();
    }

    public d_2(int i) {
    }
}
