/*
 * Each invoke returns the same fixed text, "Invalid keyframe". The int constructor argument is
 * ignored, and the object holds no state.
 */
package io.github.alexzhirkevich.compottie.internal.animation;

import kotlin.jvm.functions.Function0;

public final class InvalidKeyframeMessage implements Function0 {
	public InvalidKeyframeMessage() {}

	public InvalidKeyframeMessage(int i) {}

	@Override
	public final Object invoke() {
		return "Invalid keyframe";
	}
}
