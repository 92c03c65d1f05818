/*
 * Each invoke returns KeyframeDefaults.defaultText(). Both constructors, including the one with an
 * ignored int, build the same stateless object.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class DefaultTextSupplier implements Function0 {
	public DefaultTextSupplier() {}

	public DefaultTextSupplier(int i) {}

	@Override
	public final Object invoke() {
		return KeyframeDefaults.defaultText();
	}
}
