/*
 * An f_2 operation that calls OpMath.e with its arguments, ignores any result, then returns the
 * square root of 2.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class v_2 implements f_2 {
    public v_2() {}

    @Override
    public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.e(target, expression, state);
        // Math.sqrt(2.0) is 1.4142135623730951, which narrows to 1.4142135f.
        return (float) Math.sqrt(2.0);
    }

    public v_2(int i) {}
}
