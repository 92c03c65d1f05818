/*
 * Each invoke returns KeyframeDefaults.defaultVector(). Both constructors, including the one with
 * an ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultVectorSupplier implements Function0 {
	public DefaultVectorSupplier() {}

	public DefaultVectorSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultVector();
	}
}
