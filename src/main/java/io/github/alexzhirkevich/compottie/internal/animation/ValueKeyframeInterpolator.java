/*
 * Exposes KeyframeDefaults.interpolateValue as a four-argument function and returns its result
 * unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import keyframes.KeyframeValue;

import kotlin.jvm.functions.Function4;

public final class ValueKeyframeInterpolator implements Function4 {
	public ValueKeyframeInterpolator() {}

	public ValueKeyframeInterpolator(int i) {}

	@Override
	public final Object invoke(Object keyframe, Object start, Object end, Object progress) {
		// The arguments are cast to Keyframe, start and end KeyframeValue, and Float in that
		// order, so a mismatched type throws ClassCastException here before any interpolation
		// runs.
		return KeyframeDefaults.interpolateValue((Keyframe) keyframe, (KeyframeValue) start, (KeyframeValue) end, (Float) progress);
	}
}
