/*
 * Each invoke returns the result of KeyframeDefaults.defaultGradient(). Both constructors,
 * including the one with an ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultGradientSupplier implements Function0 {
	public DefaultGradientSupplier() {}

	public DefaultGradientSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultGradient();
	}
}
