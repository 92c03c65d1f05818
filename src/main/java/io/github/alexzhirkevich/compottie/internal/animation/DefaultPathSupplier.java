/*
 * Each invoke returns PathDefaults.defaultPath(). Both constructors, including the one with an
 * ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultPathSupplier implements Function0 {
	public DefaultPathSupplier() {}

	public DefaultPathSupplier(int i) {}

	@Override
	public final Object invoke() {
		return PathDefaults.defaultPath();
	}
}
