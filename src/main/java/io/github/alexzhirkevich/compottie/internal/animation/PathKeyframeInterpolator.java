/*
 * Exposes PathKeyframeMath.interpolator.interpolate as a four-argument function and returns its
 * result unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import java.util.List;

import kotlin.jvm.functions.Function4;

public final class PathKeyframeInterpolator implements Function4 {
	public PathKeyframeInterpolator() {}

	public PathKeyframeInterpolator(int i) {}

	@Override
	public final Object invoke(Object path, Object inTangents, Object outTangents, Object progress) {
		// The arguments are cast to PathData, List, List and Float in that order, so a mismatched
		// type throws ClassCastException.
		return PathKeyframeMath.interpolator.interpolate((PathData) path, (List) inTangents, (List) outTangents, (Float) progress);
	}
}
