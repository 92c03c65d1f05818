package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultGradient() on each call and keeps no state.
 */
public final class DefaultGradientSupplier implements ViewProvider {
	public DefaultGradientSupplier() {}

	public DefaultGradientSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultGradient();
	}
}
