/*
 * Exposes UnaryOperations.negate as a four-argument function and returns its result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.composition;

import evaluation.EvaluationContext;
import kotlin.jvm.functions.Function4;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.ExpressionScope;
import operands.UnaryValue;

public final class UnaryNegateOperation implements Function4 {
	public UnaryNegateOperation() {}

	public UnaryNegateOperation(int i) {}

	@Override
	public final Object invoke(Object target, Object value, Object scope, Object context) {
		// target, scope and context are cast to UnaryValue, ExpressionScope and EvaluationContext,
		// so a mismatch throws ClassCastException, while value stays an uncast Object.
		return UnaryOperations.negate((UnaryValue) target, value, (ExpressionScope) scope, (EvaluationContext) context);
	}
}
