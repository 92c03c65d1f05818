package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Supplies KeyframeDefaults.defaultShape() on each call and keeps no state.
 */
public final class DefaultShapeSupplier implements ViewProvider {
	public DefaultShapeSupplier() {}

	public DefaultShapeSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultShape();
	}
}
