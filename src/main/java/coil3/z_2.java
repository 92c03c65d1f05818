/*
 * Function0 that returns b0_2.g() on every invoke; the int constructor ignores its argument.
 */
package coil3;

import kotlin.jvm.functions.Function0;

public final class z_2 implements Function0 {
    public z_2() {
    }

    @Override
    public final Object invoke() {
        return b0_2.g();
    }

    public z_2(int i) {
    }
}
