/*
 * Each invoke returns KeyframeDefaults.defaultShape(). Both constructors, including the one with
 * an ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultShapeSupplier implements Function0 {
	public DefaultShapeSupplier() {}

	public DefaultShapeSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultShape();
	}
}
