/*
 * Exposes ShapeKeyframeMath.interpolator.ease as a four-argument function and returns its result
 * unchanged.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import java.util.List;

import kotlin.jvm.functions.Function4;

public final class ShapeKeyframeEaser implements Function4 {
	public ShapeKeyframeEaser() {}

	public ShapeKeyframeEaser(int i) {}

	@Override
	public final Object invoke(Object shape, Object inTangents, Object outTangents, Object progress) {
		// The arguments are cast to ShapeData, List, List and Float in that order, so a mismatched
		// type throws ClassCastException.
		return ShapeKeyframeMath.interpolator.ease((ShapeData) shape, (List) inTangents, (List) outTangents, (Float) progress);
	}
}
