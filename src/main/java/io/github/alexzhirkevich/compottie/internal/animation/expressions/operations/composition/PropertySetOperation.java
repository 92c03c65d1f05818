/*
 * Exposes PropertyOperations.set as a four-argument function and returns its result unchanged,
 * with target handled as an ExpressionProperty.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.composition;

import evaluation.EvaluationContext;
import kotlin.jvm.functions.Function4;
import io.github.alexzhirkevich.compottie.internal.animation.ExpressionProperty;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.ExpressionScope;

public final class PropertySetOperation implements Function4 {
	public PropertySetOperation() {}

	public PropertySetOperation(int i) {}

	@Override
	public final Object invoke(Object target, Object value, Object scope, Object context) {
		// target, scope and context are cast to ExpressionProperty, ExpressionScope and
		// EvaluationContext, so a mismatch throws ClassCastException, while value stays an uncast
		// Object.
		return PropertyOperations.set((ExpressionProperty) target, value, (ExpressionScope) scope, (EvaluationContext) context);
	}
}
