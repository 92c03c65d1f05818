/*
 * An f_2 operation that calls OpMath.o with its arguments, ignores any result, then returns Math.E
 * as a float.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.math;

import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.f_2;
import io.github.alexzhirkevich.compottie.internal.animation.x1_2;
import state.EvaluationState;

public final class p implements f_2 {
public p() {}

@Override
public final Object a(x1_2 target, e_2 expression, EvaluationState state) {
        OpMath.o(target, expression, state);
        // The double 2.718281828459045 narrows to 2.7182817f; if OpMath.o throws, no value is
        // returned.
        return (float) Math.E;
        }

public p(int i) {}
}
