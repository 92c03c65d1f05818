/*
 * Each invoke returns KeyframeDefaults.defaultColor(). Both constructors, including the one with
 * an ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultColorSupplier implements Function0 {
	public DefaultColorSupplier() {}

	public DefaultColorSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultColor();
	}
}
