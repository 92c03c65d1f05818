package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultMask() on each call and keeps no state.
 */
public final class DefaultMaskSupplier implements ViewProvider {
	public DefaultMaskSupplier() {}

	public DefaultMaskSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultMask();
	}
}
