/*
 * Exposes ExpressionInterpreterImpl.isWhitespace as a one-argument function. invoke casts its
 * argument to Character and returns the result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation.expressions;

import kotlin.jvm.functions.Function1;

public final class WhitespaceCheck implements Function1 {
	public WhitespaceCheck() {}

	public WhitespaceCheck(int i) {}

	@Override
	public final Object invoke(Object character) {
		return ExpressionInterpreterImpl.isWhitespace((Character) character);
	}
}
