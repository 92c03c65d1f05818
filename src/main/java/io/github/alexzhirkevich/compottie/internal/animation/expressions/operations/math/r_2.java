/*
 * An f_2 operation that calls OpMath.n with its arguments, ignores any result, then returns the
 * natural log of 2 as a float.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class r_2 implements f_2 {
    public r_2() {}

    @Override
    public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.n(target, expression, state);
        // Math.log(2.0) is about 0.6931471805599453, which narrows to 0.6931472f, and it is
        // computed on every call.
        return (float) Math.log(2.0);
    }

    public r_2(int i) {}
}
