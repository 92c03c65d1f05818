/*
 * Each invoke returns KeyframeDefaults.defaultStroke(). Both constructors, including the one with
 * an ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultStrokeSupplier implements Function0 {
	public DefaultStrokeSupplier() {}

	public DefaultStrokeSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultStroke();
	}
}
