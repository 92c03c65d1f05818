package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies PathDefaults.defaultPath() on each call and keeps no state.
 */
public final class DefaultPathSupplier implements ViewProvider {
	public DefaultPathSupplier() {}

	public DefaultPathSupplier(int i) {}

	@Override
	public final Object invoke() {
		return PathDefaults.defaultPath();
	}
}
