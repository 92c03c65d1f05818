/*
 * Exposes BinaryOperations.isEqual as a four-argument function and returns its result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.composition;

import evaluation.EvaluationContext;
import kotlin.jvm.functions.Function4;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.ExpressionScope;
import values.PropertyValue;

public final class EqualsOperation implements Function4 {
	public EqualsOperation() {}

	public EqualsOperation(int i) {}

	@Override
	public final Object invoke(Object target, Object value, Object scope, Object context) {
		// target, scope and context are cast to PropertyValue, ExpressionScope and
		// EvaluationContext, so a mismatch throws ClassCastException, while value stays an uncast
		// Object.
		return BinaryOperations.isEqual((PropertyValue) target, value, (ExpressionScope) scope, (EvaluationContext) context);
	}
}
