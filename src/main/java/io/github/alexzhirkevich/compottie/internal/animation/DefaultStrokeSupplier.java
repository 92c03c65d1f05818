package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultStroke() on each call and keeps no state.
 */
public final class DefaultStrokeSupplier implements ViewProvider {
	public DefaultStrokeSupplier() {}

	public DefaultStrokeSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultStroke();
	}
}
