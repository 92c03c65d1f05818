/*
 * Exposes ExpressionInterpreterImpl.lessThan as a two-argument function. Both arguments are cast
 * to Comparable first, so a value that is not Comparable throws ClassCastException.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions;

import kotlin.jvm.functions.Function2;

public final class ComparableLessThan implements Function2 {
	public ComparableLessThan() {}

	public ComparableLessThan(int i) {}

	@Override
	public final Object invoke(Object left, Object right) {
		return ExpressionInterpreterImpl.lessThan((Comparable) left, (Comparable) right);
	}
}
