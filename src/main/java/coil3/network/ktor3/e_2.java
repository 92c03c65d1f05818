/*
 * Function0 that returns io.ktor.client.l_2.c(null, 1, null) on every invoke; the int constructor
 * ignores its argument.
 */
package coil3.network.ktor3;

import io.ktor.client.l_2;

import kotlin.jvm.functions.Function0;

public final class e_2 implements Function0 {
    public e_2() {
    }

    @Override
    public final Object invoke() {
        return l_2.c(null, 1, null);
    }

    public e_2(int i) {
    }
}
