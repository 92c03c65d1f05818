/*
 * Function0 that returns b0_2.h() on every invoke; the int constructor ignores its argument.
 */
package coil3;

import kotlin.jvm.functions.Function0;

public final class a0_2 implements Function0 {
    public a0_2() {
    }

    @Override
    public final Object invoke() {
        return b0_2.h();
    }

    public a0_2(int i) {
    }
}
