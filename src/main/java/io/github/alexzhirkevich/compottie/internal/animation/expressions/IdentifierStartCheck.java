/*
 * Exposes ExpressionInterpreterImpl.isIdentifierStart as a one-argument function. invoke casts its
 * argument to Character and returns the check's result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions;

import kotlin.jvm.functions.Function1;

public final class IdentifierStartCheck implements Function1 {
	public IdentifierStartCheck() {}

	public IdentifierStartCheck(int i) {}

	@Override
	public final Object invoke(Object character) {
		return ExpressionInterpreterImpl.isIdentifierStart((Character) character);
	}
}
