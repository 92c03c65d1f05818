package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultScalar() on each call and keeps no state.
 */
public final class DefaultScalarSupplier implements ViewProvider {
	public DefaultScalarSupplier() {}

	public DefaultScalarSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultScalar();
	}
}
