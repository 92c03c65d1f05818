/*
 * An f_2 operation that calls OpMath.h with its arguments, ignores any result, then returns pi as
 * a float.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class o_2 implements f_2 {
    public o_2() {}

    @Override
    public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.h(target, expression, state);
        // The double 3.141592653589793 narrows to 3.1415927f; if OpMath.h throws, no value is
        // returned.
        return (float) Math.PI;
    }

    public o_2(int i) {}
}
