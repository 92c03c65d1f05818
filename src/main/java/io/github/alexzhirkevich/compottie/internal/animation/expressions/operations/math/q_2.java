/*
 * An f_2 operation that calls OpMath.g with its arguments, ignores any result, then returns the
 * natural log of 10 as a float.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class q_2 implements f_2 {
    public q_2() {}

    @Override
    public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.g(target, expression, state);
        // Math.log(10.0) is about 2.302585092994046, which narrows to 2.3025851f, and it is
        // computed on every call.
        return (float) Math.log(10.0);
    }

    public q_2(int i) {}
}
