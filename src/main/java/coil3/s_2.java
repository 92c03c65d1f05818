/*
 * Function1 that ignores its argument and returns the o_2 fixed at construction. The input is
 * still cast to e_2, so a non-null input of another type throws ClassCastException.
 */
package coil3;

import coil3.request.e_2;

import kotlin.jvm.functions.Function1;

public final class s_2 implements Function1 {

    public final o_2 a;

    public s_2(o_2 value) {
        this.a = value;
    }

    @Override
    public final Object invoke(Object input) {
        o_2 result = this.a;
        e_2 request = (e_2) input;
        return result;
    }
}
