package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultText() on each call and keeps no state.
 */
public final class DefaultTextSupplier implements ViewProvider {
	public DefaultTextSupplier() {}

	public DefaultTextSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultText();
	}
}
