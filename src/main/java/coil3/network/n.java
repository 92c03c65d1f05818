/*
 * Function0 that returns c_2.b on each invoke, the same field that ktor3 f_2 returns.
 */
package coil3.network;

import kotlin.jvm.functions.Function0;

public final class n implements Function0 {
    public n() {
    }

    @Override
    public final Object invoke() {
        return c_2.b;
    }

    public n(int i) {
    }
}
