/*
 * Exposes ExpressionInterpreterImpl.greaterThan as a two-argument function. Both arguments are
 * cast to Comparable first, so a value that is not Comparable throws ClassCastException.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions;

import kotlin.jvm.functions.Function2;

public final class ComparableGreaterThan implements Function2 {
	public ComparableGreaterThan() {}

	public ComparableGreaterThan(int i) {}

	@Override
	public final Object invoke(Object left, Object right) {
		return ExpressionInterpreterImpl.greaterThan((Comparable) left, (Comparable) right);
	}
}
