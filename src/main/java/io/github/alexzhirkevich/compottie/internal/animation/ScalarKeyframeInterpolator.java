/*
 * Exposes KeyframeDefaults.interpolateScalar as a four-argument function and returns its result
 * unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import keyframes.KeyframeValue;

import kotlin.jvm.functions.Function4;

public final class ScalarKeyframeInterpolator implements Function4 {
	public ScalarKeyframeInterpolator() {}

	public ScalarKeyframeInterpolator(int i) {}

	@Override
	public final Object invoke(Object keyframe, Object start, Object end, Object progress) {
		// The arguments are cast to Keyframe, start and end KeyframeValue, and Float in that
		// order, so a mismatched type throws ClassCastException.
		return KeyframeDefaults.interpolateScalar((Keyframe) keyframe, (KeyframeValue) start, (KeyframeValue) end, (Float) progress);
	}
}
