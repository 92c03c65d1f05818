package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultVector() on each call and keeps no state.
 */
public final class DefaultVectorSupplier implements ViewProvider {
	public DefaultVectorSupplier() {}

	public DefaultVectorSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultVector();
	}
}
