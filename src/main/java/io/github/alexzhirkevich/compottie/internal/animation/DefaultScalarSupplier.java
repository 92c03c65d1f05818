/*
 * Each invoke returns KeyframeDefaults.defaultScalar(). Both constructors, including the one with
 * an ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultScalarSupplier implements Function0 {
	public DefaultScalarSupplier() {}

	public DefaultScalarSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultScalar();
	}
}
