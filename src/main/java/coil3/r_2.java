/*
 * Function0 that returns coil3.disk.g_2.d() on every invoke; the int constructor ignores its
 * argument.
 */
package coil3;

import coil3.disk.g_2;

import kotlin.jvm.functions.Function0;

public final class r_2 implements Function0 {
    public r_2() {
    }

    @Override
    public final Object invoke() {
        return g_2.d();
    }

    public r_2(int i) {
    }
}
