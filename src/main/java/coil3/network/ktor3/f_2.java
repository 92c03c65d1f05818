/*
 * Function0 that returns the static coil3.network.c_2.b, read at each invoke rather than captured
 * when the object is built.
 */
package coil3.network.ktor3;

import coil3.network.c_2;

import kotlin.jvm.functions.Function0;

public final class f_2 implements Function0 {
    public f_2() {
    }

    @Override
    public final Object invoke() {
        return c_2.b;
    }

    public f_2(int i) {
    }
}
