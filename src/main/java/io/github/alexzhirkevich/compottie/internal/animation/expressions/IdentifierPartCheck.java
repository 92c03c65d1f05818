/*
 * Exposes ExpressionInterpreterImpl.isIdentifierPart as a one-argument function. invoke casts its
 * argument to Character and returns the check's result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions;

import kotlin.jvm.functions.Function1;

public final class IdentifierPartCheck implements Function1 {
	public IdentifierPartCheck() {}

	public IdentifierPartCheck(int i) {}

	@Override
	public final Object invoke(Object character) {
		return ExpressionInterpreterImpl.isIdentifierPart((Character) character);
	}
}
