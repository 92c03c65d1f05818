package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultColor() on each call and keeps no state.
 */
public final class DefaultColorSupplier implements ViewProvider {
	public DefaultColorSupplier() {}

	public DefaultColorSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultColor();
	}
}
