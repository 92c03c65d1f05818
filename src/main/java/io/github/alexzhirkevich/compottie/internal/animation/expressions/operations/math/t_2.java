/*
 * An f_2 operation that calls OpMath.m with its arguments, ignores any result, then returns one
 * over the natural log of 2.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class t_2 implements f_2 {
public t_2() {}

@Override
public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.m(target, expression, state);
        // The division runs in double, giving 1.4426950408889634, which narrows to 1.442695f.
        return (float) (1 / Math.log(2.0));
        }

public t_2(int i) {}
}
