/*
 * Exposes PropertyOperations.moduloAssign as a four-argument function and returns its result
 * unchanged, with target handled as an ExpressionProperty.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions.operations.composition;

import evaluation.EvaluationContext;
import kotlin.jvm.functions.Function4;
import io.github.alexzhirkevich.compottie.internal.animation.ExpressionProperty;
import io.github.alexzhirkevich.compottie.internal.animation.expressions.ExpressionScope;

public final class PropertyModuloAssignOperation implements Function4 {
	public PropertyModuloAssignOperation() {}

	public PropertyModuloAssignOperation(int i) {}

	@Override
	public final Object invoke(Object target, Object value, Object scope, Object context) {
		// target, scope and context are cast to ExpressionProperty, ExpressionScope and
		// EvaluationContext, so a mismatch throws ClassCastException, while value is passed
		// through as an uncast Object.
		return PropertyOperations.moduloAssign((ExpressionProperty) target, value, (ExpressionScope) scope, (EvaluationContext) context);
	}
}
