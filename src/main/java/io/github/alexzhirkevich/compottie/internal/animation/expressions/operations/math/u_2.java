/*
 * An f_2 operation that calls OpMath.f with its arguments, ignores any result, then returns a
 * fixed literal as a float.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class u_2 implements f_2 {
    public u_2() {}

    @Override
    public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.f(target, expression, state);
        // Narrowing this double literal gives 0.70710677f; if OpMath.f throws, no value is
        // returned.
        return (float) 0.7071067811865476;
    }

    public u_2(int i) {}
}
