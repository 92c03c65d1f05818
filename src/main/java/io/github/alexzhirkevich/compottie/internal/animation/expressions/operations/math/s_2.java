/*
 * An f_2 operation that calls OpMath.i with its arguments, ignores any result, then returns a
 * fixed reciprocal as a float.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class s_2 implements f_2 {
public s_2() {}

@Override
public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.i(target, expression, state);
        // The division runs in double, giving about 0.4342944819032518, and only then narrows to
        // 0.4342945f.
        return (float) (1 / 2.302585092994046);
        }

public s_2(int i) {}
}
