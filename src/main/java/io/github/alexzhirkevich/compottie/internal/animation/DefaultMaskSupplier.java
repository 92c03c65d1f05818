/*
 * Each invoke returns KeyframeDefaults.defaultMask(). Both constructors, including the one with an
 * ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultMaskSupplier implements Function0 {
	public DefaultMaskSupplier() {}

	public DefaultMaskSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultMask();
	}
}
