/*
 * Wraps j0_2.R as a stateless Kotlin Function4, so the operation can be passed around and called
 * as a function value.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.composition;

import kotlin.jvm.functions.Function4;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.e_2;
import operands.CompositionOperand;
import state.EvaluationState;

public final class y_2 implements Function4 {
    public y_2() {}

    @Override
    public final Object invoke(Object operand, Object value, Object expression, Object state) {
        // Three arguments are cast before the call, so a wrong type throws ClassCastException;
        // value is passed on uncast.
        return j0_2.R((CompositionOperand) operand, value, (e_2) expression, (EvaluationState) state);
    }

    /**
     * The int is ignored, so this builds the same stateless object as the no-argument constructor.
     */
    public y_2(int i) {}
}
