package io.github.alexzhirkevich.compottie.internal.animation;

import functions.ViewProvider;

/**
 * Always returns the same fixed message text, which suits lazily built error messages.
 */
public final class InvalidKeyframeMessage implements ViewProvider {
	public InvalidKeyframeMessage() {}

	public InvalidKeyframeMessage(int i) {}

	@Override
	public final Object invoke() {
		return "Invalid keyframe";
	}
}
