/*
 * Exposes ArithmeticOperations.subtract as a four-argument function and returns its result
 * unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.composition;

import evaluation.EvaluationContext;
import kotlin.jvm.functions.Function4;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.ExpressionScope;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.ExpressionValue;

public final class SubtractOperation implements Function4 {
	public SubtractOperation() {}

	public SubtractOperation(int i) {}

	@Override
	public final Object invoke(Object target, Object value, Object scope, Object context) {
		// target, scope and context are cast to ExpressionValue, ExpressionScope and
		// EvaluationContext, so a mismatch throws ClassCastException, while value is passed
		// through as an uncast Object unchanged.
		return ArithmeticOperations.subtract((ExpressionValue) target, value, (ExpressionScope) scope, (EvaluationContext) context);
	}
}
